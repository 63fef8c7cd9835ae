/*
 * Failure screen shown inside BluetoothDFUActivity. In onActivityCreated it reads the activity's
 * update result to choose the message, then ends the page through finish with either the try-again
 * or the cancelled UX code. The host must be a BluetoothDFUActivity because of the cast.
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

public class UpdateFailedFragment extends Page {

    private TextView mTitleText;
    private TextView mDetailText1;
    private TextView mRetryText;
    private Button mTryAgainButton;
    private BluetoothDFUActivity mParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_failed, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept as a field because updateErrorDisplay reads the update result and names from it.
        mParent = (BluetoothDFUActivity) getActivity();

        mTitleText = getView().findViewById(R.id.update_failed_title_message);
        mDetailText1 = getView().findViewById(R.id.update_failed_detail_text1);
        mRetryText = getView().findViewById(R.id.update_failed_retry_text);

        mTryAgainButton = getView().findViewById(R.id.update_failed_try_again_button);
        Button cancelButton = getView().findViewById(R.id.update_failed_cancel_button);

        ImageView remoteImage = getView().findViewById(R.id.update_failed_remote_image);
        remoteImage.setImageDrawable(mParent.getDeviceImage());

        mRetryText.setText(String.format(getString(R.string.remote_functioning_try_again_message),
                mParent.getDeviceShortName()));

        updateErrorDisplay();

        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(UXManager.DFU_UX_TRY_AGAIN_EVENT);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(UXManager.DFU_UX_CANCELLED_EVENT);
            }
        });
    }

    private void updateErrorDisplay() {
        // A low-battery result shows the battery text and hides the retry line, leaving the title
        // as the layout defines it. Any other code sets the title and support message and shows
        // the retry line.
        int updateResult = mParent.getUpdateResult();
        switch(updateResult) {
            case UXManager.DFU_LOW_BATTERY_EVENT:
                mDetailText1.setText(getString(R.string.aaa_battery));
                mRetryText.setVisibility(View.GONE);
                break;
            default:
                mTitleText.setText(String.format(getString(R.string.update_failed_title),
                        mParent.getDeviceFullName()));

                mDetailText1.setText(
                        String.format(getString(R.string.contact_customer_support_message),
                                mParent.getDeviceShortName()));
                mRetryText.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onActivityCreated having found the button before the first resume.
        mTryAgainButton.requestFocus();
    }
}
