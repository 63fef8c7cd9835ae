/*
 * Instruction screen shown inside BluetoothDFUActivity before a manual update. It fills the image
 * and text from the host activity. Continue ends the page with DFU_UX_START_EVENT, which UXManager
 * turns into initiateDFU, and Cancel ends it with the cancelled code.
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

public class UpdateInstructionsFragment extends Page {
    Button continueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_instructions, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BluetoothDFUActivity parent = (BluetoothDFUActivity) getActivity();

        continueButton = getView().findViewById(R.id.update_instructions_continue_button);
        Button cancelButton = getView().findViewById(R.id.update_instructions_cancel_button);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(UXManager.DFU_UX_START_EVENT);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(UXManager.DFU_UX_CANCELLED_EVENT);
            }
        });

        final TextView descTextView = getView().findViewById(R.id.remote_update_duration_text);
        // The duration text is always hidden on this screen.
        descTextView.setVisibility(View.GONE);
        ImageView remoteImageView = getView().findViewById(R.id.update_instructions_remote_image);
        remoteImageView.setImageDrawable(parent.getDeviceImage());

        // Capitalises the first letter, so "remote" becomes "Remote". The name must be non-empty,
        // since substring(0,1) throws on "".
        String shortName = parent.getDeviceShortName().substring(0,1).toUpperCase() +
                parent.getDeviceShortName().substring(1,parent.getDeviceShortName().length());
        TextView softwareUpdateText = getView().findViewById(R.id.update_remote_software_text);
        softwareUpdateText.setText(String.format(getString(R.string.update_remote_software), shortName));

        TextView proximityInstructions = getView().findViewById(R.id.proximity_instructions_text);
        // The host name is substituted first through withHostName, then String.format fills in the
        // remote's full name.
        proximityInstructions.setText(String.format(
                UXManager.withHostName(getActivity(),
                        getString(R.string.remote_proximity_instructions)), parent.getDeviceFullName()));
    }

    @Override
    public void onResume() {
        super.onResume();
        continueButton.requestFocus();
    }
}
