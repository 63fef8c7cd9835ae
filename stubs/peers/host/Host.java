/*
 * Stand-in for the device's system side, which runs no app here. In Robolectric it does the
 * host's part: it creates BluetoothPAService and the RdmService stand-in and makes them reachable
 * for bindService, pairs remotes, and runs the main looper while a caller waits for an answer.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.amazon.device.bluetoothpa.BluetoothPAService;
import com.amazon.device.rdmapplication.services.RdmService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class Host {
    private static final long TIMEOUT_MS = 20000;
    private static final List<ServiceController<? extends Service>> sServices =
            new ArrayList<ServiceController<? extends Service>>();

    private Host() {
    }

    /**
     * Creates BluetoothPAService, makes it reachable for binding, and returns its binder.
     */
    public static IBinder startAdapter() {
        return start(BluetoothPAService.class, new Intent().setClassName(
                "com.amazon.device.bluetoothpa", "com.amazon.device.bluetoothpa.BluetoothPAService"));
    }

    /**
     * Creates the RdmService stand-in, which binds the adapter started before it, and makes it
     * reachable for binding.
     */
    public static IBinder startRdmService() {
        IBinder binder = start(RdmService.class, new Intent().setClassName(
                "com.amazon.device.rdmapplication", "com.amazon.device.rdmapplication.services.RdmService"));
        idle();
        return binder;
    }

    private static IBinder start(Class<? extends Service> service, Intent intent) {
        ServiceController<? extends Service> controller = Robolectric.buildService(service, intent).create();
        sServices.add(controller);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        return binder;
    }

    /**
     * Destroys the services started so far, the last first, once every looper has run what it
     * holds.
     */
    public static void stop() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        for (int i = sServices.size() - 1; i >= 0; i--) {
            sServices.get(i).destroy();
        }
        sServices.clear();
    }

    /**
     * Pairs the remotes at the addresses with this host, and only those.
     */
    public static void pair(String... addresses) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        for (String address : addresses) {
            devices.add(adapter.getRemoteDevice(address));
        }
        shadowOf(adapter).setBondedDevices(devices);
    }

    /**
     * Runs what the main looper holds.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until an answer arrives, and returns it; null after the timeout.
     */
    public static <T> T next(BlockingQueue<T> answers, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        T answer;
        do {
            idle();
            answer = answers.poll(10, TimeUnit.MILLISECONDS);
        } while (answer == null && System.currentTimeMillis() < end);
        return answer;
    }

    public static <T> T next(BlockingQueue<T> answers) throws InterruptedException {
        return next(answers, TIMEOUT_MS);
    }

    /**
     * Runs the main looper until the condition holds; false after the timeout.
     */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle();
            Thread.sleep(10);
        }
        return true;
    }
}
