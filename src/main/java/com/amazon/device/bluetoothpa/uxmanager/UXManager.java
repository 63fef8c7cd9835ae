/*
 * Shows the on-device screens for a remote's firmware update (DFU) and reports the user's choices
 * back through DfuUXCallback. Every event from the update code enters through handleUXEvent and is
 * posted to one background handler thread. There it is checked (event range, device, PID/VID,
 * config lookup) and then handled in one of two ways. In the silent path (mManualDfu false) it
 * shows or dismisses a keyguard-type AlertDialog. In the manual path it is forwarded as a local
 * broadcast to BluetoothDFUActivity, whose replies come back on ACTION_MANUAL_DFU to
 * mManualDFUReceiver. Session state (mDevice, mManualDfu, mUpdateDialog) is only changed from
 * runnables on that thread, and cleanup must be called to unregister the receiver and stop the
 * thread.
 */
package com.amazon.device.bluetoothpa.uxmanager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.amazon.android.util.ProductNameFormat;
import com.amazon.device.bluetoothpa.R;
import com.amazon.device.rdmframework.PAJob;
import com.amazon.device.rdmframework.RemoteDeviceConfig;
import com.amazon.device.rdmframework.RemoteDeviceData;

import java.util.concurrent.atomic.AtomicBoolean;

public class UXManager {
    private static final String TAG = "RDM/RdmUXManager";
    private static final String HANDLER_THREAD_NAME = "DFUDialogHandler";
    /**
     * Passed as the id argument of showNotification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final int ASPEN_NOTIFICATION_ID = 0;
    private static final String GAME_CONTROLLER_TYPE = "Game Controller";
    private static final String REMOTE_TYPE = "Remote";

    private static final String EARCON_REQUEST_ACTION = "com.amazon.connectivityearcon.action.PLAY_EARCON";

    private static final String EARCON_SERVICE_PERMISSION = "com.amazon.device.permission.CONNECTIVITY_EARCON";

    /**
     * Delay in milliseconds between showing the success dialog and dismissing it, which is also
     * when onDFUCompleted fires.
     */
    private static final int DFU_COMPLETE_NOTIFICATION_TIMER = 3000; // 3 seconds

    public static String EXTRA_DEVICE_TYPE  = "device_type";

    public static String ACTION_DFU_EVENT_TYPE = "com.amazon.device.dfu.event_action";
    /**
     * Codes from the update code; handleUXEvent and playTTS accept only the range START (1) to
     * ERROR (6). START, COMPLETE and ERROR are also sent unchanged as EXTRA_DFU_EVENT_TYPE values
     * to the activity.
     */
    public static final int DFU_START_EVENT = 1;
    public static final int DFU_COMPLETE_EVENT = 2;
    public static final int DFU_LOW_BATTERY_EVENT = 3;
    public static final int DFU_MANUAL_INIT_EVENT = 4;
    public static final int DFU_PROGRESS_EVENT = 5;
    public static final int DFU_ERROR_EVENT = 6;

    public static String EXTRA_DFU_EVENT_TYPE = "dfu_event_type";
    public static String EXTRA_DFU_PROGRESS = "dfu_progress";
    public static String ACTION_MANUAL_DFU = "com.amazon.device.manualdfu.event_action";
    public static String EXTRA_DFU_UX_EVENT_TYPE = "dfu_ux_event_type";
    public static String EXTRA_DFU_UX_PAUSED = "dfu_ux_paused";

    /**
     * Codes exchanged with the manual-update screens. The receiver acts only on START,
     * INTERRUPTED, COMPLETED and CANCELLED and ignores the rest; this class itself sends
     * PROGRESSING and CLEANUP.
     */
    public static final int DFU_UX_PROGRESSING_EVENT = 1001;
    public static final int DFU_UX_START_EVENT = 1002;
    public static final int DFU_UX_RESUME_EVENT = 1003;
    public static final int DFU_UX_CANCELLED_EVENT = 1004;
    public static final int DFU_UX_COMPLETED_EVENT = 1005;
    public static final int DFU_UX_INTERRUPTED_EVENT = 1006;
    public static final int DFU_UX_PAUSED_EVENT = 1007;
    public static final int DFU_UX_TRY_AGAIN_EVENT = 1008;
    public static final int DFU_UX_CLEANUP_EVENT = 1009; //for sdk to notify dfu UX
    public static final int DFU_UX_INITIATED = 1010;

