/*
 * Shows beacon scan results in a RecyclerView, one row per scan, with that scan's beacons joined
 * into one text after a fixed prefix. The adapter keeps and changes the list it is given instead
 * of making its own. addBeacons appends a scan and refreshes the view. DebugInfoActivity builds it
 * from a copy of the hub's scans and passes each new scan to addBeacons.
 */
package com.melvetra.pushcard.debug;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.BeaconInfo;

import java.util.List;

class BeaconListAdapter extends RecyclerView.Adapter<BeaconListAdapter.BeaconViewHolder> {
    private Context context;
    /**
     * The outer list has one entry per scan and its size is the row count; each inner list holds
     * the beacons seen in that scan.
     */
    private List<List<BeaconInfo>> beaconScans;

    BeaconListAdapter(Context context, List<List<BeaconInfo>> beaconScans) {
        this.context = context;
        this.beaconScans = beaconScans;
    }

    /**
     * Inflates the shared debug row layout unattached, because the RecyclerView adds the view
     * itself; viewType is ignored because every row has the same layout.
     */
    public BeaconViewHolder createHolder(ViewGroup vg, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.debug_info_list_item, vg, false);
        return new BeaconViewHolder(itemView);
    }

    @Override
    public BeaconViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        return createHolder(vg, viewType);
    }

    @Override
    public int getItemCount() {
        return beaconScans.size();
    }

    /**
     * Add beacons to the end of the list
     */
    void addBeacons(List<BeaconInfo> beacons) {
        beaconScans.add(beacons);
        // Rebinds every row instead of signalling a single insertion at the end.
        notifyDataSetChanged();
    }

    public void bindBeacons(BeaconViewHolder holder, int position) {
        List<BeaconInfo> beacons = beaconScans.get(position);
        StringBuilder builder = new StringBuilder();
        builder.append("I see beacons: ");
        // All beacons except the last are followed by a newline, so there is no trailing newline.
        // For 3 beacons that gives 2 newlines. A scan that found none shows the prefix alone.
        for (int i = 0; i < beacons.size() - 1; i++) {
            builder.append(beacons.get(i).toString()).append("\n");
        }
        if (!beacons.isEmpty()) {
            builder.append(beacons.get(beacons.size() - 1).toString());
        }
        holder.textView.setText(builder.toString());
    }

    @Override
    public void onBindViewHolder(BeaconViewHolder holder, int position) {
        bindBeacons(holder, position);
    }

    class BeaconViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        BeaconViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.debug_info_list_item_text);
        }
    }
}
