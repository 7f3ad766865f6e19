/*
 * Lists scanned sensors, with a row that depends on the sensor's state. Connected sensors show
 * name, serial and a status label. A sensor being connected shows a progress bar, and any other
 * sensor shows a connect button. The Context is passed to each holder, which casts it to
 * MainActivity when the button is pressed.
 */
package com.elnoro.samples.sensorsample;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerAdapterScanning extends RecyclerView.Adapter<scanRecyclerVH> {
    /**
     * Must be the MainActivity, because the holders cast it on a connect press.
     */
    Context context;
    ArrayList<MyScanResult> mScanResArrayList;

    public RecyclerAdapterScanning(Context cntx){
        this.context = cntx;
    }

    public void setmScanResArrayList(ArrayList<MyScanResult> mScanResArrayList){
        this.mScanResArrayList = mScanResArrayList;
    }

    @Override
    public scanRecyclerVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_scan,parent,false);
        return new scanRecyclerVH(view, context).linkAdapter(this);

    }

    @Override
    public void onBindViewHolder(scanRecyclerVH holder, int position) {
        MyScanResult sensor = mScanResArrayList.get(position);

        // connected is checked first, so a sensor flagged both connected and in progress shows as
        // connected. Each branch sets all three visibilities because rows are recycled.
        if (sensor.connected) {
            holder.progressBar.setVisibility(View.GONE);
            holder.button_connect.setVisibility(View.GONE);
            holder.textView_status.setVisibility(View.VISIBLE);
            holder.textView_name.setText(sensor.name);
            holder.textView_serial.setText(sensor.serial);
        } else if (sensor.connectionInProgress) {
            holder.textView_name.setText(sensor.serial);
            holder.textView_serial.setText("Not connected");
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.button_connect.setVisibility(View.GONE);
            holder.textView_status.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.button_connect.setVisibility(View.VISIBLE);
            holder.textView_status.setVisibility(View.GONE);
            holder.textView_name.setText(sensor.serial);
            holder.textView_serial.setText("Not connected");
        }

    }

    @Override
    public int getItemCount() {
        return mScanResArrayList.size() ;
    }


}
