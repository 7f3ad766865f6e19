/*
 * Shows, for each sensor, how many packets arrived and what share that is of the packets expected
 * from sampleRate and loggingTime, to one decimal place.
 */
package com.elnoro.samples.sensorsample;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RecyclerAdapterPacketStats extends RecyclerView.Adapter<packetStatsRecyclerVH> {
    ArrayList<MyScanResult> mPacketStatsResArrayList;
    private static final DecimalFormat df = new DecimalFormat("0.0");
    /**
     * Treated as milliseconds. It stays 0 until set, and then every row shows 100%.
     */
    long loggingTime = 0;
    /**
     * Samples per second, used when setSampleRate is never called.
     */
    int sampleRate = 52;

    public RecyclerAdapterPacketStats(){}

    public void setmPacketStatsResArrayList(ArrayList<MyScanResult> mPacketStatsResArrayList){
        this.mPacketStatsResArrayList = mPacketStatsResArrayList;
    }

    public void setLoggingTime(long loggingTime){
        this.loggingTime = loggingTime;
    }

    public void setSampleRate(int sampleRate){
        this.sampleRate = sampleRate;
    }

    @Override
    public packetStatsRecyclerVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_packets,parent,false);
        return new packetStatsRecyclerVH(view).linkAdapter(this);

    }

    @Override
    public void onBindViewHolder(packetStatsRecyclerVH holder, int position) {
        MyScanResult device = mPacketStatsResArrayList.get(position);
        // The long division drops the part below a whole second, so 10,999 ms at 52 gives 52 * 10
        // = 520.
        int expectedPackets = (int) (sampleRate * (loggingTime / 1000));
        // For example, 494 of 520 gives 95.0%. Under one second of logging the expected count is
        // 0, so no expected packet is missing and the share is 100%.
        double receivedPercentage = expectedPackets == 0 ? 100
                : ((double)device.receivedPackets / expectedPackets) * 100;
        String receivedPackets = String.valueOf(device.receivedPackets);
        String percentage = df.format(receivedPercentage) + "%";

        holder.textView_packetStatsName.setText(device.name);
        holder.textView_packetStatsReceived.setText(receivedPackets);
        holder.textView_packetStatsPercent.setText(percentage);
    }

    @Override
    public int getItemCount() {
        return mPacketStatsResArrayList.size();
    }
}
