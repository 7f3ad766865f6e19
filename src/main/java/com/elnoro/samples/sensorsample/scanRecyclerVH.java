/*
 * Holds the views of one scan row and handles its connect button. A press stops scanning and opens
 * a rename dialog that shows the sensor's serial. Pressing rename closes the dialog and asks
 * MainActivity to connect to that sensor's MAC address with the typed name. Cancelling the dialog
 * restarts scanning. The dialog's text field shows the soft keyboard when it gains focus and hides
 * it when it loses focus.
 */
package com.elnoro.samples.sensorsample;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

 class scanRecyclerVH extends RecyclerView.ViewHolder {

     private RecyclerAdapterScanning adapter;
     TextView textView_name, textView_serial, textView_status;
     Button button_connect;
     ProgressBar progressBar;
     /**
      * Cast to MainActivity on every press, so the adapter must be built with that activity.
      */
     Context context;


     public scanRecyclerVH(View itemView, Context cntx) {
        super(itemView);
        this.context = cntx;
        textView_name = itemView.findViewById(R.id.textView_name);
        textView_serial = itemView.findViewById(R.id.textView_serial);
        textView_status = itemView.findViewById(R.id.textView_status);
        button_connect = itemView.findViewById(R.id.button_connect);
        progressBar = itemView.findViewById(R.id.progressBar_recycler);
        button_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index=getAdapterPosition();
                // No position while the list is being refreshed; the row is rebound right after.
                if (index == RecyclerView.NO_POSITION)
                    return;
                final MainActivity activity;
                activity = (MainActivity)context;
                // Scanning stops as soon as the button is pressed. Here only cancelling the dialog
                // restarts it, and dismiss() after rename does not fire the cancel listener.
                activity.stopScanning();
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.sensor_rename_dialog);
                EditText editText_rename = dialog.findViewById(R.id.editText_rename);
                editText_rename.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            showKeyboard();
                        } else {
                            closeKeyboard();
                        }
                    }
                });
                // cancelling the dialog resumes scanning
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        activity.startScanning();
                    }
                });
                TextView textView_sensorSerial = dialog.findViewById(R.id.textView_rename_sensorSerial);
                // The position taken when connect was pressed is reused when rename is pressed,
                // and the sensor is looked up again at that same index.
                String serialText = "Sensor ID: " + adapter.mScanResArrayList.get(index).serial;
                textView_sensorSerial.setText(serialText);


                Button button_rename = dialog.findViewById(R.id.button_rename);
                button_rename.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof MainActivity) {
                            dialog.dismiss();
                            // The typed text is passed unchanged, so an empty field gives an empty
                            // name.
                            activity.startConnecting(adapter.mScanResArrayList.get(index).macAddress, editText_rename.getText().toString()) ;
                        }
                    }
                });

                // Replaces the dialog window's default background with a transparent one, so only
                // the inflated layout draws.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                // Requested after show(), so the focus listener fires and opens the keyboard at
                // once.
                editText_rename.requestFocus();


            }
        });
    }

    public scanRecyclerVH linkAdapter(RecyclerAdapterScanning adapter ){
        this.adapter = adapter;
        return this;
    }

    private void showKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state rather than setting it, so showing and hiding
        // depend on focus gains and losses alternating.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    private void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
