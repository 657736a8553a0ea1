/*
 * Shows recorded server requests in a RecyclerView, one row per Request with the text from its
 * toString. It keeps and changes the list it is given, so addEvent appends to that list and
 * refreshes every row. DebugInfoActivity builds it from a copy of the hub's events and passes each
 * later event to addEvent.
 */
package com.melvetra.pushcard.debug;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Request;

import java.util.List;

class ServerEventAdapter extends RecyclerView.Adapter<ServerEventAdapter.ServerEventViewHolder> {
    private Context context;
    private List<Request> events;

    ServerEventAdapter(Context context, List<Request> events) {
        this.context = context;
        this.events = events;
    }

    /**
     * Uses the same row layout as BeaconListAdapter, inflated unattached; viewType is ignored
     * because all rows look alike.
     */
    public ServerEventViewHolder createHolder(ViewGroup vg, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.debug_info_list_item, vg, false);
        return new ServerEventViewHolder(itemView);
    }

    @Override
    public ServerEventViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        return createHolder(vg, viewType);
    }

    public void bindEvent(ServerEventViewHolder holder, int position) {
        // The row shows whatever Request.toString returns, so changing that method changes this
        // screen.
        holder.textView.setText(events.get(position).toString());
    }

    @Override
    public void onBindViewHolder(ServerEventViewHolder holder, int position) {
        bindEvent(holder, position);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Add event to the end of the list
     */
    void addEvent(Request event) {
        events.add(event);
        // Rebinds all rows, not just the appended one.
        notifyDataSetChanged();
    }

    class ServerEventViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        ServerEventViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.debug_info_list_item_text);
        }
    }
}
