/*
 * Runs an Android bound service that turns device requests from a binder client into queued jobs,
 * carries them out through the RfcommDFU library, and shows firmware update progress through
 * UXManager. Most binder calls and library or UX callbacks are posted onto one HandlerThread, so
 * queue changes and replies happen in posting order there. handleRequest adds PAJob entries to a
 * synchronized list, checkAndProcessRequest walks that list to start queued work, and
 * processJobResult removes finished entries and replies through the registered IPAEventCallback. A
 * firmware update is tracked as the current DfuPAJob. startDFU sets it and arms a timeout, and a
 * deciding GET_DEVICE_INFO result, a START_DFU error, a UX cancel or the timeout clears it.
 */
package com.amazon.device.bluetoothpa;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.device.bluetoothpa.uxmanager.UXManager;
import com.amazon.device.rdmframework.DfuPAJob;
import com.amazon.device.rdmframework.IPAEventCallback;
import com.amazon.device.rdmframework.IProtocolAdapter;
import com.amazon.device.rdmframework.PAJob;
import com.amazon.device.rdmframework.RemoteDeviceConfig;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;
import com.amazon.device.rfcommdfulib.FirmwareImage;
import com.amazon.device.rfcommdfulib.RfcommDFU;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * IProtocolAdapter Implementation to process the
 * RemoteDeviceData requests or IntentData requests
 * using RFCOMM protocol LibRFCommDfuLib
 *
 * RDM Service would bind to this service and call
 * requestAction API to process the requests. The processed
 * results are sent back to registered callback to RDM service.
 */

public class BluetoothPAService extends Service {
    private static final String TAG = "RDM/BluetoothPAService";
    /**
     * Delay in milliseconds before mDFUTimeoutRunnable fires after a DFU starts: 300000 ms is 300
     * seconds, five minutes.
     */
    private static final int DFU_DIALOG_TIMEOUT = 300000;
    private static final String HANDLER_THREAD_NAME = "BluetoothPAHandler";

    /**
     * Queue of requests, matched by action and device address through compareJob. onCreate wraps
     * it with Collections.synchronizedList, which locks single calls only, so every iteration here
     * holds the list's monitor.
     */
    private List<PAJob> mJobList;
    /**
     * Handler on mHandlerThread's looper. Work posted here runs one item at a time in posting
     * order, which keeps the job logic on a single thread.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private RemoteDeviceConfig mRemoteDeviceConfig;
    private RfcommDFU mRfcommDfu;
    private UXManager mUXManager;

    /**
     * Copy of the DFU that is running, made by startDFU. While it is non-null, handleRequest
     * refuses new START_DFU requests and every action except GET_DEVICE_INFO. Read and written
     * only through the synchronized accessors below.
     */
    private DfuPAJob mCurrentDfuJob;

    /**
     * Reply channel to the RDM service, assigned and cleared on the handler thread. When it is
     * null, processJobResult logs the result and sends nothing.
     */
    private IPAEventCallback mRDMServiceCallback;
    /**
     * Capacity in bytes of the buffer in updateFirmware. A longer stream is refused there like an
     * unreadable one.
     */
    private static final int MAXIMUM_IMAGE_SIZE = 2000000;

    /**
     * Synchronized on the service instance, the same lock setDfuJob uses, so the timeout, the
     * handler and callbacks see a consistent value.
     */
    synchronized DfuPAJob getCurrentDfuJob() {
        return mCurrentDfuJob;
    }

    synchronized void setDfuJob(DfuPAJob job) {
        mCurrentDfuJob = job;
    }

