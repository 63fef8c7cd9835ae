/*
 * Runs device queries, remote wipes and firmware updates on a bonded Bluetooth remote over an
 * RFCOMM serial link. processRequest finds the bonded device whose address matches the request,
 * sets the busy flag, registers a connection-state receiver and starts ProcessRequestTask. That
 * task opens the socket, reads the version string and then branches on the intent action. Every
 * exchange goes through Connection, which frames a command with a checksum and escape bytes,
 * writes it, and parses one read as the reply. A finished task, a failed task or a matching
 * disconnect broadcast all lead into resetServiceConnection, which closes the socket, unregisters
 * the receiver, clears the busy flag and reports through ServiceCallback; the busy flag, device
 * info, intent and send buffers are instance state shared by these paths.
 */
package com.amazon.device.rfcommdfulib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.rdmframework.RDMFrameworkManager;
import com.amazon.device.rdmframework.RemoteDeviceConfig;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RfcommDFU {
  private static final String TAG = "RDM/RfcommDFU";
  private RemoteDeviceConfig mRemoteDeviceConfig;

  /*****
   * Response codes for APIs
   */
  public final static int SUCCESS = 1;
  /**
   * processRequest returns FAILURE when there is no adapter or no bonded device matches, BUSY
   * while an earlier request is still being serviced, and SUCCESS only after the background task
   * has been started; the real outcome arrives later through ServiceCallback.
   */
  public final static int FAILURE = 2;
  public final static int BUSY = 3;


  /**
   * While a request runs, any broadcast with this action whose EXTRA_DEVICE address equals the
   * serviced device ends the request through the error path.
   */
  public final static String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";

  /*****
   * 8192 Byte Max Transmit Buffer Size.
   */
  private final static int BUFFER_SIZE = 0x2000;

  /*****
   * The default Serial Port Protocol Service Record UUID
   */
  private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /*****
   * Opcode to sent to remote device
   */
  private final static byte CMD_ECHO = (byte) 0x00;
  /**
   * Each opcode is written by Connection.send as the first byte of the unframed payload.
   */
  private final static byte CMD_DEVICE_STATUS = (byte) 0x01;
  private final static byte CMD_STATUS = (byte) 0x02;
  private final static byte CMD_ERASE = (byte) 0x03;
  private final static byte CMD_SPI_READ = (byte) 0x04;
  private final static byte CMD_SPI_WRITE = (byte) 0x05;
  private final static byte CMD_REFLASH = (byte) 0x06;
  private final static byte CMD_RESET = (byte) 0x07;
  private final static byte CMD_VERSION = (byte) 0x08;
  private final static byte CMD_BATTERY = (byte) 0x09;
  private final static byte CMD_VERSION_AUDIENCE = (byte) 0x0A;
  private final static byte CMD_REMOTE_WIPE = (byte) 0x0C;
  private final static byte CMD_SERIAL_NUMBER = (byte) 0x0D;

  /***
   * Error code returned from remote device
   */
  private final static int ERROR_MALFORMED = -1;
  /**
   * Compared with Response.errorCode; checkForError accepts only ERROR_NONE, and
   * ERROR_INVALID_AUTHENTICATION gets its own log line.
   */
  private final static int ERROR_NONE = 0;
  private final static int ERROR_UNKNOWN = 1;
  private final static int ERROR_INVALID = 2;
  private final static int ERROR_CHECKSUM = 3;
  private final static int ERROR_INVALID_AUTHENTICATION = 4;

  /***
   * Erase timeout while erasing external flash at the start of DFU
   */
  private final static int FLASH_ERASE_TIMEOUT = 30000;

  /**
   * Values of the first data byte of a CMD_STATUS reply; spiErase tests the
   * RESPONSE_BUFFER_ERASING bit, and because RESPONSE_BUFFER_UNKNOWN (-1) has that bit set, a
   * missing status reply keeps the erase loop polling until its timeout.
   */
  private static final int RESPONSE_BUFFER_UNKNOWN = -1;
  private static final int RESPONSE_BUFFER_READY = 0;
  private static final int RESPONSE_BUFFER_ERASING = 1;
  private static final int RESPONSE_BUFFER_COPYING = 3;

  /***
   * Bluetooth classes
   */
  private Connection mConnection;
  private BluetoothDevice mDevice;
  private BluetoothSocket mSocket;

  /***
   * Variables
   */
  private Context mContext;
  private ServiceCallback mCallback;
  /**
   * mServicing is true from the moment a bonded device matches until resetServiceConnection;
   * besides blocking new requests, sendFile and the header fill re-check it, so a reset from
   * another thread stops an upload between sectors.
   */
  private AtomicBoolean mServicing;
  /**
   * Set true at the start of each request and cleared only by handleSuccessfulServiceRequest, so
   * every other way out reports onRequestError.
   */
  private AtomicBoolean mErrorInServicing;
  private Intent mIntentAction; // the intent that triggered processing
  private RemoteDeviceInfo mDeviceInfo;
  private FirmwareImage mFirmwareImage;
  /**
   * Kept so that handleErrorCase can cancel the running task.
   */
  private ProcessRequestTask mProcessRequestTask;

  /**
   * sendFile passes offset < this value as the log flag of spiWriteSector, so only sectors
   * starting within the first 2000 image bytes set it.
   */
  private final static int LOG_BYTES_PER_LINE = 2000;

  /**
   * Reused by every Connection.send: the payload buffer holds command, status byte, payload and
   * checksum, and the command buffer holds the escaped frame, which can reach twice the payload
   * length plus the two delimiters; putting past the 8192-byte capacity throws
   * BufferOverflowException.
   */
  private ByteBuffer mSendBufferPayload = ByteBuffer.allocate(BUFFER_SIZE);
  private ByteBuffer mSendBufferCommand = ByteBuffer.allocate(BUFFER_SIZE);

  /***
   * CallBack interface
   */
  public interface ServiceCallback {
    /**
     * resetServiceConnection calls the two-argument onRequestComplete or onRequestError;
     * onRequestProgress is called from the background thread during START_DFU with the running
     * progress fraction.
     */
    public void onRequestComplete(Intent intent, RemoteDeviceInfo remoteDeviceInfo);

    public void onRequestComplete(Intent intent, RemoteDeviceInfo remoteDeviceInfo, byte[] bytes);

    public void onRequestProgress(Intent intent, RemoteDeviceInfo remoteDeviceInfo, float value);

    public void onRequestError(Intent intent, RemoteDeviceInfo remoteDeviceInfo);
  }

  /*****
   * Response class
   */
  public class Response {
    /**
     * command is frame byte 0 and errorCode is frame byte 1, both sign-extended from a byte; data
     * holds the bytes between them and the two trailing checksum bytes.
     */
    public int command;
    public int errorCode;
    public byte[] data;
  }

  /**
   * Resolved once by reflection in the static block: the setContext method may be missing and is
   * then left null, but the constructor must exist.
   */
  private static final Method sSetBluetoothSocketContext;
  private static final Constructor<BluetoothSocket> sBluetoothSocket;

  static {
    Method setBluetoothSocketContext = null;
    try {
      setBluetoothSocketContext = BluetoothSocket.class.getMethod("setContext", Context.class);
    } catch (NoSuchMethodException e) {
    }

    sSetBluetoothSocketContext = setBluetoothSocketContext;

    // If the constructor cannot be found, class initialisation throws, so RfcommDFU cannot be
    // loaded at all.
    try {
      sBluetoothSocket = BluetoothSocket.class.getDeclaredConstructor(int.class, boolean.class,
          boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class);
      // getDeclaredConstructor may return a non-public constructor; setAccessible lets newInstance
      // in open() call it.
      sBluetoothSocket.setAccessible(true);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("BluetoothSocket constructor not found!", e);
    }
  }

  /**
   * Cumulative fraction sent with onRequestProgress; set back to 0 by processRequest and
   * resetConnection.
   */
  private float mDFUProgress = 0;

  /**
   * Adds delta and returns the new total; a complete START_DFU run reports 0, 0.1, 0.15
   * (handleDFU), 0.35 after the upload, and 1.0 after the reflash.
   */
  private float incrementProgress(float delta) {
    mDFUProgress += delta;
    return mDFUProgress;
  }

  /**
   * mErrorInServicing starts true, so a report made before any request succeeds goes to
   * onRequestError.
   */
  public RfcommDFU(Context c, ServiceCallback serviceCallback, RemoteDeviceConfig remoteDeviceConfig) {
    mContext = c;
    mCallback = serviceCallback;
    mRemoteDeviceConfig = remoteDeviceConfig;
    mServicing = new AtomicBoolean(false);
    mErrorInServicing = new AtomicBoolean(true);
  }

  /**
   * When a request is active, forces the error path: the task is cancelled, the socket is closed
   * and onRequestError is sent. Returns false and does nothing when no request is being serviced.
   */
  public boolean resetConnection(){
    Log.d(TAG, "Handling resetConnection");
    if( !mServicing.get() ){
      Log.e(TAG, "Reset not required");
      return false;
    }
    handleErrorCase();
    mDFUProgress = 0; //reset dfu progress
    return true;
  }

  /**
   * The image is kept in a field and read only by the START_DFU path, so it stays in place for
   * later requests that do not pass one.
   */
  public int processRequest(Intent intent, RemoteDeviceData remoteDeviceData, FirmwareImage fimage) {
    mFirmwareImage = fimage;
    return processRequest(intent, remoteDeviceData);
  }

  public int processRequest(Intent intent, RemoteDeviceData remoteDeviceData) {
    Log.d(TAG, "processRequest for device:[" + remoteDeviceData + "], action:[" + intent.getAction() + "]");

    // One request at a time: a second call while servicing returns BUSY without touching any
    // state.
    if (mServicing.get()) {
      return BUSY;
    }
    mDFUProgress = 0;  //reset dfu progress

    // get handle to default bluetooth adapter
    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      Log.e(TAG, "Unable to get handle to Bluetooth adapter");
      return FAILURE;
    }

    // Set before any exit can occur, so that unless the task finishes successfully the final
    // callback is onRequestError.
    mErrorInServicing.set(true);
    // The task and the callbacks read the action from this field, not from a parameter.
    mIntentAction = intent;

    // Get paired devices
    Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
    BluetoothDevice matchingDevice = null;
    String remoteDeviceAddress = remoteDeviceData.getAddress();

    // The bonded device is chosen by an exact, case-sensitive match of its address string; with no
    // match, FAILURE is returned and mServicing stays false.
    for (BluetoothDevice bondedDevice : bondedDevices) {
      if (bondedDevice.getAddress().contentEquals(remoteDeviceAddress)) {
        matchingDevice = bondedDevice;
        break;
      }
    }
    if (matchingDevice != null) {
      // Found a matching device. Set mDevice
      mDevice = matchingDevice;
      // The busy flag is set before the receiver is registered and the task is started, so no
      // other request can start in between.
      mServicing.set(true);
      mDeviceInfo = new RemoteDeviceInfo(remoteDeviceData);
      mProcessRequestTask = new ProcessRequestTask();
      IntentFilter filter = new IntentFilter();
      filter.addAction(ACTION_CONNECTION_STATE_CHANGED);
      // Registered before the task starts, since a quick result unregisters it.
      mContext.registerReceiver(mConnectionReceiver, filter);
      mProcessRequestTask.execute();
      return SUCCESS;
    }
    return FAILURE;
  }

  /**
   * doInBackground runs on a worker thread and returns true only when the action is one of those
   * handled and its steps complete; onPostExecute then runs on the main thread and picks the
   * success or error path.
   */
  private class ProcessRequestTask extends AsyncTask<Void, Boolean, Boolean> {
    protected Boolean doInBackground(Void... voids) {
      String action = mIntentAction.getAction();

      boolean processRequestFlag = false;
      // Cleared so that only a connection made by this run's open() is used; if open fails,
      // processRequestFlag stays false and the request ends as an error.
      mConnection = null;
      // Unauthenticated, encrypted, and port 0, so the channel is found through the SPP service
      // UUID.
      if (!open(false, true, 0)) {
        Log.e(TAG, "Connection error");
      } else {
        mConnection.send(CMD_VERSION);
        // Every action first needs the version string; with no reply or empty data, the request
        // ends as an error.
        Response response = mConnection.receive(CMD_VERSION, -1);
        if (response == null || response.data == null || response.data.length == 0) {
          Log.e(TAG, "Error in getting remote version");
          return false;
        }
        // Decoded with the platform default charset before the regex lookup.
        String remoteVersionText = new String(response.data);
        int remoteDeviceProductId = mDeviceInfo.getRemoteData().getDevicePid();
        int remoteDeviceVendorId = mDeviceInfo.getRemoteData().getDeviceVid();
        // Finds the controller settings by version text, product id and vendor id; null means the
        // device is not supported and the request fails.
        RemoteDeviceConfig.RemoteController remoteController = mRemoteDeviceConfig
            .getDeviceTypeFromVersionText(remoteVersionText, remoteDeviceProductId, remoteDeviceVendorId);
        if(remoteController == null){
          Log.e(TAG, "Config is not present for this remote device");
          return false;
        }
        // getVersionInt yields 0 when the regex does not match, and START_DFU later rejects any
        // version <= 0.
        mDeviceInfo.setFirmwareVersion(getVersionInt(remoteVersionText, remoteController.regVersion));
        Log.d(TAG, "FirmwareVersion:" + mDeviceInfo.getFirmwareVersion());
        if ("GET_DEVICE_INFO".equals(action)) {
          processRequestFlag = true;
          Log.d(TAG, "ProcessRequestTask..RDM_ACTION_GET_REMOTE_INFO.");
          mConnection.send(CMD_BATTERY);
          // The battery level is the first data byte; a missing or empty reply stores -1.
          response = mConnection.receive(CMD_BATTERY, 1);
          if (response != null && response.data != null && response.data.length != 0) {
            mDeviceInfo.setBatteryLevel(response.data[0]);
          } else {
            mDeviceInfo.setBatteryLevel(-1);
          }
          mConnection.send(CMD_SERIAL_NUMBER);
          response = mConnection.receive(CMD_SERIAL_NUMBER, -1);
          // An empty reply, or a first byte of 0xFF (read as -1), stores a null serial number.
          if (response == null || response.data == null || response.data.length == 0 || response.data[0] == -1) {
            mDeviceInfo.setSerialNumber(null);
          } else {
            mDeviceInfo.setSerialNumber(new String(response.data));
          }
        } else if ("START_DFU".equals(action)) {
          mCallback.onRequestProgress(mIntentAction, mDeviceInfo, 0f);
          processRequestFlag = true;
          int firmwareVersion = mDeviceInfo.getFirmwareVersion();
          // Defaults to -1 when the intent lacks the extra, which the check below rejects.
          int availableFirmwareVersion = mIntentAction.getIntExtra("available_version", -1);
          Log.d(TAG, "ProcessRequestTask..RDM_ACTION_START_DFU. version:" + firmwareVersion + ", availableVersion:"
              + availableFirmwareVersion);
          // For example, current 5 and available 7 passes, 7 and 7 also passes, 8 and 7 fails, and
          // a missing extra (-1) fails.
          if (firmwareVersion <= 0 || availableFirmwareVersion <= 0 || firmwareVersion > availableFirmwareVersion) {
            Log.e(TAG, "Error in versioning. DFU error.");
            return false;
          }
          mCallback.onRequestProgress(mIntentAction, mDeviceInfo, incrementProgress(0.1f));
          mConnection.send(CMD_BATTERY);
          response = mConnection.receive(CMD_BATTERY, 1);
          if (response == null || response.data == null || response.data.length == 0) {
            mDeviceInfo.setBatteryLevel(-1);
          } else {
            mDeviceInfo.setBatteryLevel(response.data[0]);
          }
          // A missing battery reply stores -1, and that value is compared against the minimum like
          // any reading.
          if (mDeviceInfo.getBatteryLevel() <= RDMFrameworkManager.MINIMUM_BATTERY_LEVEL_DFU) {
            Log.e(TAG, "Battery level low for DFU");
            return false;
          } else {
            Log.d(TAG, "DFU Started");
            if (!handleDFU(remoteController)) {
              Log.e(TAG, "Error in DFU handling");
              return false;
            }
            Log.d(TAG, "DFU Completed");
          }
        } else if ("REMOTE_WIPE".equals(action) || "FACTORY_RESET".equals(action)) {
          processRequestFlag = true;
          Log.d(TAG, "Remote wipe triggered");
          // The replies to wipe and reset are read but not checked, so once connected this branch
          // always reports success.
          mConnection.wipe();
          mConnection.reset();
        } else if ("REMOTE_LOGGING".equals(action)) {
          processRequestFlag = true;
          Log.d(TAG, "Remote logging being processed");
          // The first byte of the device-status reply is stored as the battery level.
          mConnection.send(CMD_DEVICE_STATUS);
          response = mConnection.receive(CMD_DEVICE_STATUS, 1);
          if (response == null || response.data == null || response.data.length == 0) {
            return false;
          } else {
            mDeviceInfo.setBatteryLevel(response.data[0]);
          }
        } else {
          Log.e(TAG, "Request can't be processed:" + action);
          return false;

        }
      }
      // Reaches here true only for a recognised action whose branch did not return early.
      return processRequestFlag;
    }

    /**
     * Runs on the main thread; AsyncTask skips it for a cancelled task, which is why
     * handleErrorCase cancels the task before reporting.
     */
    protected void onPostExecute(Boolean successStatus) {
      Log.d(TAG, "ProcessRequestTask onPostExecute for device:[" + mDeviceInfo + "]");
      if (!successStatus) {
        //notify the caller via onRequestError
        handleErrorCase();
      } else {
        handleSuccessfulServiceRequest();
      }
    }
  }

  /**
   * Registered only while a request runs; it reacts to any state change for the serviced device's
   * address without looking at the new state.
   */
  private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent == null || intent.getAction() == null || intent.getAction().length() <= 0) {
        Log.e(TAG, "Invalid intent");
      }
      String action = intent.getAction();
      if (ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
        Log.d(TAG, "BT Connectivity events received");
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // mDeviceInfo is null once a request has been reset, so late broadcasts are ignored.
        if(device == null || mDeviceInfo == null){
          return;
        }
        if( device.getAddress().equals(mDeviceInfo.getRemoteData().getAddress())){
          Log.d(TAG, "Handling device disconnect while interaction");
          handleErrorCase();
        }
      }
    }
  };

  /**
   * Called from the disconnect receiver, from resetConnection, and from onPostExecute on failure;
   * each leads to an onRequestError report unless the request has already been reset.
   */
  private void handleErrorCase() {
    // A task ended here from outside gives no result of its own, which could end the next request.
    mProcessRequestTask.cancel(false);
    mErrorInServicing.set(true);
    resetServiceConnection();
  }

  /**
   * Requires an active request; otherwise it returns without closing the socket, unregistering the
   * receiver or calling back.
   */
  private void resetServiceConnection() {
    Log.d(TAG, "resetServiceConnection");
    if (!mServicing.get()) {
      Log.e(TAG, "No request is processing. No reset needed");
      return;
    }
    // The socket is closed first, so a task still running on the worker thread fails its next read
    // or write.
    close();
    // Cleared before the callback, which may start the next request on another thread, so a late
    // disconnect broadcast no longer matches a device.
    RemoteDeviceInfo deviceInfo = mDeviceInfo;
    mDeviceInfo = null;
    // Pairs with the registerReceiver call in processRequest, which is made only once a device has
    // matched.
    mContext.unregisterReceiver(mConnectionReceiver);
    mServicing.set(false);
    // The error flag chooses the callback, and the intent that started the request is passed back
    // with it.
    if (mErrorInServicing.get()) {
      Log.d(TAG, "Sending mCallback.onRequestError for action:" + mIntentAction.getAction());
      mCallback.onRequestError(mIntentAction, deviceInfo);
    } else {
      Log.d(TAG, "Sending mCallback.onRequestComplete for action:" + mIntentAction.getAction());
      mCallback.onRequestComplete(mIntentAction, deviceInfo);
    }
  }

  private void handleSuccessfulServiceRequest() {
    Log.d(TAG, "handleSuccessfulServiceRequest");
    mErrorInServicing.set(false);
    resetServiceConnection();
  }

  /**
   * DFU Firmware Update
   */
  private boolean handleDFU(final RemoteDeviceConfig.RemoteController remoteController) {
    // Needs a non-empty firmware image: the image is erased into place and uploaded by sendFile,
    // and then the device is told to apply it; any step that fails ends the DFU with false.
    Log.d(TAG, "handleDFU");
    if (mFirmwareImage == null || mFirmwareImage.getLength() <= 0) {
      return false;
    }

    mCallback.onRequestProgress(mIntentAction, mDeviceInfo, incrementProgress(0.05f));
    // First send file to remote device
    if (!sendFile(remoteController)) {
      return false;
    } else {
      mCallback.onRequestProgress(mIntentAction, mDeviceInfo, incrementProgress(0.20f));
      // Send a reflash command
      if (!doDeviceFlash(remoteController)) {
        Log.e(TAG, "Error in device flash");
        return false;
      }
    }
    mCallback.onRequestProgress(mIntentAction, mDeviceInfo, incrementProgress(0.65f));
    return true;
  }

  private boolean doDeviceFlash(RemoteDeviceConfig.RemoteController remoteController) {
    Log.d(TAG, "Requesting the device to apply the update inside doDeviceFlash()");
    boolean flashStatus = false;
    // Runs only while the connection exists and the request has not been reset; otherwise it
    // returns false without sending anything.
    if (mConnection != null && mServicing.get()) {
      Log.d(TAG, "Starting spiflash !!!");
      flashStatus = mConnection.spiFlash();
    } else {
      Log.e(TAG, "RFCOMM connection is invalid for flashing device");
    }
    return flashStatus;
  }

  /**
   * Sequence is erase, header sector at address 0, then the image sector by sector; returns true
   * only when every write succeeds and the request is still being serviced at the end.
   */
  private boolean sendFile(final RemoteDeviceConfig.RemoteController remoteController) {
    Log.d(TAG, "Erasing external flash");
    boolean sendFileStatus = false;
    Log.d(TAG, "sendFile sectorsize=" + remoteController.sectorSize + " buffersize=" + BUFFER_SIZE);
    if (mConnection == null) {
      Log.e(TAG, "RFCOMM connection is invalid for sending file to remote device");
    } else {
      // Erase
      mConnection.spiErase(FLASH_ERASE_TIMEOUT);
      int offset;
      if (mServicing.get()) {
        Log.d(TAG, "Writing header");
        // Header
        if (!mConnection
            .spiWriteFirmwareHeader(mFirmwareImage, remoteController.sectorSize, remoteController.imageId,
                null)) {
          Log.e(TAG, "Error in spiWriteFirmwareHeader");
        } else {
          if (mServicing.get()) {
            Log.d(TAG, "Writing image");
            // Write whole file
            for (offset = 0; offset < mFirmwareImage.getLength(); ) {
              int length = mFirmwareImage.getLength() - offset;
              if (length > remoteController.sectorSize) {
                length = remoteController.sectorSize;
              }
              if (!mConnection
                  .spiWriteSector(offset + remoteController.sectorSize, mFirmwareImage.getBuffer(), offset,
                      remoteController.sectorSize, offset < LOG_BYTES_PER_LINE, true)) {
                Log.e(TAG, "Error in writing image");
                return false;
              }
              offset += length;
              // A reset on another thread clears mServicing; the loop stops after the current
              // sector and sendFile returns false.
              if (!mServicing.get()) {
                break;
              }
            }
            if (mServicing.get()) {
                sendFileStatus = true;
            }
          }
        }
      }
    }
    return sendFileStatus;
  }

  /**
   * extracting version number from versionstring
   *
   * @return version number
   */
  private int getVersionInt(String versionString, String regVersionString) {
    // Returns the first capture group of the first match as an int, or 0 when either string is
    // null or nothing matches; for example, the pattern "\\.(\\d+)$" on "fw 2.17" gives 17. The
    // pattern needs a group 1 made of digits, or group or parseInt throws.
    int version = 0;
    if (versionString != null && regVersionString != null) {
      Pattern p = Pattern.compile(regVersionString);
      Matcher m = p.matcher(versionString);
      if (m.find()) {
        version = Integer.parseInt(m.group(1));
      }
    }
    return version;
  }

  /*****
   * Get remote device address
   */
  public String getRemoteDeviceAddress() {
    // mDevice is not cleared by a reset, so this returns the address of the most recent matched
    // device even after its request has ended.
    if (mDevice != null) {
      return mDevice.getAddress();
    }
    return null;
  }

  /**
   * Builds the RFCOMM socket through the reflected constructor, where a positive port is used
   * directly and port 0 passes the SPP UUID instead. Then it connects, which blocks, and wraps the
   * socket in a Connection; returns false if construction or connect fails.
   */
  private boolean open(boolean authenticate, boolean encrypt, int port) {
    ParcelUuid uuid = new ParcelUuid(BLUETOOTH_SPP_UUID);
    try {
      mSocket = sBluetoothSocket.newInstance(BluetoothSocket.TYPE_RFCOMM, authenticate, encrypt, mDevice, port,
              port > 0 ? null : uuid);
    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
      return false;
    }

    if (mSocket == null) {
      Log.e(TAG, "Bluetooth Socket can't be created");
      return false;
    }

    try {
      // The context is handed to the socket before connect, when the platform offers setContext.
      setBluetoothSocketContext();

      mSocket.connect();
      Log.d(TAG, "BT connection established, data transfer link open.");
    } catch (IOException e) {
      return false;
    }

    Log.d(TAG, "BT connection established, Creating new connection");

    // The stream handles are taken once here, and every later send and receive uses them.
    mConnection = new Connection(mSocket);

    return true;
  }

  /**
   * The finally block clears mConnection and mSocket even when close throws; returns true only
   * when an existing socket closed without error.
   */
  private boolean close() {
    if (mSocket != null) {
      try {
        mSocket.close();
        Log.d(TAG, "Closed RFComm");
      } catch (IOException e) {
        return false;
      } finally {
        mConnection = null;
        mSocket = null;
      }
      return true;
    }
    return false;
  }

  /**
   * Passes the context to the socket, if the platform supports it.
   */
  private void setBluetoothSocketContext() {
    // Does nothing when setContext is missing or no socket exists; an exception from the call is
    // swallowed.
    if (mContext != null && mSocket != null && sSetBluetoothSocketContext != null) {
      try {
        sSetBluetoothSocketContext.invoke(mSocket, mContext);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Represents a connection to a dfu slave device.
   */
  class Connection {
    /**
     * A frame is CHAR_START, the escaped bytes, then CHAR_END; any of the three marker bytes
     * inside is sent as CHAR_ESCAPE followed by the byte XOR 0xF2, so 0xF0, 0xF1 and 0xF2 become
     * F2 02, F2 03 and F2 00.
     */
    private final static byte CHAR_START = (byte) 0xF0;
    private final static byte CHAR_END = (byte) 0xF1;
    private final static byte CHAR_ESCAPE = (byte) 0xF2;
    private InputStream mInput;
    private OutputStream mOutput;
    /**
     * Pause between status polls while the flash is being erased
     */
    private final static int ERASE_PAUSE_MS = 2000;

    protected Connection(BluetoothSocket socket) {
      setSocket(socket);
    }

    /**
     * If the streams cannot be obtained, they stay null and a later send or receive will fail on
     * them.
     */
    private void setSocket(BluetoothSocket socket) {
      try {
        mInput = socket.getInputStream();
        mOutput = socket.getOutputStream();
      } catch (IOException e) {
        Log.e(TAG, "Unable to open Input/Output streams on the socket", e);
      }
    }

    /**
     * Commands without arguments carry a single 0x00 payload byte.
     */
    private boolean send(byte command) {
      return send(command, new byte[] {0x00});
    }

    /**
     * Unframed layout is command, a 0x00 status byte, the payload, then a 16-bit big-endian sum of
     * the unsigned bytes. For example, CMD_BATTERY gives 09 00 00 00 09, sent as F0 09 00 00 00 09
     * F1. Returns false only when the write throws.
     */
    private boolean send(byte command, byte[] payload) {
      mSendBufferPayload.clear();
      mSendBufferCommand.clear();
      // Checksum
      int checksum = 0;
      mSendBufferPayload.put(command);
      mSendBufferPayload.put((byte) 0x00);
      mSendBufferPayload.put(payload);
      int length = mSendBufferPayload.position();
      // Checksum
      mSendBufferPayload.position(0);
      for (int i = 0; i < length; i++) {
        byte d = mSendBufferPayload.get();
        checksum += d & 0xff;
      }
      // The checksum pass read the bytes back from 0, so the position is put back at the end
      // before the checksum is appended.
      mSendBufferPayload.position(length);
      mSendBufferPayload.putShort((short) (checksum & 0xffff));

      length = mSendBufferPayload.position();
      mSendBufferPayload.position(0);
      mSendBufferCommand.put(CHAR_START);
      for (int i = 0; i < length; i++) {
        byte d = mSendBufferPayload.get();
        if ((d != CHAR_START) && (d != CHAR_END) && (d != CHAR_ESCAPE)) {
          mSendBufferCommand.put(d);
        } else {
          mSendBufferCommand.put(CHAR_ESCAPE);
          mSendBufferCommand.put((byte) (d ^ 0xf2));
        }
      }
      mSendBufferCommand.put(CHAR_END);

      try {
        // Only the filled part of the backing array is written.
        mOutput.write(mSendBufferCommand.array(), 0, mSendBufferCommand.position());
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    /**
     * Makes a single read of up to BUFFER_SIZE bytes and decodes one frame from it: a start byte
     * restarts the buffer and an end byte stops decoding. The command and expectedDataSize
     * arguments are not consulted. Returns null on end of stream, IOException, or a decoded frame
     * shorter than four bytes.
     */
    private Response receive(int command, int expectedDataSize) {
      try {
        byte[] raw = new byte[BUFFER_SIZE];
        int readByteCount = mInput.read(raw);
        if (readByteCount < 0) {
          Log.e(TAG, "End of stream reached while waiting for a response");
          return null;
        }
        // Decoded output is never longer than the raw input, since delimiters and escape bytes are
        // dropped.
        ByteBuffer bb = ByteBuffer.allocate(readByteCount);

        boolean escape = false;
        boolean stop = false;
        for (int i = 0; i < readByteCount; i++) {
          byte c = raw[i];
          switch (c) {
            case CHAR_START:
              bb.clear();
              break;
            case CHAR_END:
              stop = true;
              break;
            case CHAR_ESCAPE:
              escape = true;
              break;
            default:
              if (escape) {
                c ^= 0xf2;
                escape = false;
              }
              bb.put(c);
              break;
          }

          if (stop) {
            break;
          }
        }

        if (bb.position() == 0) {
          return null;
        }
        byte[] bytes = bb.array();
        // Should be at least cmd, status, and checksum
        if (bb.position() < 4) {
          return null;
        }

        // Ignore checksum for now
        byte[] data = new byte[bb.position() - 2 - 1 - 1];
        System.arraycopy(bytes, 2, data, 0, data.length);

        Response response = new Response();
        response.command = bytes[0];
        // Bytes are signed, so an error byte of 0xFF becomes -1.
        response.errorCode = bytes[1];
        response.data = data;
        return response;
      } catch (IOException e) {
        Log.e(TAG, "DfuLinkLossException" + e.getMessage());
      }
      return null;
    }

    /**
     * The erase reply is read but not checked; the status is then polled every ERASE_PAUSE_MS
     * until the erasing bit clears, so a 30000 ms timeout allows about 15 polls. An interrupt is
     * logged and polling goes on.
     */
    public void spiErase(int timeout) {
      send(CMD_ERASE);
      receive(CMD_ERASE, 0);
      long tstart = System.currentTimeMillis();

      while ((getSpiStatus() & RESPONSE_BUFFER_ERASING) != 0) {
        // Waiting for erasing to complete
        try {
          Thread.sleep(ERASE_PAUSE_MS);
        } catch (InterruptedException e) {
          Log.wtf(TAG, "Thread interrupted while waiting for the SPI Erase command to complete!");
        }

        if (System.currentTimeMillis() > tstart + timeout) {
          Log.d(TAG, "Failed to erase the flash within " + timeout / 1000 + " seconds");
          return;
        }
      }
    }

    /**
     * Resets the remote device
     */
    public void reset() {
      // Any reply is read and discarded so that it does not stay in the stream.
      send(CMD_RESET);
      receive();
    }

    public void wipe() {
      send(CMD_REMOTE_WIPE);
      receive();
    }

    private void receive() {
      // Ignore errors
      receive(-1, -1);
    }

    /**
     * Reports success only when a reply arrives with ERROR_NONE.
     */
    public boolean spiFlash() {
      boolean status;
      send(CMD_REFLASH);
      Response response = receive(CMD_REFLASH, 0);
      if (checkForError(response, "CMD_REFLASH")) {
        Log.d(TAG, "Successful spiFlash");
        status = true;
      } else {
        Log.d(TAG, "Error in spiFlash");
        status = false;
      }

      return status;
    }

    /********
     * Verify if a response does not contain an error. If it does, output an error message with name of command.
     * @param response response received
     * @param command name of the command
     */
    private boolean checkForError(Response response, String command) {
      boolean status;
      if (response == null) {
        Log.d(TAG, "Failed to receive a response for command " + command);
        status = false;
      } else if (response.errorCode == ERROR_INVALID_AUTHENTICATION) {
        Log.d(TAG, "ERROR_INVALID_AUTHENTICATION");
        status = false;
      } else if (response.errorCode != ERROR_NONE) {
        Log.d(TAG, "The command " + command + " returned error code " + response.errorCode);
        status = false;
      } else {
        status = true;
      }
      return status;
    }

    /**
     * Least significant byte first, so 4096 (0x1000) becomes 00 10 00 00.
     */
    private byte[] littleEndian(int value) {
      return new byte[] {(byte) ((value >> 0) & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff),
          (byte) ((value >> 24) & 0xff)};
    }

    /**
     * Builds one sector: image length and CRC as big-endian ints from ByteBuffer, then the type
     * byte, then 0xFF and the hash bytes when a hash is given, with the rest filled with 0xFF. The
     * sector is written to address 0, so sectorSize must be at least 9 bytes plus any hash.
     */
    public boolean spiWriteFirmwareHeader(FirmwareImage binaryImage, int sectorSize, byte type, String hash) {
      ByteBuffer bb = ByteBuffer.allocate(sectorSize);
      Log.d(TAG, "size:" + binaryImage.getLength());

      int crc = binaryImage.getCrc();
      // save the size, crc, and image_id
      bb.putInt(binaryImage.getLength());
      bb.putInt(crc);
      bb.put(type);
      // save the authentication hash, if present
      if (!TextUtils.isEmpty(hash)) {
        Log.d(TAG, "Authentication hash added to header.");
        bb.put((byte) 0xFF); //indicates that authentication hash is being sent
        byte[] arr = hexStringToByteArray(hash);
        for (byte c : arr) {
          bb.put(c);
        }
      } else {
        Log.d(TAG, "No authentication hash added to this header.");
      }
      // 0xff out the rest of the sector
      while (bb.remaining() > 0 && mServicing.get()) {
        bb.put((byte) 0xff);
      }
      if (!mServicing.get()) {
        return false;
      }

      return spiWriteSector(0, bb.array(), 0, sectorSize, true, true);
    }

    /**
     * The payload is the 4-byte little-endian address followed by up to secSize data bytes.
     * Because the whole secSize+4 array is sent, a short final slice is padded with zeros; for
     * example, 1808 bytes in a 4096 sector gives a 4100-byte payload ending in 2288 zero bytes.
     */
    public boolean spiWriteSector(int sector, byte[] data, int offset, int secSize, boolean log, boolean retry) {
      ByteBuffer bb = ByteBuffer.allocate(secSize + 4);
      bb.put(littleEndian(sector));
      int length;
      if (data.length - offset > secSize) {
        length = secSize;
      } else {
        length = data.length - offset;
      }
      bb.put(data, offset, length);
      send(CMD_SPI_WRITE, bb.array());
      Response response = receive(CMD_SPI_WRITE, -1);
      if (checkForError(response, "CMD_SPI_WRITE(sector=" + sector + ")")) {
        return true;
      } else {
        Log.d(TAG, "Error in spiWriteSector");
        return false;
      }
    }

    /**
     * An odd-length string yields an empty array; otherwise each pair of characters becomes one
     * byte, so "0aF3" gives 0x0A, 0xF3.
     */
    private byte[] hexStringToByteArray(String authString) {
      int len = authString.length();
      if (len % 2 != 0) {
        return new byte[0];
      } else {
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
          data[i / 2] = (byte) ((Character.digit(authString.charAt(i), 16) << 4) | Character
              .digit(authString.charAt(i + 1), 16));
        }
        return data;
      }
    }

    /**
     * Returns the first data byte, sign-extended, or RESPONSE_BUFFER_UNKNOWN (-1) when there is no
     * reply or its data is empty.
     */
    public int getSpiStatus() {
      int status = RESPONSE_BUFFER_UNKNOWN;

      send(CMD_STATUS);
      Response response = receive(CMD_STATUS, 1);
      if (response != null && response.data.length != 0) {
        status = response.data[0];
      }
      return status;
    }
  }
}
