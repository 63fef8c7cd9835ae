package com.amazon.device.bluetoothpa.uxmanager;

import android.app.Fragment;
import android.view.View;

/**
 * Base of the manual-update pages that {@link BluetoothDFUActivity} shows. A page ends itself
 * with {@link #finish(int)}, and the activity decides which page follows.
 */
public class Page extends Fragment {

    /**
     * Implemented by a page that follows a running update.
     */
    public interface EventListener {
        /**
         * @param percentComplete progress of the update, 0.0 to 1.0
         */
        void onProgress(float percentComplete);

        /**
         * @param resultCode  DFU_COMPLETE_EVENT or DFU_ERROR_EVENT
         * @param bundleError error text, if any
         */
        void onCompletion(int resultCode, String bundleError);
    }

    /**
     * Hands the page's result code to its BluetoothDFUActivity.
     */
    protected void finish(int resultCode) {
        ((BluetoothDFUActivity) getActivity()).onPageFinished(resultCode);
    }

    /**
     * Finds a view of this page.
     */
    protected View findView(int id) {
        return getView().findViewById(id);
    }
}