    // Callback for UX related events
    private UXManager.DfuUXCallback mUXCallback = new UXManager.DfuUXCallback() {

        // Runs startDFU on the handler thread with the intent, device and job the UX passes back,
        // for example after a manual DFU prompt.
        @Override
        public void initiateDFU(final Intent intent, final RemoteDeviceData deviceInfo, final PAJob paJob) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startDFU(intent, deviceInfo, paJob);
                }
            });
        }

        @Override
        public void stopDFU(final RemoteDeviceData deviceInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (deviceInfo == null) {
                        Log.e(TAG, "Ignoring stopDFU");
                        return;
                    }

                    // Only a false result from resetConnection makes this path drop the device's
                    // START_DFU job, report onActionError and walk the queue. A true result
                    // changes nothing here.
                    if (!mRfcommDfu.resetConnection()) {
                        Log.d(TAG, "onDFUCancelled for a valid dfu request");
                        removeJobFromList("START_DFU", deviceInfo
                                .getAddress());
                        // Send Cancel to RDM Service
                        Intent intent = new Intent("START_DFU");
                        try {
                            // The finally block walks the queue whether or not the error reaches
                            // the RDM service.
                            mRDMServiceCallback.onActionError(intent,
                                    new RemoteDeviceInfo(deviceInfo));
                        } catch (RemoteException e) {

                        } finally {
                            checkAndProcessRequest();
                        }
                    }
                }
            });
        }

        @Override
        public void onDFUCompleted(final RemoteDeviceData deviceInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onDFUCompleted");
                    // Only the queued START_DFU entry is removed here. The current DFU job and its
                    // timeout are not touched.
                    removeJobFromList("START_DFU", deviceInfo
                            .getAddress());
                    checkAndProcessRequest();
                }
            });
        }

        @Override
        public void onDFUCancelled(final RemoteDeviceData deviceInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onDFUCancelled");

                    // A null device marks a cancel coming from the UX. It clears only the current
                    // DFU job and its timeout, and leaves the queue untouched.
                    if (deviceInfo == null) {
                        // This is a UX initiated callback.
                        // update the current job to null, and stop its timeout
                        mHandler.removeCallbacks(mDFUTimeoutRunnable);
                        setDfuJob(null);
                        checkAndProcessRequest();
                    } else {
                        removeJobFromList("START_DFU", deviceInfo
                                .getAddress());
                        // Send Cancel to RDM Service
                        Intent intent = new Intent("START_DFU");
                        try {
                            mRDMServiceCallback.onActionError(intent,
                                    new RemoteDeviceInfo(deviceInfo));
                        } catch (RemoteException e) {

                        } finally {
                            checkAndProcessRequest();
                        }
                    }
                }
            });
        }
    };

    // Callback used for action related events
    private RfcommDFU.ServiceCallback mCallback = new RfcommDFU.ServiceCallback() {
        @Override
        public void onRequestComplete(Intent intent, RemoteDeviceInfo paResult) {
            // Send it to processRequestResult
            processJobResult(intent, paResult);
        }

        @Override
        public void onRequestError(Intent intent, RemoteDeviceInfo paResult) {
            // Errors take the same path as results, with error set to true.
            processJobResult(intent, paResult, true);
        }

        @Override
        public void onRequestComplete(Intent intent, RemoteDeviceInfo paResult,
                byte[] info) {
            // The extra bytes are passed to handleLogging, and the result then follows the normal
            // path.
            handleLogging(info);
            processJobResult(intent, paResult);
        }

        @Override
        public void onRequestProgress(Intent intent,
                RemoteDeviceInfo remoteDeviceInfo,
                float percentageComplete) {

            // DFU_PROGRESS_EVENT carries DFU progress to the UX.
            handleDFUResult(remoteDeviceInfo.getRemoteData(),
                    UXManager.DFU_PROGRESS_EVENT, percentageComplete);
        }
    };

    /**
     * Fires DFU_DIALOG_TIMEOUT ms after startDFU. It removes only the first START_DFU job whose
     * previous version is above 0 and reports it as failed (DFU_ERROR_EVENT). With no such job it
     * reports the current DFU as failed. It always clears the current DFU job, so new DFU requests
     * are accepted again.
     */
    private Runnable mDFUTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "mDFUTimeoutRunnable");
            boolean dfuUpdate = false;
            RemoteDeviceData device = null;
            // Walks the queue under its lock. For example, with [GET_DEVICE_INFO, START_DFU with
            // previous version 0, START_DFU with previous version 12], it skips the first entry
            // because of its action, skips the second because 0 <= 0, then removes the third and
            // reports its device.
            synchronized (mJobList) {
                Iterator<PAJob> itr = mJobList.iterator();
                while (itr.hasNext()) {
                    PAJob job = itr.next();
                    if ("START_DFU".equals(job.getAction().getAction())) {
                        Log.d(TAG, "mDFUTimeoutRunnable..Removing job");
                        // handleRequest builds every START_DFU entry as a DfuPAJob, so this cast
                        // holds for the jobs this class queues.
                        DfuPAJob dj = (DfuPAJob)job;
                        if (dj.getPreviousVersion() <= 0) {
                            continue;
                        }
                        Log.d(TAG, "mDFUTimeoutRunnable..Removing job");
                        dfuUpdate = true;
                        device = job.getRemoteDevice();
                        itr.remove();
                        break;
                    }
                }
            }
            Log.d(TAG, "mDFUTimeoutRunnable..dfuUpdate:" + dfuUpdate);
            if (dfuUpdate) {
                handleDFUResult(device,
                        UXManager.DFU_ERROR_EVENT, 0);
            } else if (getCurrentDfuJob() != null) {
                handleDFUResult(getCurrentDfuJob().getRemoteDevice(), UXManager.DFU_ERROR_EVENT, 0);
            }
            // Set the dfu job to null
            setDfuJob(null);
        }
    };

    /**
     * The binder instance that clients of the service use to send services
     * requests to the service.
     */
    private final IProtocolAdapter.Stub mBinder = new IProtocolAdapter.Stub() {
        @Override
        public boolean registerEventCallback(
                final IPAEventCallback callback) throws RemoteException {
            // The return value reflects only the null check. The callback is stored later, when
            // the posted runnable runs. Because the handler keeps posting order, any request
            // posted after this call already sees the new callback.
            Log.d(TAG, "registerEventCallback..callback:" + callback);
            boolean ret = true;
            if (callback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRDMServiceCallback = callback;
                    }
                });
            } else {
                ret = false;
                Log.e(TAG, "Null callback can't be registered");
            }
            return ret;
        }

        @Override
        public boolean unRegisterEventCallback(
                final IPAEventCallback callback)
                throws RemoteException {

            Log.d(TAG, "unRegisterEventCallback");
            boolean ret = false;
            IPAEventCallback current = mRDMServiceCallback;
            // Only the same callback can unregister, compared by its binder, since each binder call
            // brings a fresh proxy.
            if (callback != null && current != null && callback.asBinder() == current.asBinder()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRDMServiceCallback = null;
                    }
                });
                ret = true;
            }
            return ret;
        }

        @Override
        public void resetConnection(String reason) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleScreenOffEvent();
                }
            });
        }

        @Override
        public boolean requestAction(final Intent intent, final RemoteDeviceData deviceInfo)
            throws RemoteException {
            // Returns true as soon as the work is posted. Every check and refusal below happens
            // later on the handler thread, so the caller never sees a rejection.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "requestAction for device");
                    if (intent == null || deviceInfo == null) {
                        Log.d(TAG, "Invalid request to BluetoothPA");
                        return;
                    }

                    String action = intent.getAction();
                    if (action == null || action.length() <= 0) {
                        Log.e(TAG, "Invalid intent action");
                        return;
                    }

                    String address = deviceInfo.getAddress();
                    if (address == null || address.length() <= 0) {
                        Log.e(TAG, "Invalid device address");
                        return;
                    }

                    Log.d(TAG, "requestAction for device:[" + deviceInfo +
                            "], action:[" + action + "], job list size:" + mJobList.size());

                    // Check for a duplicate job
                    PAJob existingJob = checkJobList(action, address);
                    // For GET_DEVICE_INFO and REMOTE_LOGGING, the older entry is dropped and the
                    // new request goes through handleRequest in its place. Any other repeated
                    // action for the same address is refused. If handleRequest then refuses the
                    // new request, neither entry stays queued.
                    if (existingJob != null) {
                        if ("GET_DEVICE_INFO".equals(action) ||
                            "REMOTE_LOGGING".equals(action)) {
                                mJobList.remove(existingJob);
                        } else {
                            Log.e(TAG, "The requested job is already in process");
                            return;
                        }
                    }
                    handleRequest(intent, deviceInfo);
                }
            });
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Synchronized wrapper, because binder and library threads also read the list, for example
        // the size logged in requestAction.
        mJobList = Collections.synchronizedList(new ArrayList<PAJob>());
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        // Handler bound to the new thread's looper. The thread must be started first so that
        // getLooper returns a looper.
        mHandler = new Handler(mHandlerThread.getLooper());

        // Setup RemoteDeviceConfig
        mRemoteDeviceConfig = new RemoteDeviceConfig(this);
        // Loads the configuration from the raw device_types resource before it is handed to
        // RfcommDFU and UXManager below.
        mRemoteDeviceConfig.init(R.raw.device_types);

        // Initialize RfcommDFU;
        mRfcommDfu = new RfcommDFU(BluetoothPAService.this, mCallback, mRemoteDeviceConfig);

        // Setup UX Manager
        mUXManager = new UXManager(BluetoothPAService.this, mRemoteDeviceConfig, mUXCallback);
    }

    @Override
    public void onDestroy() {
        mUXManager.cleanup();
        // quitSafely lets messages that are already due finish and drops delayed ones, such as a
        // pending DFU timeout.
        mHandlerThread.quitSafely();
        super.onDestroy();
    }

    private void handleLogging(byte[] info) {
        Log.d(TAG, "handleLogging");
    }

    /**
     * Clears the queue and the UX only. The current DFU job and any armed timeout stay, so the
     * timeout can still fire and clear the DFU later.
     */
    private void handleScreenOffEvent() {
        // Terminate DFU on a best effort basis
        mRfcommDfu.resetConnection();

        mJobList.clear();
        mUXManager.reset();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Removes only the first entry that matches action and address, and returns whether one was
     * found. A second matching entry stays queued.
     */
    private boolean removeJobFromList(String action, String address) {
        boolean ret = false;
        synchronized (mJobList) {
            Iterator<PAJob> itr = mJobList.iterator();
            while (itr.hasNext()) {
                PAJob job = itr.next();
                boolean foundJob = job.compareJob(action, address);
                if (foundJob) {
                    Log.d(TAG, "Removing job");
                    itr.remove();
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first entry that matches action and address, or null when none matches. The list
     * is left unchanged.
     */
    private PAJob checkJobList(String action, String address) {
        PAJob pj = null;
        synchronized (mJobList) {
            Iterator<PAJob> itr = mJobList.iterator();
            while (itr.hasNext()) {
                PAJob job = itr.next();
                boolean foundJob = job.compareJob(action, address);
                if (foundJob) {
                    pj = job;
                    break;
                }
            }
        }
        return pj;
    }

    private void processJobResult(final Intent intent,
            final RemoteDeviceInfo paResult) {
        processJobResult(intent, paResult, false);
    }

    /**
     * All work is posted, so calls from library threads and from inside checkAndProcessRequest's
     * walk change the list later on the handler thread, not during that walk.
     */
    private void processJobResult(final Intent intent,
            final RemoteDeviceInfo paResult, final boolean error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Results with no intent or no device data cannot be matched to a job and are
                // dropped, without a reply and without a queue walk.
                if (intent == null || paResult == null
                        || paResult.getRemoteData() == null) {
                    Log.e(TAG, "Ignoring processing result");
                    return;
                }

                String action = intent.getAction();
                RemoteDeviceData remoteData = paResult.getRemoteData();
                String macAddress = remoteData.getAddress();
                int version = paResult.getFirmwareVersion();
                boolean dfuUpdate = false;

                Log.d(TAG, "Current version:" + version);

                if (!error) {
                    // A GET_DEVICE_INFO result while a DFU is current decides the DFU outcome. An
                    // unchanged firmware version is reported as failure (DFU_ERROR_EVENT) and any
                    // other version as success (DFU_COMPLETE_EVENT). For example, previous 12 and
                    // now 13 counts as success.
                    if ("GET_DEVICE_INFO".equals(action)) {
                        // Compare firmware versions to determine the
                        // DFU result
                        DfuPAJob job = getCurrentDfuJob();
                        // A null job means no DFU is current, and the result is only passed on as
                        // a normal response.
                        if (job != null) {
                            int prevVersion = job.getPreviousVersion();
                            if (prevVersion == version) {
                                Log.d(TAG, "DFU Failed");
                                handleDFUResult(remoteData,
                                        UXManager.DFU_ERROR_EVENT, 0);

                            } else {
                                Log.d(TAG, "DFU Successful");
                                handleDFUResult(remoteData,
                                        UXManager.DFU_COMPLETE_EVENT, 0);
                            }
                            // The outcome is now known, so the pending timeout is cancelled before
                            // it can report a second result.
                            mHandler.removeCallbacks(mDFUTimeoutRunnable);
                            // Marks the response with dfu_updated true and skips the queue walk in
                            // finally.
                            dfuUpdate = true;
                            setDfuJob(null);
                        }
                    } else if ("START_DFU".equals(action)) {
                        // Update the earlier entry with previous
                        // firmware version
                        Log.d(TAG, "Updating DFU job with previous version");
                        // Stores the firmware version the START_DFU result reports in the current
                        // DFU copy, for the later GET_DEVICE_INFO comparison. If START_DFU reports
                        // 12 and a later GET_DEVICE_INFO also reports 12, the DFU counts as
                        // failed.
                        DfuPAJob job = getCurrentDfuJob();
                        if (job != null) {
                            job.setPreviousVersion(paResult
                                    .getFirmwareVersion());
                        }
                    }
                }

                // Remove the entry from the job
                Log.d(TAG, "Cleaning up locally for job action:["
                        + action + "]");
                // Runs for successes and errors alike. If the job was already removed, for example
                // by checkAndProcessRequest on FAILURE, nothing matches and nothing changes.
                removeJobFromList(action, macAddress);

                // A failed START_DFU ends the DFU: the timeout is cancelled, the UX shows the
                // error and the current job is cleared, so handleRequest accepts DFU requests
                // again.
                if ("START_DFU".equals(action) && error) {
                    Log.d(TAG, "DFU Failed");
                    // Mark the UX if this is DFU
                    mHandler.removeCallbacks(mDFUTimeoutRunnable);
                    handleDFUResult(remoteData, UXManager.DFU_ERROR_EVENT, 0);
                    setDfuJob(null);
                }
                try {
                    if (mRDMServiceCallback != null) {
                        // Non-DFU results, errors included, go out through onActionResponse with
                        // the dfu_updated extra. START_DFU sends only errors, through
                        // onActionError, and a successful START_DFU sends nothing.
                        if (!"START_DFU".equals(action)) {
                            Log.d(TAG, "sending onActionResponse action:["
                                    + action + ",device:[" + paResult
                                    + "]");
                            intent.putExtra("dfu_updated",
                                    dfuUpdate);
                            mRDMServiceCallback.onActionResponse(intent,
                                    paResult);
                            Log.d(TAG, "sending onActionResponse2 action:["
                                    + action + ",device:[" + paResult
                                    + "]");
                        } else if (error) {
                            mRDMServiceCallback.onActionError(intent,
                                    paResult);
                        }
                    } else {
                        Log.e(TAG, "Callback is null");
                    }
                } catch (RemoteException e) {
                    Log.e(TAG,
                            "Error in sending information to RDM Service");
                } finally {
                    Log.d(TAG,
                            "calling checkAndProcessRequest after processing a job request if the completed job was not a DFU_START");
                    // The queue is not walked after a START_DFU result or after a GET_DEVICE_INFO
                    // that decided a DFU. Later callbacks, such as the UX completion or cancel,
                    // restart the walk.
                    if (!"START_DFU".equals(action) && !dfuUpdate) {
                        checkAndProcessRequest();
                    }
                }
            }
        });
    }

    /**
     * Walks every queued entry each time, not only the head. A non-DFU entry is sent to
     * processRequest again on each walk for as long as it stays queued.
     */
    private void checkAndProcessRequest() {
        Log.d(TAG, "checkAndProcessRequest");

        // The size is read outside the lock. The walk below then holds the monitor for its whole
        // iteration.
        if (mJobList.size() >= 1) {
            synchronized (mJobList) {
                Log.d(TAG, "Starting pending job..count:" + mJobList.size());
                Iterator<PAJob> itr = mJobList.iterator();
                while (itr.hasNext()) {
                    PAJob job = itr.next();
                    RemoteDeviceData device = job.getRemoteDevice();
                    Intent intent = job.getAction();
                    if ("START_DFU".equals(intent.getAction())) {
                        boolean manualDFU = intent.getBooleanExtra("manual_dfu",
                                false);
                        // If this is manual DFU, then we would need to
                        // present a list of choices to select a DFU image
                        // from. So no need to initiate a DFU unless a user
                        // chooses a image.
                        DfuPAJob dfuJob = (DfuPAJob)job;
                        // Only a DFU entry whose previous version is still 0 or below is started
                        // or offered to the user. Entries queued by handleRequest start at 0.
                        if (dfuJob.getPreviousVersion() <= 0) {
                            if (manualDFU) {
                                mUXManager.handleUXEvent(intent, device, job,
                                        UXManager.DFU_MANUAL_INIT_EVENT, 0);
                            } else {
                                startDFU(intent, device, job);
                            }
                        }
                    } else {
                        Log.d(TAG, "Call processRequest for action:" + intent.getAction());
                        // On FAILURE the job leaves the queue at once, so a later walk cannot send
                        // it again, and is failed through processJobResult.
                        int status = mRfcommDfu.processRequest(job.getAction(), device);
                        if (status == RfcommDFU.FAILURE) {
                            Log.e(TAG, "DFU request failed for action:" + intent.getAction());
                            itr.remove();
                            // Removal here already happened through the iterator, so the posted
                            // processJobResult finds no entry to remove and only reports the
                            // error.
                            processJobResult(intent, new RemoteDeviceInfo(device), true);
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "No more pending job in the queue");
        }
    }

    /**
     * Decides whether a request becomes a job. It runs only on the handler thread, after
     * requestAction has checked the intent, the address and duplicates.
     */
    private void handleRequest(Intent intent, RemoteDeviceData deviceInfo) {
        Log.d(TAG, "handleRequest for device:[" + deviceInfo + "], action:["
                + intent.getAction() + "]");
        PAJob job;
        // The hide_dfu_ux extra travels with the DfuPAJob and later decides, in startDFU, whether
        // the start event is shown.
        boolean uxHidden = intent.getBooleanExtra("hide_dfu_ux", false);
        if ("START_DFU".equals(intent.getAction())) {
            // Only one DFU may be current. A second START_DFU is dropped without a reply.
            if (getCurrentDfuJob() != null) {
                Log.d(TAG, "Ignore any new DFU request");
                return;
            }
            // Loads the whole image only to check that it can be read. startDFU reads the URI
            // again before sending it.
            FirmwareImage image = updateFirmware(intent.getClipData().getItemAt(0)
                    .getUri());

            if (image == null) {
                Log.e(TAG, "Firmware image not present");
                // The job was never queued, so this error path only reports onActionError and
                // updates the UX. The current DFU job is already null, so clearing it changes
                // nothing.
                processJobResult(intent, new RemoteDeviceInfo(deviceInfo), true);
                return;
            }

            Log.d(TAG, "Create DFU job");
            // Previous version starts at 0, which checkAndProcessRequest reads as a DFU that has
            // not started yet.
            job = new DfuPAJob(intent, deviceInfo, 0, uxHidden);

        } else {
            // GET_DEVICE_INFO is the one action allowed during a DFU, because its result decides
            // the DFU outcome. With check_dfu set, it is kept only while a DFU is current.
            if ("GET_DEVICE_INFO".equals(intent.getAction())) {
                // Check whether this is check for dfu for this remote
                // device as part of connection event
                boolean checkDfu = intent.getBooleanExtra("check_dfu", false);
                if (checkDfu) {
                    Log.d(TAG, "Check for pending DFU job for this remote device");
                    DfuPAJob pendingDfu = getCurrentDfuJob();
                    if (pendingDfu == null) {
                        Log.d(TAG, "No DFU is being processed. Remote info request is dropped");
                        // Do not add this job in a queue, so no action taken
                        return;
                    }
                }
            } else if (getCurrentDfuJob() != null) {
                Log.e(TAG, "Ignore all requests if there is an ongoing DFU request");
                return;
            }

            Log.d(TAG, "Create non-DFU job");
            job = new PAJob(intent, deviceInfo);
        }

        // Add to the JobList and process the request either immediately
        // or later based on the conditions
        mJobList.add(job);
        // Starts the job only when it is the only entry. For example, with one GET_DEVICE_INFO
        // already in flight, a new REMOTE_LOGGING makes the size 2 and waits for
        // checkAndProcessRequest after the first job finishes.
        if (mJobList.size() == 1) {
            Log.d(TAG, "Handling job as this is the only job in the queue");
            if ("START_DFU".equals(intent.getAction())) {
                boolean manualDFU = intent.getBooleanExtra("manual_dfu", false);
                // A manual DFU does not start here. DFU_MANUAL_INIT_EVENT asks the user to pick an
                // image first.
                if (manualDFU) {
                    mUXManager.handleUXEvent(intent, deviceInfo, job,
                            UXManager.DFU_MANUAL_INIT_EVENT, 0);
                } else {
                    startDFU(intent, deviceInfo, job);
                }
            } else {
                // On FAILURE, the queued entry is removed later, when the posted processJobResult
                // runs.
                int status = mRfcommDfu.processRequest(intent, deviceInfo);
                if (status == RfcommDFU.FAILURE) {
                    Log.e(TAG, "DFU request failed for action:" + intent.getAction());
                    processJobResult(intent, new RemoteDeviceInfo(deviceInfo), true);
                }
            }
        } else {
            Log.d(TAG, "Pushing the job queue for device:[" + deviceInfo +
                "], action:[" + intent.getAction() + "]");
        }
    }

    /**
     * Sends the image to RfcommDFU and, on SUCCESS, shows the start event, arms the timeout and
     * records the current DFU. It runs from handleRequest, from the queue walk and from the UX
     * after a manual choice.
     */
    private void startDFU(Intent intent, RemoteDeviceData deviceInfo, PAJob job) {
        Log.d(TAG, "startDFU..intent:" + intent);
        FirmwareImage image = updateFirmware(intent.getClipData().getItemAt(0)
                .getUri());

        boolean uxHidden = intent.getBooleanExtra("hide_dfu_ux", false);
        boolean manualDFU = intent.getBooleanExtra("manual_dfu", false);

        // SUCCESS means the DFU started and FAILURE means it failed. Any other status leaves no
        // timeout and no current DFU job.
        int status = mRfcommDfu.processRequest(intent, deviceInfo, image);
        if (status == RfcommDFU.FAILURE) {
            Log.e(TAG, "DFU request failed for action:" + intent.getAction());
            processJobResult(intent, new RemoteDeviceInfo(deviceInfo), true);
        } else if (status == RfcommDFU.SUCCESS) {
            // Send DFU Start Notification to the user
            // Setup a timer for DFU in case the something the
            // device could not return sufficient info to mark
            // the completion of DFU
            if (!uxHidden || manualDFU) {
                // The start event is shown unless the UX is hidden. A manual DFU always shows it,
                // even with hide_dfu_ux set.
                mUXManager.handleUXEvent(deviceInfo, UXManager.DFU_START_EVENT);
            }
            Log.d(TAG, "Starting DFU_DIALOG_TIMEOUT..handleRequest");
            // If no deciding result arrives within DFU_DIALOG_TIMEOUT, the timeout runnable
            // reports the DFU as failed and clears it.
            mHandler.postDelayed(mDFUTimeoutRunnable, DFU_DIALOG_TIMEOUT);
            DfuPAJob dfuJob = (DfuPAJob)job;
            // Stores a new DfuPAJob built from the queued entry's fields. Later setPreviousVersion
            // calls change only this copy, and the queued entry keeps its own values.
            setDfuJob(new DfuPAJob(dfuJob.getAction(), dfuJob
                    .getRemoteDevice(), dfuJob
                    .getPreviousVersion(), dfuJob.isUXHidden()));
        }
    }

    /**
     * Forwards only the error, complete and progress events to UXManager. Any other event value is
     * only logged, and the percentage matters only for progress.
     */
    private void handleDFUResult(RemoteDeviceData remoteDevice, int dfuEvent,
            float percentage) {
        Log.d(TAG, "handleDFUResult..dfuEvent:" + dfuEvent);
        // Move the events to UX Manager
        if (dfuEvent == UXManager.DFU_ERROR_EVENT) {
            mUXManager.handleUXEvent(remoteDevice, UXManager.DFU_ERROR_EVENT, 0.0F);
        } else if (dfuEvent == UXManager.DFU_COMPLETE_EVENT) {
            mUXManager.handleUXEvent(remoteDevice, UXManager.DFU_COMPLETE_EVENT);
        } else if (dfuEvent == UXManager.DFU_PROGRESS_EVENT) {
            mUXManager.handleUXEvent(remoteDevice, dfuEvent, percentage);
        }
    }

    /**
     * Returns null when the URI is null, when reading throws IOException, or when the stream is
     * longer than MAXIMUM_IMAGE_SIZE. For example, a 2,000,001-byte stream overflows on its last
     * put and yields null.
     */
    private FirmwareImage updateFirmware(Uri uri) {
        FirmwareImage fi = null;

        Log.d(TAG, "updateFirmware..uri:[" + uri + "]");
        if (uri != null) {
            Log.d(TAG, "Open Input Stream buffer");
            // Allocate a buffer for now to load the complete image
            ByteBuffer byteBuffer = ByteBuffer.allocate(MAXIMUM_IMAGE_SIZE);
            // 1. Open input stream.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                Log.d(TAG, "Open Input Stream buffer completed");
                // 2. Read data.
                byte[] temp = new byte[1024];
                int read;
                Log.d(TAG, "Read buffer started");
                // While there is data...
                while (((read = in.read(temp)) != -1)) {
                    // Process data.
                    byteBuffer.put(temp, 0, read);
                }
                Log.d(TAG, "Read buffer completed..byteBufferSize:" +
                        byteBuffer.position());
                // The backing array keeps its full capacity, and position holds the real byte
                // count. For a 150000-byte image, the array is 2000000 long and the size passed is
                // 150000.
                fi = new FirmwareImage(byteBuffer.array(), byteBuffer.position());
            } catch (IOException | BufferOverflowException e) {
                // Handle exception.
                Log.e(TAG, "getFirmware returning false IOException:" + e);
            }
        } else {
            // Reached when the clip item carried no URI, and the method returns null.
            Log.e(TAG, "Fimrware not available");
        }
        return fi;
    }
}
