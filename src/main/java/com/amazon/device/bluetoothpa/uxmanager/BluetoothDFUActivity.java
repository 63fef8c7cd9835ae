package com.amazon.device.bluetoothpa.uxmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * The manual-update screen that UXManager starts for a manual DFU. It shows one {@link Page} at a
 * time, tells UXManager what the user chose through ACTION_MANUAL_DFU broadcasts, and hands
 * UXManager's ACTION_DFU_EVENT_TYPE broadcasts to the page shown.
 */
public class BluetoothDFUActivity extends Activity {
    private static final String TAG = "dfu.activity";

    private Page mPage;

    private int mUpdateResult;

    private BroadcastReceiver mDfuEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int eventType = intent.getIntExtra(UXManager.EXTRA_DFU_EVENT_TYPE, -1);
            Log.d(TAG, "DFU event: " + eventType);
            if (eventType == UXManager.DFU_UX_CLEANUP_EVENT) {
                finish();
            } else if (mPage instanceof Page.EventListener) {
                Page.EventListener listener = (Page.EventListener) mPage;
                if (eventType == UXManager.DFU_UX_PROGRESSING_EVENT) {
                    listener.onProgress(intent.getFloatExtra(UXManager.EXTRA_DFU_PROGRESS, 0));
                } else if (eventType == UXManager.DFU_COMPLETE_EVENT
                        || eventType == UXManager.DFU_ERROR_EVENT) {
                    listener.onCompletion(eventType, null);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDfuEventReceiver,
                new IntentFilter(UXManager.ACTION_DFU_EVENT_TYPE));
        showPage(new UpdateInstructionsFragment());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDfuEventReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving the update in progress asks the user first.
        if (mPage instanceof UpdateOccurringFragment) {
            showPage(new UpdateInterruptedFragment());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sends a page's result code to UXManager and moves to the page that follows it.
     */
    void onPageFinished(int resultCode) {
        Log.d(TAG, "Page finished with: " + resultCode);
        Intent intent = new Intent(UXManager.ACTION_MANUAL_DFU);
        intent.putExtra(UXManager.EXTRA_DFU_UX_EVENT_TYPE, resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        switch (resultCode) {
            case UXManager.DFU_UX_START_EVENT:
            case UXManager.DFU_UX_RESUME_EVENT:
                showPage(new UpdateOccurringFragment());
                break;
            case UXManager.DFU_COMPLETE_EVENT:
                showPage(new UpdateSuccessfulFragment());
                break;
            case UXManager.DFU_UX_TRY_AGAIN_EVENT:
                showPage(new UpdateInstructionsFragment());
                break;
            case UXManager.DFU_UX_CANCELLED_EVENT:
            case UXManager.DFU_UX_COMPLETED_EVENT:
            case UXManager.DFU_UX_INTERRUPTED_EVENT:
                finish();
                break;
            default:
                mUpdateResult = resultCode;
                showPage(new UpdateFailedFragment());
                break;
        }
    }

    private void showPage(Page page) {
        mPage = page;
        getFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();
    }

    /**
     * The remote's picture that the pages show.
     */
    public Drawable getDeviceImage() {
        return getDrawable(UXManager.getDeviceIconId());
    }

    /**
     * The remote's short name, in lower case.
     */
    public String getDeviceShortName() {
        return UXManager.getDeviceShortName(this);
    }

    /**
     * The remote's full name.
     */
    public String getDeviceFullName() {
        return UXManager.getDeviceFullName(this);
    }

    /**
     * The result code that led to the failed page.
     */
    public int getUpdateResult() {
        return mUpdateResult;
    }
}