    private static final String MANUAL_UX_PACKAGE = "com.amazon.device.bluetoothpa";
    private static final String MANUAL_UX_CLASS = MANUAL_UX_PACKAGE + ".uxmanager.BluetoothDFUActivity";

    private static int MANUAL_DFU = 1;
    private static int SILENT_DFU = 2;
    private static int INIT_DFU = -1;

    private AlertDialog mUpdateDialog;
    private Context mContext;

    private RemoteDeviceConfig mDeviceConfig;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Selects between forwarding events to the activity and showing the dialog. It is set only by
     * DFU_MANUAL_INIT_EVENT and cleared when the receiver ends a session.
     */
    private boolean mManualDfu;
    /**
     * Device of the current session; null means no session, and several paths drop or cancel
     * events in that state.
     */
    private RemoteDeviceData mDevice;
    /**
     * Saved at manual init so a later DFU_UX_START_EVENT from the activity can pass it, with
     * mDfuJob, to initiateDFU.
     */
    private Intent mDfuIntent;
    private PAJob mDfuJob;

    public interface DfuUXCallback {
        void initiateDFU(Intent intent, RemoteDeviceData targetDevice, PAJob job);
        void stopDFU(RemoteDeviceData targetDevice);
        void onDFUCompleted(RemoteDeviceData targetDevice);
        void onDFUCancelled(RemoteDeviceData targetDevice);
    }

    private DfuUXCallback mCallback;

    /**
     * Reset to false whenever a session starts; set from EXTRA_DFU_UX_PAUSED on an interrupt.
     */
    private AtomicBoolean mUXPaused;

    /**
     * Reposts each reply onto mHandler so it changes session state on the same thread as
     * handleUXEvent.
     */
    private BroadcastReceiver mManualDFUReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The -1 default matches no branch, so a reply without the extra does nothing.
                    int uxEventType = intent.getIntExtra(EXTRA_DFU_UX_EVENT_TYPE, -1);
                    Log.d(TAG, "Handling DFU UX event: ["  + uxEventType + "]");

