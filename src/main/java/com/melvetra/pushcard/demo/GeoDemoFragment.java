/*
 * Static onboarding page that inflates the geolocation demo layout for position 0 of
 * DemoActivity's pager.
 */
package com.melvetra.pushcard.demo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GeoDemoFragment extends Fragment {
    /**
     * Android re-creates fragments through a public no-argument constructor, so the page number is
     * passed through the arguments bundle in newInstance.
     */
    public GeoDemoFragment() {
    }

    public static GeoDemoFragment newInstance(int page) {
        GeoDemoFragment fragment = new GeoDemoFragment();
        Bundle args = new Bundle();
        args.putInt("arg_page_number", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the view.
        return inflater.inflate(R.layout.fragment_demo_geo, container, false);
    }
}
