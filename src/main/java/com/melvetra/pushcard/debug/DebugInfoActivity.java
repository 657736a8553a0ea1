/*
 * Debug screen that lists the server requests and beacon scans recorded by DebugInfoHub in two
 * RecyclerViews. onCreate registers the screen as the hub's listener, gives each adapter a copy of
 * what the hub already holds, and scrolls each list to its end. Only after that does it enable the
 * hub. New items then arrive on the main thread through the two listener methods, which append
 * them and follow the bottom when the user is already near it. onDestroy disables the hub again.
 */
package com.melvetra.pushcard.debug;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.BeaconInfo;
import com.melvetra.pushcard.entities.Request;

import java.util.ArrayList;
import java.util.List;

public class DebugInfoActivity extends Activity implements DebugInfoHub.Listener {
    private RecyclerView serverRecyclerView;
    private RecyclerView beaconRecyclerView;
    private ServerEventAdapter serverEventAdapter;
    private BeaconListAdapter beaconAdapter;

    private DebugInfoHub debugHub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug_info_layout);

        debugHub = com.melvetra.pushcard.debug.DebugInfoHub.getInstance();
        debugHub.setListener(this);

        // Server events recycler view
        serverRecyclerView = (RecyclerView) findViewById(R.id.debug_server_recycler_view);
        serverRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        serverRecyclerView.setHasFixedSize(false);
        // The adapter gets a copy of the hub's list: events recorded before this screen opened
        // are shown, and later ones come through onServerEvent, each once.
        serverEventAdapter = new ServerEventAdapter(this,
                new ArrayList<>(debugHub.getServerEvents()));
        serverRecyclerView.setAdapter(serverEventAdapter);
        // Opens on the newest entry, which is the last index.
        serverRecyclerView.scrollToPosition(
                serverEventAdapter.getItemCount() - 1);

        // Beacon list recycler view
        beaconRecyclerView = (RecyclerView) findViewById(R.id.debug_beacons_recycler_view);
        beaconRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        beaconRecyclerView.setHasFixedSize(false);
        beaconAdapter = new BeaconListAdapter(this,
                new ArrayList<>(debugHub.getBeaconScans()));
        beaconRecyclerView.setAdapter(beaconAdapter);
        beaconRecyclerView.scrollToPosition(
                beaconAdapter.getItemCount() - 1);

        // Start receive events
        debugHub.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The hub keeps recording while disabled and only stops posting callbacks, so the next
        // time this screen opens its copy includes everything recorded meanwhile.
        debugHub.setEnabled(false);
    }

    @Override
    public void onServerEvent(Request event) {
        // The position is read before the add, so it reflects what the user was looking at. With
        // 10 events and row 8 last visible, the count becomes 11, 8 >= 8 holds and the list
        // scrolls to row 10; if row 5 was last visible, the view stays where it is.
        int pos = ((LinearLayoutManager)serverRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        serverEventAdapter.addEvent(event);
        if (pos >= serverEventAdapter.getItemCount() - 3) {
            serverRecyclerView.scrollToPosition(serverEventAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void onBeaconsScanned(List<BeaconInfo> scanned) {
        // Same follow-the-bottom rule as onServerEvent, applied to the beacon list.
        int pos = ((LinearLayoutManager)beaconRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        beaconAdapter.addBeacons(scanned);
        if (pos >= beaconAdapter.getItemCount() - 3) {
            beaconRecyclerView.scrollToPosition(beaconAdapter.getItemCount() - 1);
        }
    }
}
