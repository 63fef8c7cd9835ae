package com.amazon.device.rdmframework;

import android.content.Intent;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

/**
 * @hide
 */
public class DfuPAJob extends PAJob {

    private int mPreviousVersion;

    // true if no UX is to be shown to the user
    private boolean mHideUX;


    @FireOsSdk
    public DfuPAJob(Intent jobIntent, RemoteDeviceData deviceJob, int previousVersion) {
        // Defaults hideUX to false, so UX is shown.
        this(jobIntent, deviceJob, previousVersion, false  /* hideUX*/);
    }

    @FireOsSdk
    public DfuPAJob(Intent jobIntent, RemoteDeviceData deviceJob, int previousVersion,
                    boolean hideUX) {
        super(jobIntent, deviceJob);

        // The previous version can still be changed later through setPreviousVersion, while the
        // intent and device stay fixed in PAJob.
        mPreviousVersion = previousVersion;
        mHideUX = hideUX;
    }

    /**
     * Returns the version of the firmware before DFU job started
     */
    @FireOsSdk
    public int getPreviousVersion() {

        return mPreviousVersion;
    }

    /**
     * Set version of the firmware.
     *
     * @param version
     */
    @FireOsSdk
    public void setPreviousVersion(int version) {
        mPreviousVersion = version;
    }

    /**
     * Flag to determine if DFU should show UX.
     *
     * @return true if UX is to be hidden
     */
    @FireOsSdk
    public boolean isUXHidden() {
        return mHideUX;
    }

}
