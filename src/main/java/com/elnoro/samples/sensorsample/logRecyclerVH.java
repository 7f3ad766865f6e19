package com.elnoro.samples.sensorsample;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

 /**
  * Holds the eleven text views of recycler_item_log so binding does not look them up again. Each
  * ID must exist in that layout, or findViewById returns null and binding fails.
  */
 class logRecyclerVH extends RecyclerView.ViewHolder{
    private RecyclerAdapterLogging adapter;
    TextView textView_logName, textView_logDataText, textView_logAccX, textView_logAccY, textView_logAccZ,
            textView_logGyroX, textView_logGyroY, textView_logGyroZ, textView_logMagnlX, textView_logMagnlY, textView_logMagnlZ;

    public logRecyclerVH(View itemView) {
        super(itemView);
        textView_logName = (TextView)itemView.findViewById(R.id.textView_logName);
        textView_logDataText = (TextView)itemView.findViewById(R.id.textView_logDataText);
        textView_logAccX = (TextView)itemView.findViewById(R.id.textView_logAccX);
        textView_logAccY = (TextView)itemView.findViewById(R.id.textView_logAccY);
        textView_logAccZ = (TextView)itemView.findViewById(R.id.textView_logAccZ);
        textView_logGyroX = (TextView)itemView.findViewById(R.id.textView_logGyroX);
        textView_logGyroY = (TextView)itemView.findViewById(R.id.textView_logGyroY);
        textView_logGyroZ = (TextView)itemView.findViewById(R.id.textView_logGyroZ);
        textView_logMagnlX = (TextView)itemView.findViewById(R.id.textView_logMagnlX);
        textView_logMagnlY = (TextView)itemView.findViewById(R.id.textView_logMagnlY);
        textView_logMagnlZ = (TextView)itemView.findViewById(R.id.textView_logMagnlZ);


    }

    /**
     * Returns this so onCreateViewHolder() can create and link the holder in one expression. The
     * adapter is only stored.
     */
    public logRecyclerVH linkAdapter(RecyclerAdapterLogging adapter){
        this.adapter = adapter;
        return this;
    }
}
