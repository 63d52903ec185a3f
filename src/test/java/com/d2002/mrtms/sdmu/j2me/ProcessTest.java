/*
 * Each test calls requestProcess and then reads RecordingListener's event lines in order. The
 * first test finds one vehicle by scanning and receives its messages in sequence. It then cancels,
 * reconnects while the vehicle hangs up, tries an unknown address, and finally destroys the
 * manager while receiving. The other two tests use the demo feed: one asks for it again from
 * inside the disconnection callback, and one destroys the manager mid-feed.
 */
package com.d2002.mrtms.sdmu.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.ServiceRecord;

import org.junit.Test;

/** Receiving, the demo feed and destroy on BlueCove's emulator with a stand-in vehicle. */
public class ProcessTest extends BTManagerTestCase {
    @Test
    public void receivesVehicleMessagesUntilCancelledHungUpOrDestroyed() throws Exception {
        // Two messages a round, so three rounds expect this pair six times in order.
        StubVehicle vehicle = StubVehicle.start("S=1;D=0;E=39", "S=2;D=0;E=39");
        assertTrue(manager.requestScan());
        assertEquals("scanCompleted 1", listener.next("scan"));
        String url = ((ServiceRecord) listener.records.elementAt(0))
            .getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        // The URL holds the vehicle's address, which shows the record came from this vehicle.
        assertTrue(url.contains(vehicle.getAddress()));
        Thread.sleep(300);

        assertTrue(manager.requestProcess(url));
        assertEquals("connection true", listener.next("connection"));
        for (int round = 0; round < 3; round++) {
            assertEquals("message S=1;D=0;E=39", listener.next("message"));
            assertEquals("message S=2;D=0;E=39", listener.next("message"));
        }
        manager.cancelProcess();
        assertEquals("connection false", listener.next("connection"));
        Thread.sleep(300);

        assertTrue(manager.requestProcess(url));
        assertEquals("connection true", listener.next("connection"));
        listener.next("message");
        vehicle.hangUp();
        // hangUp makes the vehicle close its stream, and the manager reports the EOFException it
        // then reads through onConnectionLost.
        assertEquals("lost java.io.EOFException: End of stream", listener.next("lost"));
        Thread.sleep(300);

        // The request is accepted (true) for an address no StubVehicle was started with; the
        // failure arrives later as a scanError line starting "Connection failed:".
        assertTrue(manager.requestProcess("btspp://000000000001:1"));
        assertTrue(listener.next("scanError").startsWith("scanError Connection failed:"));
        Thread.sleep(300);

        assertTrue(manager.requestProcess(url));
        listener.next("message");
        assertDestroyReturns();
    }

    @Test
    public void demoFeedCountsUpAndTakesARequestMadeAsItEnds() throws Exception {
        assertTrue(manager.requestProcess(""));
        assertEquals("connection true", listener.next("connection"));
        assertEquals("message S=1;D=0;E=39", listener.next("message"));
        assertEquals("message S=2;D=0;E=39", listener.next("message"));
        // Set once the feed is running, so the listener's onConnectionChange(false) calls
        // requestProcess("") from the manager's callback thread. The second "connection true"
        // shows that request was taken.
        listener.restartDemo = manager;
        manager.cancelProcess();
        assertEquals("connection false", listener.next("connection"));
        assertEquals("connection true", listener.next("connection"));
    }

    @Test
    public void destroyDuringDemoFeedReturns() throws Exception {
        assertTrue(manager.requestProcess(""));
        listener.next("message");
        assertDestroyReturns();
    }

    /**
     * destroy runs on another thread so a hang fails the test after 5 s instead of blocking it;
     * isAlive false after the timed join means destroy returned.
     */
    private void assertDestroyReturns() throws InterruptedException {
        Thread destroyer = new Thread(new Runnable() {
            public void run() {
                manager.destroy();
            }
        });
        destroyer.start();
        destroyer.join(5000);
        assertFalse(destroyer.isAlive());
    }
}
