/*
 * Shows the screen for a finished update, with the device image and a title built from the
 * device's full name, both taken from the parent BluetoothDFUActivity. Pressing Continue ends the
 * page with UXManager.DFU_UX_COMPLETED_EVENT. The button is found in onActivityCreated, and
 * onResume gives it focus.
 */
package com.amazon.device.bluetoothpa.uxmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.bluetoothpa.R;

public class UpdateSuccessfulFragment extends Page {
    Button mContinueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_update_successful, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContinueButton = (Button) findView(R.id.update_successful_continue_button);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page always finishes with the fixed completion event, not the update's
                // result code.
                finish(UXManager.DFU_UX_COMPLETED_EVENT);
            }
        });

        BluetoothDFUActivity dfuActivity = (BluetoothDFUActivity) getActivity();

        TextView titleTextView = getView().findViewById(R.id.update_successful_title);
        ImageView remoteImageView = getView().findViewById(R.id
                .update_successful_remote_image);

        remoteImageView.setImageDrawable(dfuActivity.getDeviceImage());

        titleTextView.setText(String.format(getString(R.string.remote_update_successful),
                dfuActivity.getDeviceFullName()));
    }


    @Override
    public void onResume() {
        super.onResume();
        // Relies on onActivityCreated having already set mContinueButton, which the fragment
        // lifecycle guarantees because it runs before onResume.
        mContinueButton.requestFocus();
    }


}
