/*
 * Drives BTManager step by step from main. main starts one StubVehicle per argument, then waits
 * through a Semaphore. Each callback that ends a step releases a permit: init completed, scan
 * completed or failed, or a disconnection. nextStep takes that permit. onScanCompleted stores the
 * records that main then lists and connects to, and the other callbacks only print.
 */
package com.d2002.mrtms.sdmu.j2me;

import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * A caller of BTManager on BlueCove's emulator. Each argument starts one stand-in vehicle whose
 * messages are the argument's parts separated by '|'. It scans, connects to the first record,
 * shows the messages for a few seconds, then the demo feed, and shuts down.
 */
public class Example implements BTManagerListener {
    /**
     * Starts with no permits, so nextStep blocks until a callback releases one. A release that
     * comes before nextStep is called is kept, not lost.
     */
    private final Semaphore steps = new Semaphore(0);
    /**
     * Written on BTManager's thread in onScanCompleted and read by main after nextStep; the
     * semaphore's release and acquire order the write before the read.
     */
    private Vector<?> records = new Vector<Object>();

    public static void main(String[] args) throws Exception {
        RecordingListener.startEmulator();
        for (String arg : args) {
            // The argument "S=1;D=0;E=39|S=2;D=0;E=39" gives a vehicle with two messages; split
            // takes a regex, so the pipe is escaped.
            StubVehicle vehicle = StubVehicle.start(arg.split("\\|"));
            System.out.println("Vehicle " + vehicle.getAddress() + " sends " + arg);
        }
        Example example = new Example();
        BTManager manager = new BTManager(example);
        // isBTReady is not checked, so main goes on to the scan even when it is false.
        example.nextStep();
        manager.requestScan();
        // After onScanError, records keeps its empty initial value and the connect step is
        // skipped.
        example.nextStep();
        for (Object record : example.records) {
            ServiceRecord service = (ServiceRecord) record;
            System.out.println("Found " + BTManager.getDeviceName(service.getHostDevice()) + " at "
                + service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
        }
        if (!example.records.isEmpty()) {
            ServiceRecord first = (ServiceRecord) example.records.elementAt(0);
            manager.requestProcess(first.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
            Thread.sleep(3000);
            manager.cancelProcess();
            // Waits for the onConnectionChange(false) that follows the cancel.
            example.nextStep();
        }
        // An empty URL asks for the demo feed, as ProcessTest also does.
        manager.requestProcess("");
        Thread.sleep(3500);
        manager.cancelProcess();
        example.nextStep();
        manager.destroy();
        System.exit(0);
    }

    /** Waits for the callback that ends a step, then a moment until BTManager takes requests. */
    private void nextStep() throws InterruptedException {
        steps.acquire();
        Thread.sleep(300);
    }

    public void onDebug(String msg) {
    }

    public void onInitializationCompleted(boolean isBTReady) {
        System.out.println("onInitializationCompleted(" + isBTReady + ")");
        steps.release();
    }

    public void onScanCompleted(Vector records) {
        System.out.println("onScanCompleted(" + records.size() + " records)");
        // The listener's Vector is copied, so main iterates its own snapshot.
        this.records = new Vector<Object>(records);
        steps.release();
    }

    public void onScanError(String msg) {
        System.out.println("onScanError(" + msg + ")");
        steps.release();
    }

    public void onDeviceDiscovered(RemoteDevice device) {
        System.out.println("onDeviceDiscovered(" + device.getBluetoothAddress() + ")");
    }

    public void onServiceDiscovered(ServiceRecord record) {
        System.out.println("onServiceDiscovered(" + record.getHostDevice().getBluetoothAddress() + ")");
    }

    public void onConnectionChange(boolean connected) {
        System.out.println("onConnectionChange(" + connected + ")");
        // Only a disconnection ends a step; connecting only prints.
        if (!connected) {
            steps.release();
        }
    }

    public void onMessageReceived(String msg) {
        System.out.println("onMessageReceived(" + msg + ")");
    }

    public void onConnectionLost(Exception e) {
        System.out.println("onConnectionLost(" + e + ")");
    }
}
