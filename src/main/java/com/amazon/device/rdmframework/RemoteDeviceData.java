/*
 * Parcelable value that carries a remote's address string together with its product and vendor ids
 * across Binder calls such as RDMFrameworkManager.requestAction.
 */
package com.amazon.device.rdmframework;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

public class RemoteDeviceData implements Parcelable {
    public static final Parcelable.Creator<RemoteDeviceData> CREATOR = new Parcelable.Creator<RemoteDeviceData>() {
        public RemoteDeviceData createFromParcel(Parcel in) {
            return new RemoteDeviceData(in);
        }

        public RemoteDeviceData[] newArray(int size) {
            return new RemoteDeviceData[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them: address, then pid, then vid.
     * Changing the order on one side without the other would assign values to the wrong fields.
     */
    @FireOsSdk
    public RemoteDeviceData(Parcel in) {
        mMacAddress = in.readString();
        mPid = in.readInt();
        mVid = in.readInt();
    }

    @FireOsSdk
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mMacAddress);
        out.writeInt(mPid);
        out.writeInt(mVid);
    }

    @FireOsSdk
    @Override
    public int describeContents() {
        return 0;
    }

    @FireOsSdk
    public RemoteDeviceData(String macAddress, int pid, int vid) {
        this.mMacAddress = macAddress;
        this.mPid = pid;
        this.mVid = vid;
    }

    /**
     * Copies the fields through the getters, so a null argument throws NullPointerException.
     */
    @FireOsSdk
    public RemoteDeviceData(RemoteDeviceData data) {
        this(data.getAddress(), data.getDevicePid(), data.getDeviceVid());
    }


    private String mMacAddress;
    private int mPid;
    private int mVid;

    @FireOsSdk
    public String getAddress() {
        return mMacAddress;
    }

    @FireOsSdk
    public int getDevicePid() {
        return mPid;
    }
    @FireOsSdk
    public int getDeviceVid() {
        return mVid;
    }

    /**
     * Formats the value as "Remote Data[ Address:<addr> Pid:<pid> Vid:<vid>]", and that string is
     * what RDMFrameworkManager writes to its log.
     */
    @FireOsSdk
    public String toString() {
        String macAddr = "Address:" + mMacAddress + " ";
        String pid = "Pid:" + mPid + " ";
        String vid = "Vid:" + mVid;
        return ("Remote Data[ " + macAddr + pid + vid + "]");
    }
}
