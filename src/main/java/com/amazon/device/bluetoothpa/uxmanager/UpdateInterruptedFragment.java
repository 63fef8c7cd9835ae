/*
 * Screen shown inside BluetoothDFUActivity when a manual update is interrupted. It lets the user
 * stop the update (DFU_UX_INTERRUPTED_EVENT, which UXManager turns into stopDFU) or resume it
 * (DFU_UX_RESUME_EVENT), both passed to finish.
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

public class UpdateInterruptedFragment extends Page {

    private TextView mDetailText;
    private Button mInterruptButton;
    private Button mResumeButton;
    private BluetoothDFUActivity mParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_interrupted, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mParent = (BluetoothDFUActivity) getActivity();

        mDetailText = getView().findViewById(R.id.update_interrupted_detail_text);

        mInterruptButton = getView().findViewById(R.id.update_interrupted_interrupt_button);
        mResumeButton = getView().findViewById(R.id.update_interrupted_resume_button);

        ImageView remoteImage = getView().findViewById(R.id.update_interrupted_remote_image);
        remoteImage.setImageDrawable(mParent.getDeviceImage());

        // Fills the detail message with the remote's short name.
        mDetailText.setText(String.format(getString(R.string.update_interrupted_detail),
                mParent.getDeviceShortName()));

        mInterruptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(UXManager.DFU_UX_INTERRUPTED_EVENT);
            }
        });

        mResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(UXManager.DFU_UX_RESUME_EVENT);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus starts on Resume, so pressing select without moving keeps the update going.
        mResumeButton.requestFocus();
    }
}
