package com.amazon.device.rdmframework;

import android.content.Intent;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

/**
 * A Job used to trigger a protocol adapter action.
 * These actions typically correspond one to one with remote services.
 * @hide
 */
public class PAJob {

    /**
     * Set only in the constructor, and either may be null.
     */
    private Intent mAction;
    private RemoteDeviceData mRemoteDevice;

    @FireOsSdk
    public PAJob(Intent action, RemoteDeviceData deviceData) {
        this.mAction = action;
        this.mRemoteDevice = deviceData;
    }

    /**
     * Returns the remote device data associated with the job. This could be null in case of local job
     * @return
     */
    @FireOsSdk
    public RemoteDeviceData getRemoteDevice() {
        // null for a local job.
        return mRemoteDevice;
    }

    /**
     * Returns the intent to be executed.
     * @return the Intent class encapsulating the action, typically from a remote service.
     */
    @FireOsSdk
    public Intent getAction() {
        return mAction;
    }

    /**
     * Compares the intent action and macAddress
     */
    @FireOsSdk
    public boolean compareJob(String intent, String macAddress) {
        // Both arguments must be non-null or the result is false. A local job, with no device,
        // matches no address. The job's intent must be non-null.
        return ((intent != null) &&
                (macAddress != null) &&
                intent.equals(mAction.getAction()) &&
                (mRemoteDevice != null) &&
                macAddress.equals(mRemoteDevice.getAddress()));
    }

    /**
     * Compares if job applies to a given device
     */
    @FireOsSdk
    public boolean compareDeviceJob(String deviceAddress) {
        // A null address gives false, and so does a local job, which has no device.
        return ((deviceAddress != null) &&
                (mRemoteDevice != null) &&
                deviceAddress.equals(mRemoteDevice.getAddress()));

    }

    /**
     * Compares if job has the given intent action
     */
    @FireOsSdk
    public boolean compareJob(String intent) {
        // A null argument gives false. The job's intent must be non-null.
        return ((intent != null) &&
                intent.equals(mAction.getAction()));

    }
}
