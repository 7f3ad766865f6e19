/*
 * Holds the three text views of one packet-statistics row, found once at inflation. linkAdapter
 * stores the adapter and returns the holder for chaining.
 */
package com.elnoro.samples.sensorsample;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class packetStatsRecyclerVH extends RecyclerView.ViewHolder{
    /**
     * Stored only. Nothing in this class reads it.
     */
    private RecyclerAdapterPacketStats adapter;
    TextView textView_packetStatsName, textView_packetStatsReceived, textView_packetStatsPercent;

    public packetStatsRecyclerVH(View itemView) {
        super(itemView);
        textView_packetStatsName = itemView.findViewById(R.id.textView_packetStatsName);
        textView_packetStatsReceived = itemView.findViewById(R.id.textView_packetStatsReceived);
        textView_packetStatsPercent = itemView.findViewById(R.id.textView_packetStatsPercent);
    }

    public packetStatsRecyclerVH linkAdapter(RecyclerAdapterPacketStats adapter){
        this.adapter = adapter;
        return this;
    }
}
