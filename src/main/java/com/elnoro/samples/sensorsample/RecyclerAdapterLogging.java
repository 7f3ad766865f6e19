/*
 * Shows one row per sensor from the caller's list, with the first accelerometer, gyroscope and
 * magnetometer sample of its stored IMU model, each axis to two decimal places. Text is dark gray
 * for connected sensors and red for the others. The adapter keeps the caller's list itself, so the
 * list must be set before the RecyclerView asks for the item count.
 */
package com.elnoro.samples.sensorsample;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RecyclerAdapterLogging extends RecyclerView.Adapter<logRecyclerVH> {
    /**
     * Kept by reference and not copied; list order gives the row positions.
     */
    ArrayList<MyScanResult> mLogResArrayList;
    private static final DecimalFormat df = new DecimalFormat("0.00"); // two decimal places

    public RecyclerAdapterLogging(){}

    public void setmLogResArrayList(ArrayList<MyScanResult> mLogResArrayList){
        this.mLogResArrayList = mLogResArrayList;
    }

    @Override
    public logRecyclerVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_log,parent,false);
        // The holder keeps a reference to this adapter and returns itself, so it is created and
        // linked in one expression.
        return new logRecyclerVH(view).linkAdapter(this);

    }

    @Override
    public void onBindViewHolder(logRecyclerVH holder, int position) {
        // Parsed with Color.parseColor each time a color is applied.
        final String COLOR_RED = "#cc3249";
        final String COLOR_DARK_GRAY = "#707070";
        // The position indexes straight into the list, so the list must match the items the
        // adapter was last notified about.
        MyScanResult device = mLogResArrayList.get(position);
        holder.textView_logName.setText(device.name);
        // Only index 0 of each sample array is shown, so every array needs at least one element.
        // For example, an x of 0.126 shows as 0.13.
        if(device.imuModel != null) {
            holder.textView_logAccX.setText(df.format(device.imuModel.getBody().getArrayAcc()[0].getX()));
            holder.textView_logAccY.setText(df.format(device.imuModel.getBody().getArrayAcc()[0].getY()));
            holder.textView_logAccZ.setText(df.format(device.imuModel.getBody().getArrayAcc()[0].getZ()));
            holder.textView_logGyroX.setText(df.format(device.imuModel.getBody().getArrayGyro()[0].getX()));
            holder.textView_logGyroY.setText(df.format(device.imuModel.getBody().getArrayGyro()[0].getY()));
            holder.textView_logGyroZ.setText(df.format(device.imuModel.getBody().getArrayGyro()[0].getZ()));
            holder.textView_logMagnlX.setText(df.format(device.imuModel.getBody().getArrayMagnl()[0].getX()));
            holder.textView_logMagnlY.setText(df.format(device.imuModel.getBody().getArrayMagnl()[0].getY()));
            holder.textView_logMagnlZ.setText(df.format(device.imuModel.getBody().getArrayMagnl()[0].getZ()));
        } else {
            // A reused row would otherwise keep the previous sensor's values.
            holder.textView_logAccX.setText("");
            holder.textView_logAccY.setText("");
            holder.textView_logAccZ.setText("");
            holder.textView_logGyroX.setText("");
            holder.textView_logGyroY.setText("");
            holder.textView_logGyroZ.setText("");
            holder.textView_logMagnlX.setText("");
            holder.textView_logMagnlY.setText("");
            holder.textView_logMagnlZ.setText("");
        }

        // Both branches set every text color because a recycled row keeps the colors of the sensor
        // it showed before.
        if(device.connected){
            holder.textView_logName.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
            holder.textView_logDataText.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
            holder.textView_logAccX.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
            holder.textView_logAccY.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
            holder.textView_logAccZ.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
            holder.textView_logGyroX.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
            holder.textView_logGyroY.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
            holder.textView_logGyroZ.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
            holder.textView_logMagnlX.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
            holder.textView_logMagnlY.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
            holder.textView_logMagnlZ.setTextColor(Color.parseColor(COLOR_DARK_GRAY));
        } else {
            holder.textView_logName.setTextColor(Color.parseColor(COLOR_RED));
            holder.textView_logDataText.setTextColor(Color.parseColor(COLOR_RED));
            holder.textView_logAccX.setTextColor(Color.parseColor(COLOR_RED));
            holder.textView_logAccY.setTextColor(Color.parseColor(COLOR_RED));
            holder.textView_logAccZ.setTextColor(Color.parseColor(COLOR_RED));
            holder.textView_logGyroX.setTextColor(Color.parseColor(COLOR_RED));
            holder.textView_logGyroY.setTextColor(Color.parseColor(COLOR_RED));
            holder.textView_logGyroZ.setTextColor(Color.parseColor(COLOR_RED));
            holder.textView_logMagnlX.setTextColor(Color.parseColor(COLOR_RED));
            holder.textView_logMagnlY.setTextColor(Color.parseColor(COLOR_RED));
            holder.textView_logMagnlZ.setTextColor(Color.parseColor(COLOR_RED));
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list, so it throws a NullPointerException if no list was set.
        return mLogResArrayList.size();
    }
}
