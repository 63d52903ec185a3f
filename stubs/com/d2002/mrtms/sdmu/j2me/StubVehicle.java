package com.d2002.mrtms.sdmu.j2me;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Stand-in vehicle for the tests and the example, an emulated device on BlueCove's emulator. It
 * is discoverable and, given messages, offers a Serial Port (0x1101) service: on each connection
 * it writes all of its messages, each followed by CR LF, in one write a round, round after round
 * until the connection closes or it hangs up. Given no messages it offers no service.
 */
public class StubVehicle implements Runnable {
    private final String[] messages;
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile String address;
    private volatile boolean hangingUp;

    private StubVehicle(String[] messages) {
        this.messages = messages;
    }

    /** Starts a vehicle on a new emulated device and returns once it can be found. */
    public static StubVehicle start(String... messages) throws Exception {
        StubVehicle vehicle = new StubVehicle(messages);
        EmulatorTestsHelper.runNewEmulatorStack(vehicle);
        vehicle.ready.await();
        return vehicle;
    }

    public String getAddress() {
        return address;
    }

    /** Ends the current connection: the output stream closes, then the connection. */
    public void hangUp() {
        hangingUp = true;
    }

    public void run() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            address = local.getBluetoothAddress();
            if (messages.length == 0) {
                ready.countDown();
                return;
            }
            StringBuilder round = new StringBuilder();
            for (String message : messages) {
                round.append(message).append("\r\n");
            }
            byte[] bytes = round.toString().getBytes("US-ASCII");
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=Vehicle");
            ready.countDown();
            while (true) {
                StreamConnection connection = notifier.acceptAndOpen();
                OutputStream out = connection.openOutputStream();
                try {
                    while (!hangingUp) {
                        out.write(bytes);
                        out.flush();
                        Thread.sleep(250);
                    }
                    hangingUp = false;
                    out.close();
                } catch (IOException e) {
                    // BTManager closed the connection.
                }
                connection.close();
            }
        } catch (InterruptedIOException e) {
            // The emulator shut down while the vehicle waited for a connection.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
