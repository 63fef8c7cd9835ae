/*
 * Loads a JSON resource that lists the supported remote controllers into an in-memory list of
 * RemoteController records, then finds records by product and vendor ids, in one lookup also
 * requiring the record's regSerial pattern to appear in a version string. init must run before any
 * lookup, because until then the list is empty and every lookup returns null. The list is never
 * cleared, so each successful init appends to it and a second call adds duplicate records. Lookups
 * scan in file order and return the first record that matches.
 */
package com.amazon.device.rdmframework;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDeviceConfig {

    /**
     * One record per element of the devices array, filled in by init; pid and vid identify the
     * remote, regSerial is used as a regular expression, and the OTA size fields fall back to
     * defaults when the entry omits them.
     */
    public static class RemoteController {
        public int pid, vid;
        public int sectorSize, otaAuthSize, otaImageHeaderSize;
        public int otaIndividualBlockSize;
        public String regSerial, regVersion;
        public double milliPerBytesFlashed;
        public double milliPerBytesWritten;
        public float milliToBoot;
        public byte imageId;
        public String type;
        public int minimumFirmwareVersion;
    }

    /**
     * JSON key names that init reads from each device entry.
     */
    private class RemoteDeviceElements {
        private static final String DEVICES_TAG = "devices";
        private static final String PID_TAG = "pid";
        private static final String VID_TAG = "vid";
        private static final String REG_SERIAL_TAG = "regSerial";
        private static final String REG_VERSION_TAG = "regVersion";
        private static final String MILLI_PER_BYTES_FLASHED_TAG = "milliPerBytesFlashed";
        private static final String MILLI_PER_BYTES_WRITTEN_TAG = "milliPerBytesWritten";
        private static final String IMAGE_ID_TAG = "imageId";
        private static final String SECTOR_SIZE_TAG = "sector_size";
        private static final String MILLI_TO_BOOT_TAG = "milliToBoot";
        private static final String DEVICE_TYPE_TAG = "type";
        private static final String OTA_DATA_BLOCK_DATA_SIZE_TAG = "individual_data_block_size";
        private static final String IMAGE_HEADER_SIZE_TAG = "image_header_block_size";
        private static final String IMAGE_AUTH_SIZE_TAG = "image_auth_block_size";
        private static final String OTA_DATA_BLOCK_DATA_SIZE_MIN_VERSION_TAG = "min_version_for_individual_packet";
    }

    private static final String TAG = "RDM/RemoteDeviceConfig";
    private Context mContext;
    private List<RemoteController> mRemoteControllerList;

    public RemoteDeviceConfig(Context ctx) {
        // Keeps the application context rather than the caller's, and uses it only to open raw
        // resources.
        mContext = ctx.getApplicationContext();
        mRemoteControllerList = new ArrayList<RemoteController>();
    }

    /**
     * Returns the resource as a UTF-8 string, or null for a negative id, a missing resource or an
     * I/O error; json also stays null when the stream reports zero bytes available.
     */
    private String loadRemoteConfig(int fileResId) {
        if (fileResId < 0) {
            Log.e(TAG, "Invalid resource to load as config");
            return null;
        }

        String json = null;
        try {
            InputStream istream = mContext.getResources().openRawResource(fileResId);
            if (istream != null) {
                try {
                    if (istream.available() > 0) {
                        byte[] buffer = new byte[istream.available()];
                        istream.read(buffer);
                        json = new String(buffer, "UTF-8");
                    }
                } finally {
                    if (istream != null) {
                        istream.close();
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException in loadRemoteConfig");
            return null;
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "NotFoundException in loadRemoteConfig");
            return null;
        }
        Log.d(TAG, "Returning from loadRemoteConfig json string:"
                + json);
        return json;
    }

    /**
     * Returns false for an unreadable or empty resource, a missing or empty devices array, or any
     * JSONException, which includes a required key missing from an entry. Entries parsed before
     * the failing one stay in the list.
     */
    public boolean init(int resId) {
        String remoteConfig = loadRemoteConfig(resId);
        if (remoteConfig == null || remoteConfig.length() <= 0) {
            Log.e(TAG, "Invalid Remote config");
            return false;
        }

        try {
            JSONObject jObj = new JSONObject(remoteConfig);
            // A missing devices key throws JSONException, so init logs it and returns false.
            JSONArray jArr = (JSONArray) jObj.get(RemoteDeviceElements.DEVICES_TAG);
            Log.d(TAG, "Number of remotes" + jArr.length());

            if (jArr == null || jArr.length() <= 0) {
                Log.e(TAG, "No remotes supported for this device");
                return false;
            }
            for (int i = 0; i < jArr.length(); i++) {

                JSONObject remoteJson = (JSONObject) jArr.get(i);
                RemoteController remoteController = new RemoteController();
                remoteController.pid = remoteJson.getInt(RemoteDeviceElements.PID_TAG);
                remoteController.vid = remoteJson.getInt(RemoteDeviceElements.VID_TAG);
                remoteController.milliPerBytesFlashed = remoteJson
                        .getDouble(RemoteDeviceElements.MILLI_PER_BYTES_FLASHED_TAG);
                remoteController.milliPerBytesWritten = remoteJson
                        .getDouble(RemoteDeviceElements.MILLI_PER_BYTES_WRITTEN_TAG);
                // Only the low 8 bits are kept, so an imageId of 300 (0x12C) is stored as 44
                // (0x2C).
                remoteController.imageId = (byte)remoteJson
                        .getInt(RemoteDeviceElements.IMAGE_ID_TAG);
                remoteController.regSerial = remoteJson
                        .getString(RemoteDeviceElements.REG_SERIAL_TAG);
                remoteController.regVersion = remoteJson
                        .getString(RemoteDeviceElements.REG_VERSION_TAG);
                remoteController.sectorSize = remoteJson.getInt(RemoteDeviceElements.SECTOR_SIZE_TAG);
                // Read as an int and then widened to float, so a JSON value of 1500.7 is stored as
                // 1500.0.
                remoteController.milliToBoot = remoteJson.getInt(RemoteDeviceElements.MILLI_TO_BOOT_TAG);
                // type is optional and stays null when the entry omits it.
                if (remoteJson.has(RemoteDeviceElements.DEVICE_TYPE_TAG)) {
                    remoteController.type = remoteJson.getString(RemoteDeviceElements.DEVICE_TYPE_TAG);
                }

                // A missing or non-numeric key falls back to 232 here, to 64 for the header and
                // auth sizes, and to 0 for the minimum version.
                remoteController.otaIndividualBlockSize = remoteJson.optInt(RemoteDeviceElements.OTA_DATA_BLOCK_DATA_SIZE_TAG,
                        232);
                remoteController.otaImageHeaderSize = remoteJson.optInt(RemoteDeviceElements.IMAGE_HEADER_SIZE_TAG,
                        64);
                remoteController.otaAuthSize = remoteJson.optInt(RemoteDeviceElements.IMAGE_AUTH_SIZE_TAG,
                        64);
                remoteController.minimumFirmwareVersion = remoteJson.optInt(RemoteDeviceElements.OTA_DATA_BLOCK_DATA_SIZE_MIN_VERSION_TAG,
                        0);

                mRemoteControllerList.add(remoteController);
            }
            Log.d(TAG, "Remotes: " + mRemoteControllerList.size());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "JSONException in parsing device_types config..");
        }
        return false;
    }

    /**
     * Returns the first record whose pid and vid equal the arguments and whose regSerial pattern
     * occurs somewhere in versionText. Returns null when versionText is null or empty, or when no
     * record matches.
     */
    public RemoteController getDeviceTypeFromVersionText(String versionText, int pid, int vid) {
        if (TextUtils.isEmpty(versionText)) {
            return null;
        }
        RemoteController matchedRemoteController;
        for (Iterator<RemoteController> remoteControllerIter = mRemoteControllerList.iterator();
                remoteControllerIter.hasNext();) {
            matchedRemoteController = remoteControllerIter.next();
            if (hasMatch(versionText, matchedRemoteController.regSerial)
                    && matchedRemoteController.pid == pid && matchedRemoteController.vid == vid) {
                Log.i(TAG, "device type matched is " + matchedRemoteController.pid + " "
                        + matchedRemoteController.vid);
                return matchedRemoteController;
            }
        }

        return null;
    }
    /**
     * Matches on pid and vid alone. A zero or negative id is rejected up front and returns null
     * without scanning the list.
     */
    public RemoteController getDeviceTypeFromVersionText(int pid, int vid) {
        if (pid <= 0 || vid <= 0) {
            Log.e(TAG, "Invalid remote device identifiers");
            return null;
        }
        RemoteController matchedRemoteController;
        for (Iterator<RemoteController> remoteControllerIter = mRemoteControllerList.iterator();
                remoteControllerIter.hasNext();) {
            matchedRemoteController = remoteControllerIter.next();
            if (matchedRemoteController.pid == pid && matchedRemoteController.vid == vid) {
                Log.d(TAG, "device type matched is skyler " + matchedRemoteController.regSerial);
                return matchedRemoteController;
            }
        }

        return null;
    }

    /**
     * find() looks for the pattern anywhere in the text, so the pattern "AB" matches "xxABy". The
     * pattern is compiled on every call, and an invalid expression throws PatternSyntaxException
     * out of the lookup.
     */
    private static boolean hasMatch(String versionText, String regExpr) {
        Pattern deviceTypePattern = Pattern.compile(regExpr);
        Matcher deviceTypeMatcher = deviceTypePattern.matcher(versionText);
        return deviceTypeMatcher.find();
    }
}
