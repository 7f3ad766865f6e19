/*
 * Holds the eleven text views of one logging row, looked up once when the row is inflated so
 * binding does not search the view tree again.
 */
package com.elnoro.samples.sensorsample;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

 class logRecyclerVH extends RecyclerView.ViewHolder{
    /**
     * Set through linkAdapter. Nothing in this class reads it.
     */
    private RecyclerAdapterLogging adapter;
    TextView textView_logName, textView_logDataText, textView_logAccX, textView_logAccY, textView_logAccZ,
            textView_logGyroX, textView_logGyroY, textView_logGyroZ, textView_logMagnlX, textView_logMagnlY, textView_logMagnlZ;

    public logRecyclerVH(View itemView) {
        super(itemView);
        // Each id must exist in recycler_item_log. A missing one leaves its field null, and the
        // first bind then throws.
        textView_logName = itemView.findViewById(R.id.textView_logName);
        textView_logDataText = itemView.findViewById(R.id.textView_logDataText);
        textView_logAccX = itemView.findViewById(R.id.textView_logAccX);
        textView_logAccY = itemView.findViewById(R.id.textView_logAccY);
        textView_logAccZ = itemView.findViewById(R.id.textView_logAccZ);
        textView_logGyroX = itemView.findViewById(R.id.textView_logGyroX);
        textView_logGyroY = itemView.findViewById(R.id.textView_logGyroY);
        textView_logGyroZ = itemView.findViewById(R.id.textView_logGyroZ);
        textView_logMagnlX = itemView.findViewById(R.id.textView_logMagnlX);
        textView_logMagnlY = itemView.findViewById(R.id.textView_logMagnlY);
        textView_logMagnlZ = itemView.findViewById(R.id.textView_logMagnlZ);


    }

    /**
     * Returns this so the adapter can create and link the holder in one expression.
     */
    public logRecyclerVH linkAdapter(RecyclerAdapterLogging adapter){
        this.adapter = adapter;
        return this;
    }
}
