package com.amazon.device.rdmframework;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

/**
 * Interface implemented by the calling app for notification of the
 * status of service connection
 */
public interface RDMFrameworkStatusCallback {
    /**
     * Status of the RdmService connectivity
     * 
     * @param connected
     *            Is RdmService connected or not
     */
    @FireOsSdk
    public void onRdmServiceConnected(boolean connected);

}
