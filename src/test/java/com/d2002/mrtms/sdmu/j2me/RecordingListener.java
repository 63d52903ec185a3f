/*
 * Turns each BTManager callback into a line in a queue, such as "init true", "scanCompleted 2" or
 * "message S=1;D=0;E=39", and next reads those lines in order. devices, debug and records keep
 * data the tests check afterwards. Callbacks write from BTManager's threads while tests read on
 * their own. The queue, Vector and StringBuffer are synchronized, and records and restartDemo are
 * volatile.
 */
package com.d2002.mrtms.sdmu.j2me;

import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** Records BTManager's callbacks as lines, for the tests to wait on in order. */
class RecordingListener implements BTManagerListener {
    /**
     * Unbounded, so add never blocks the callback thread.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    final Vector<RemoteDevice> devices = new Vector<RemoteDevice>();
    final StringBuffer debug = new StringBuffer();
    /**
     * Replaced whole on each onScanCompleted. The new Vector is written before its event is
     * queued, so a test that has read "scanCompleted" sees it.
     */
    volatile Vector<?> records;
    /** When set, asks it for the demo feed again from inside onConnectionChange(false). */
    volatile BTManager restartDemo;

    /** Runs BlueCove's emulator in this JVM; BTManager's worker uses the calling thread's device. */
    static void startEmulator() throws Exception {
        // Set before any Bluetooth call in this JVM, so BlueCove uses the emulator stack.
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Makes the calling thread's emulated device the default for threads that have none.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    /** Skips other events until one that starts with prefix, and returns it. */
    String next(String prefix) throws InterruptedException {
        while (true) {
            // The 20 s limit applies to each wait, not to the whole search, so a steady run of
            // non-matching events keeps it waiting.
            String event = events.poll(20, TimeUnit.SECONDS);
            if (event == null) {
                fail("no '" + prefix + "' event");
            }
            // Skipped events are dropped for good: next("scan") discards "device ..." and "service
            // ..." lines before "scanCompleted 2", and a later next("service") cannot see them.
            if (event.startsWith(prefix)) {
                return event;
            }
        }
    }

    public void onDebug(String msg) {
        debug.append(msg);
    }

    public void onInitializationCompleted(boolean isBTReady) {
        events.add("init " + isBTReady);
    }

    public void onScanCompleted(Vector records) {
        this.records = new Vector<Object>(records);
        events.add("scanCompleted " + records.size());
    }

    public void onScanError(String msg) {
        events.add("scanError " + msg);
    }

    public void onDeviceDiscovered(RemoteDevice device) {
        devices.add(device);
        events.add("device " + device.getBluetoothAddress());
    }

    public void onServiceDiscovered(ServiceRecord record) {
        events.add("service " + record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
    }

    public void onConnectionChange(boolean connected) {
        events.add("connection " + connected);
        if (!connected && restartDemo != null) {
            // Runs on the manager's thread, inside its disconnection callback.
            restartDemo.requestProcess("");
        }
    }

    public void onMessageReceived(String msg) {
        events.add("message " + msg);
    }

    public void onConnectionLost(Exception e) {
        events.add("lost " + e);
    }
}
