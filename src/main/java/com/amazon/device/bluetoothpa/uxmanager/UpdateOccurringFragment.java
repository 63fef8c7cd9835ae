/*
 * Shows the screen that runs while a device firmware update is in progress, and moves its progress
 * bar as progress events arrive through Page.EventListener. onCreateView inflates the layout and
 * keeps the progress bar; onActivityCreated then stores the parent BluetoothDFUActivity and fills
 * the title, warning and image from its device name and drawable. setProgressBar uses that stored
 * parent, so progress events are expected only after onActivityCreated. A completion event ends
 * the page by passing the job's result code to finish.
 */
package com.amazon.device.bluetoothpa.uxmanager;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.device.bluetoothpa.R;

/**
 * Fragment responsible for update occuring screen. Listens to the progress event of the DFU Job
 * and updates the progress bar
 */
public class UpdateOccurringFragment extends Page implements Page.EventListener {

    private static final String TAG = "dfu.activity";

    private ProgressBar mProgressBar;

    private BluetoothDFUActivity mParent;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_update_occuring, container, false);

        mProgressBar = rootView.findViewById(R.id.dfu_progress_bar);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stored so that setProgressBar can post its view updates through this activity's UI
        // thread.
        mParent = (BluetoothDFUActivity) getActivity();

        TextView titleTextView = getView().findViewById(R.id.updating_to_version_text);

        TextView warningTextView = getView().findViewById(R.id
                .remote_update_warning_text_view);

        TextView durationTextView = getView().findViewById(R.id
                .remote_update_duration_text);

        warningTextView.setText(String.format(getString(R.string.remote_update_warning_text),
                mParent.getDeviceShortName()));

        titleTextView.setText(String.format(getString(R.string.remote_update_introduction_text),
                mParent.getDeviceShortName()));

        ImageView remoteImageView = getView().findViewById(R.id
                .update_occuring_remote_image);

        remoteImageView.setImageDrawable(mParent.getDeviceImage());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the bar again each time the page returns to the foreground.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void setProgressBar(final int progress) {
        if (mProgressBar == null) {
            Log.e(TAG, "Invalid Progress bar");
            return;
        }

        // Ignore non-positive progress once the bar has started moving
        if (mProgressBar.getProgress() > 0 && progress <= 0) {
            // Keeps a late zero from being accepted once the bar has moved.
            return;
        }

        // Posting through the activity's UI thread lets the view change no matter which thread
        // delivers the progress event.
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Zero and negative values are never applied, so the bar can't be pushed back to
                // empty.
                if (progress > 0) {
                    mProgressBar.setProgress(progress);
                }

            }
        });
    }

    @Override
    public void onProgress(float percentComplete) {
        // Scales the fraction by 1000 and truncates it, so 0.4567 becomes 456 and anything below
        // 0.001 becomes 0, which setProgressBar then drops.
        setProgressBar((int) (percentComplete * 1000)); //input is 0.0 to 1.0
    }

    /**
     * Used when completion event is received
     *
     * @param resultCode  DFU Job result code
     * @param bundleError errorString if job returned with an error.
     */
    @Override
    public void onCompletion(int resultCode, String bundleError) {
        Log.d(TAG, "Update has completed with result: " + resultCode);
        // The DFU result code is passed on unchanged as the page's finish result.
        finish(resultCode);
    }

}
