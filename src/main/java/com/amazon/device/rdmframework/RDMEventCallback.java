package com.amazon.device.rdmframework;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

/**
 * Interface for events relating to DFU jobs
 *
 * @hide
 */
public interface RDMEventCallback {


    /**
     * Here a job is identified by a String rather than an Intent.
     */
    @FireOsSdk
    public void onActionResult(String actionSuccess, RemoteDeviceInfo deviceData);

    @FireOsSdk
    public void onActionError(String jobIntent, RemoteDeviceInfo deviceData);
}