                    if (mDevice == null) {
                        Log.e(TAG, "Not handling UX event as DFU session is complete");
                        return;
                    }
                    if (uxEventType == DFU_UX_START_EVENT) {
                        mCallback.initiateDFU(mDfuIntent, mDevice, mDfuJob);
                    } else if (uxEventType == DFU_UX_INTERRUPTED_EVENT) {
                        // A missing extra counts as paused, which stops the update and drops the
                        // session. With false, stopDFU runs but mDevice is kept, so a later START
                        // reply can call initiateDFU again with the saved intent and job.
                        mUXPaused.set(intent.getBooleanExtra(EXTRA_DFU_UX_PAUSED, true));
                        mCallback.stopDFU(mDevice);
                        if (mUXPaused.get()) {
                            mDevice = null;
                            mManualDfu = false;
                        }
                    } else if (uxEventType == DFU_UX_COMPLETED_EVENT) {
                        mCallback.onDFUCompleted(mDevice);
                        mDevice = null;
                        mManualDfu = false;
                        mUXPaused.set(false);
                    } else if (uxEventType == DFU_UX_CANCELLED_EVENT) {
                        mCallback.onDFUCancelled(mDevice);
                        mDevice = null;
                        mManualDfu = false;
                        mUXPaused.set(false);
                    }
                }
            });
        }
    };

    /**
     * The thread is started before the Handler is built because its Looper exists only after
     * start(). The receiver registered here stays registered until cleanup.
     */
    public UXManager(Context context, RemoteDeviceConfig config, DfuUXCallback callback){
        mContext = context;
        mDeviceConfig = config;
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mCallback = callback;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MANUAL_DFU);

        mUXPaused = new AtomicBoolean(false); //DFU UX not paused

        LocalBroadcastManager.getInstance(context).registerReceiver(mManualDFUReceiver, intentFilter);
    }

    public void cleanup() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mManualDFUReceiver);
        // quitSafely still runs messages already due but drops delayed ones, so a pending success
        // dismissal posted less than 3 s earlier never fires.
        mHandlerThread.quitSafely();
    }

    /**
     * Reset the DFU UX
     */
    public void reset() {
        // In manual mode the activity gets a cleanup broadcast; progress 0 is ignored because only
        // PROGRESSING carries progress. Otherwise the dialog is dismissed as an error, which
        // reports onDFUCompleted only if a dialog was showing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mManualDfu) {
                    //Send cleanup event from UX Manager
                    sendLocalBroadcast(DFU_UX_CLEANUP_EVENT, 0);
                } else {
                    dismissDialog(DFU_ERROR_EVENT);
                }
            }
        });
    }

    /**
     * Handle a DFU event
     * @param targetDevice  The remote device
     * @param dfuEvent  The DFU event
     */
    public void handleUXEvent(RemoteDeviceData targetDevice, int dfuEvent) {
        // Forwards with no intent or job and zero progress.
        handleUXEvent(null, targetDevice, null, dfuEvent, 0.0f);
    }

    /**
     * Handle a DFU Event
     * @param targetDevice  The target device
     * @param dfuEvent  The DFU event
     * @param dfuProgress  Progress [0,100]
     */
    public void handleUXEvent(RemoteDeviceData targetDevice, int dfuEvent, float dfuProgress) {
        handleUXEvent(null, targetDevice, null, dfuEvent, dfuProgress);
    }

    /**
     * Handle DFU event
     * @param intent  The Intent from RDM
     * @param targetDevice  The remote device
     * @param job  The PAJob
     * @param dfuEvent The DFU event
     * @param dfuProgress The progress of dfu upgrade [0,100]
     */
    public void handleUXEvent(final Intent intent, final RemoteDeviceData targetDevice, final PAJob job,
                              final int dfuEvent, final float dfuProgress) {
        // Logged on the caller's thread; everything after this runs later on the handler thread.
        Log.d(TAG, "handleUXEvent for device:[" + targetDevice + "], eventType:" + dfuEvent);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dfuEvent < DFU_START_EVENT || dfuEvent > DFU_ERROR_EVENT) {
                    Log.e(TAG, "Invalid UX events");
                    return;
                }
                if (targetDevice == null) {
                    Log.e(TAG, "Null remote device ");
                    return;
                }
                int devicePID = targetDevice.getDevicePid();
                int deviceVID = targetDevice.getDeviceVid();
                // PID and VID must both be positive to be looked up in the config.
                if (devicePID <= 0 || deviceVID <= 0) {
                    Log.e(TAG, "Invalid remote device ");
                    return;
                }

                // A null result means the device is unsupported; otherwise rc only gates the event
                // here and is passed on to the silent-path handlers.
                RemoteDeviceConfig.RemoteController rc =
                        mDeviceConfig.getDeviceTypeFromVersionText(devicePID, deviceVID);
                if (rc == null) {
                    Log.e(TAG, "Remote device not supported by this host device");
                    return;
                }
                // Only START, MANUAL_INIT and ERROR may arrive with no session. For example,
                // PROGRESS with mDevice null is dropped. LOW_BATTERY passes only during a session
                // and then reaches the default branch.
                if (dfuEvent != DFU_START_EVENT && dfuEvent != DFU_MANUAL_INIT_EVENT && dfuEvent != DFU_ERROR_EVENT && mDevice == null) {
                    Log.e(TAG, "Invalid DFU event.");
                    return;
                }
                switch(dfuEvent) {
                    case DFU_START_EVENT:
                        // In manual mode, -1 is never attached because only PROGRESSING carries
                        // progress. In silent mode this event opens the session and shows the
                        // updating dialog.
                        if (mManualDfu) {
                            sendLocalBroadcast(DFU_START_EVENT, -1);
                        } else {
                            mDevice = targetDevice;
                            mUXPaused.set(false); //set to false whenever dfu UX starts
                            handleDFUStart(rc);
                        }
                        break;
                    case DFU_PROGRESS_EVENT:
                        // Progress is only forwarded to the activity; the silent dialog shows
                        // none.
                        if (mManualDfu) {
                            sendLocalBroadcast(DFU_UX_PROGRESSING_EVENT, dfuProgress);
                        }
                        break;
                    case DFU_COMPLETE_EVENT:
                        if (mManualDfu) {
                            sendLocalBroadcast(DFU_COMPLETE_EVENT, -1);
                        } else {
                            // Shows the success dialog and schedules its dismissal, which ends the
                            // session.
                            handleDFUSuccess(rc);
                        }
                        break;
                    case DFU_ERROR_EVENT:
                        if (mManualDfu) {
                            sendLocalBroadcast(DFU_ERROR_EVENT, -1);
                        } else {
                            // Ends the session only if a dialog is showing; with none, nothing is
                            // reported and mDevice stays set.
                            handleDFUError(rc);
                        }
                        break;
                    case DFU_MANUAL_INIT_EVENT:
                        // Saves the whole session for the activity's later START reply. mManualDfu
                        // comes from the intent's "manual_dfu" extra, defaulting to false, and
                        // then the update screen is launched.
                        mDevice = targetDevice;
                        mDfuJob = job;
                        mUXPaused.set(false); //set to false whenever dfu UX starts
                        mDfuIntent = intent;
                        mManualDfu = intent.getBooleanExtra("manual_dfu", false);
                        Intent updateIntent = new Intent();
                        updateIntent.setClassName(MANUAL_UX_PACKAGE, MANUAL_UX_CLASS);
                        // Started from the service, so the screen needs a task of its own.
                        updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(updateIntent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void sendLocalBroadcast(int eventType, float progress) {
        Log.d(TAG, "sendLocalBroadcast.." +
                "eventType:" + eventType + "," +
                "extra:" + progress );

        // With no session, cancellation is reported with a null device instead of broadcasting.
        if (mDevice == null) {
            Log.e(TAG, "Handling events when DFU is completed");
            mCallback.onDFUCancelled(null);
            return;
        }

        Intent intent = new Intent(ACTION_DFU_EVENT_TYPE);
        intent.putExtra(EXTRA_DFU_EVENT_TYPE, eventType);
        // Only progress events carry a value, so callers pass -1 or 0 for the others.
        if (eventType == DFU_UX_PROGRESSING_EVENT) {
            intent.putExtra(EXTRA_DFU_PROGRESS, progress);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public static int getDeviceIconId() {
        return R.drawable.ic_settings_controllers_default;
    }

    public static String getDeviceShortName(Context context) {
        return getString(context, R.string.remote_name_short);
    }

    /**
     * The smart-TV remote name is used when the host reports the tv_screen system feature.
     */
    public static String getDeviceFullName(Context context) {
        return context.getPackageManager().hasSystemFeature(
                "com.amazon.hardware.tv_screen") ?
                getString(context, R.string.smart_tv_remote_name_full) :
                getString(context, R.string.remote_name_full);
    }

    private static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getHostTypeName(Context context) {
        String ptName = ProductNameFormat.format(context.getResources(),
                R.string.host_name, ProductNameFormat.Type.MEDIUM);
        // A null product name becomes "", so withHostName and String.format never receive null.
        if (ptName == null) {
            Log.w(TAG, "getHostTypeName: ProductNameFormat returns null.");
            ptName = "";
        }
        return ptName;
    }

    /**
     * Handle start event of DFU
     * @param remoteType  The type of remote
     */
    private void handleDFUStart(RemoteDeviceConfig.RemoteController remoteType) {
        playTTS(DFU_START_EVENT);
        // The title is filled with the remote's full name, and the body with the full name
        // followed by the host name.
        String title = String.format(getString(mContext, R.string.dfu_updating_title),
                getDeviceFullName(mContext));
        String body = String.format(getString(mContext, R.string.dfu_updating_description),
                getDeviceFullName(mContext),
                getHostTypeName(mContext));
        showNotification(title, body,
                getDeviceIconId(),
                /*ongoing*/false,
                NOTIFICATION_ID,
                /*timeInSeconds*/0);
        Log.v(TAG, "ShowNotification with timer 0 seconds.");
    }

    /**
     * Handle successful DFU
     * @param remoteType  The type of remote
     */
    private void handleDFUSuccess(RemoteDeviceConfig.RemoteController remoteType) {
        playTTS(DFU_COMPLETE_EVENT);
        String title = String.format(
                getString(mContext, R.string.remote_update_successful_title),
                getDeviceFullName(mContext));
        String body = String.format(
                getString(mContext, R.string.remote_update_successful_silent),
                getDeviceFullName(mContext));
        Log.v(TAG, "To show success toast");
        showNotification(
                title,
                body,
                getDeviceIconId(),
                /*ongoing*/false,
                NOTIFICATION_ID,
                /*timeInSeconds*/0);
        // Runs on the same handler 3000 ms later. dismissDialog(COMPLETE) then reports
        // onDFUCompleted and clears mDevice, but only if a dialog is still showing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run(){
                dismissDialog(DFU_COMPLETE_EVENT);
            }
        }, DFU_COMPLETE_NOTIFICATION_TIMER);
    }

    private void handleDFUError(RemoteDeviceConfig.RemoteController remoteType) {
        // Dismissed as an error, so the SDK gets onDFUCompleted and the session ends.
        dismissDialog(DFU_ERROR_EVENT);
    }

    private void playTTS(int ttsEventType) {
        Log.d(TAG, "playTTS event:"+ ttsEventType);
        if (ttsEventType < DFU_START_EVENT || ttsEventType > DFU_ERROR_EVENT) {
            Log.e(TAG, "TTS Event for invalid dfu event");
            return;
        }
        // Events other than START, COMPLETE and LOW_BATTERY keep the default earcon type 1.
        int earconType = 1;
        switch (ttsEventType) {
            case DFU_START_EVENT:
                earconType = 16;
                break;
            case DFU_COMPLETE_EVENT:
                earconType = 17;
                break;
            case DFU_LOW_BATTERY_EVENT:
                earconType = 18;
                break;
        }
        Intent earconIntent = new Intent(EARCON_REQUEST_ACTION);
        earconIntent.putExtra("UXEventType", earconType);
        // Only receivers holding EARCON_SERVICE_PERMISSION get this broadcast.
        mContext.sendBroadcast(earconIntent, EARCON_SERVICE_PERMISSION);
    }


    /**
     * Show the update Dialog
     * @param title    Title of the Dialog box
     * @param body     Body of the dialog box
     * @param icon     icon of the dialog box
     * @param ongoing  not used now
     * @param id       notification id (not used now)
     * @param timerInSeconds  not used now
     */
    private void showNotification(
            final String title,
            final String body,
            final int icon,
            final boolean ongoing,
            final int id,
            final int timerInSeconds) {
        // The no-argument dismiss uses the START type, so replacing a dialog never reports
        // completion.
        dismissDialog();
        showDialogImp(title, body, icon, timerInSeconds);
    }

    /**
     * Show the notification.
     * @param title
     * @param body
     * @param icon
     * @param timeInSeconds  not used now
     */
    private void showDialogImp(
            String title,
            String body,
            int icon,
            int timeInSeconds) {
        // Built on the application context. It is not cancelable, so the back key cannot close it
        // and only dismissDialog removes it.
        mUpdateDialog =
            new AlertDialog.Builder(mContext.getApplicationContext())
                .setTitle(title + "\n") // add "\n" to make padding
                .setMessage(body + "\n")
                .setIcon(icon)
                .setCancelable(false)
                .create();
        // The window type is set before show() so the window is added with that type.
        mUpdateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        mUpdateDialog.show();
        // Looked up after show() because the AlertDialog content view is installed when the dialog
        // is created and shown.
        TextView dialogMessage = mUpdateDialog.findViewById(android.R.id.message);
        dialogMessage.setGravity(Gravity.LEFT);
        dialogMessage.setTextSize(16);
    }

    /**
     * Dismiss the dialog
     */
    private void dismissDialog() {
        dismissDialog(DFU_START_EVENT);
    }

    /**
     * Dismiss the dialog
     */
    private void dismissDialog(int eventType) {
        // Does nothing if no dialog is showing. For COMPLETE and ERROR it reports onDFUCompleted
        // and clears mDevice; mManualDfu is left unchanged.
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
            Log.i(TAG, "Dismissed mUpdateDialog..type:" + eventType);
            mUpdateDialog = null;
            //notify SDK the update is completed
            if ( eventType == DFU_ERROR_EVENT ||
                    eventType == DFU_COMPLETE_EVENT) {
                mCallback.onDFUCompleted(mDevice); //send UX events to SDK code
                mDevice = null;
            }
        }
    }

    public static String withHostName(Context context, String message) {
        String hostName = getHostTypeName(context);
        // The braces are escaped because replaceAll takes a regex. Every literal "{host_name}" is
        // replaced with the product name, or with "" when none is known.
        return message.replaceAll("\\{host_name\\}", hostName);
    }
}
