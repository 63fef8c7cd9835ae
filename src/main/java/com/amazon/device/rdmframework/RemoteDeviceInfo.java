/*
 * Carries one remote device's serial number, firmware and available versions, battery level and a
 * RemoteDeviceData across process boundaries as a Parcelable. CREATOR rebuilds instances through
 * the Parcel constructor, which must read fields in exactly the order that writeToParcel writes
 * them. The value constructors all funnel into the five-argument constructor, which wraps the
 * given data in a new RemoteDeviceData.
 */
package com.amazon.device.rdmframework;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

/** Holds information about remote device and related data. */
public class RemoteDeviceInfo implements Parcelable {

  private String mSerialNumber;

  private int mFirmwareVersion;

  private int mAvailableVersion;

  private RemoteDeviceData mRemoteData;

  private int mBatteryLevel;

  /**
   * Unmarshals instances: createFromParcel delegates to the Parcel constructor, and newArray
   * returns an array of nulls of the requested size.
   */
  public static final Parcelable.Creator<RemoteDeviceInfo> CREATOR =
      new Parcelable.Creator<RemoteDeviceInfo>() {
        @Override
        public RemoteDeviceInfo createFromParcel(Parcel in) {
          return new RemoteDeviceInfo(in);
        }

        @Override
        public RemoteDeviceInfo[] newArray(int size) {
          return new RemoteDeviceInfo[size];
        }
      };

  @Override
  @FireOsSdk
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(mSerialNumber);
    out.writeInt(mFirmwareVersion);
    // Battery level goes before the available version, unlike the field order; the Parcel
    // constructor reads the same sequence, and changing only one side would silently swap the two
    // ints.
    out.writeInt(mBatteryLevel);
    out.writeInt(mAvailableVersion);
    out.writeParcelable(mRemoteData, flags);
  }

  @Override
  @FireOsSdk
  public int describeContents() {
    return 0;
  }

  @FireOsSdk
  public RemoteDeviceInfo(Parcel in) {
    mSerialNumber = in.readString();
    mFirmwareVersion = in.readInt();
    mBatteryLevel = in.readInt();
    mAvailableVersion = in.readInt();
    // Resolves the nested Parcelable with RemoteDeviceData's class loader so its class can be
    // found while unmarshalling.
    mRemoteData = in.readParcelable(RemoteDeviceData.class.getClassLoader());
  }

  @FireOsSdk
  public RemoteDeviceInfo(
      String serialNumber,
      int firmwareVersion,
      RemoteDeviceData remoteDeviceData,
      int batteryLevel,
      int availableVersion) {
    mSerialNumber = serialNumber;
    mFirmwareVersion = firmwareVersion;
    // Stores a newly built RemoteDeviceData made from the argument instead of keeping the caller's
    // reference.
    mRemoteData = new RemoteDeviceData(remoteDeviceData);
    mBatteryLevel = batteryLevel;
    mAvailableVersion = availableVersion;
  }

  @FireOsSdk
  public RemoteDeviceInfo(RemoteDeviceInfo other) {
    // The copy goes through the constructor above, so it gets its own RemoteDeviceData object
    // rather than sharing other's.
    this(
        other.getSerialNumber(),
        other.getFirmwareVersion(),
        other.getRemoteData(),
        other.getBatteryLevel(),
        other.getAvailableVersion());
  }

  @FireOsSdk
  public RemoteDeviceInfo(RemoteDeviceData remoteData) {
    // The serial number starts as null, and both versions and the battery level start at 0 until
    // their setters are called.
    this(null, 0, remoteData, 0, 0);
  }

  @FireOsSdk
  public void setSerialNumber(String serialNumber) {
    mSerialNumber = serialNumber;
  }

  @FireOsSdk
  public String getSerialNumber() {
    return mSerialNumber;
  }

  @FireOsSdk
  public void setFirmwareVersion(int firmwareVersion) {
    mFirmwareVersion = firmwareVersion;
  }

  @FireOsSdk
  public int getFirmwareVersion() {
    return mFirmwareVersion;
  }

  @FireOsSdk
  public void setAvailableVersion(int availableVersion) {
    mAvailableVersion = availableVersion;
  }

  @FireOsSdk
  public int getAvailableVersion() {
    return mAvailableVersion;
  }

  /**
   * There is no setter, so the data object can change only through this returned reference.
   */
  @FireOsSdk
  public RemoteDeviceData getRemoteData() {
    return mRemoteData;
  }

  @FireOsSdk
  public void setBatteryLevel(int batteryLevel) {
    mBatteryLevel = batteryLevel;
  }

  @FireOsSdk
  public int getBatteryLevel() {
    return mBatteryLevel;
  }

  @FireOsSdk
  @Override
  public String toString() {
    String serialNumber = "Serial Number:" + mSerialNumber + " ";
    String firmwareVersion = "Firmware version:" + mFirmwareVersion + " ";
    String availableVersion = "Available version:" + mAvailableVersion + " ";
    // Dereferences mRemoteData, so this method relies on the data object being non-null.
    String remoteAddr = "Remote Address:" + mRemoteData.getAddress() + "] ";
    String devicePid = "Remote PID:" + mRemoteData.getDevicePid() + "] ";
    String batteryLevel = "Battery Level:" + mBatteryLevel + " ";

    return "Device[ "
        + serialNumber
        + firmwareVersion
        + availableVersion
        + remoteAddr
        + devicePid
        + batteryLevel
        + " ]";
  }
}
