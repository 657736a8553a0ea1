/*
 * Base for fragments hosted in a BaseActivity. onCreate keeps the host cast to BaseActivity, which
 * throws for any other host, and the error dialog helpers forward to it, so they work only after
 * onCreate.
 */
package com.melvetra.pushcard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    protected BaseActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity) getActivity();
    }

    protected void showErrorDialog(String error, DialogInterface.OnClickListener listener) {
        activity.showErrorDialog(error, listener);
    }

    protected void showErrorDialog(String error) {
        showErrorDialog(error, null);
    }

}
