/*
 * Base for the emulator tests. The emulator is started once per test class. Each test gets a new
 * RecordingListener and BTManager, and its body runs only after "init true" arrives. The 300 ms
 * pauses after init and before destroy give BTManager's worker time between requests.
 */
package com.d2002.mrtms.sdmu.j2me;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** Runs the emulator for a test class, and a started BTManager for each test. */
public abstract class BTManagerTestCase {
    protected RecordingListener listener;
    protected BTManager manager;

    @BeforeClass
    public static void emulator() throws Exception {
        RecordingListener.startEmulator();
    }

    @Before
    public void start() throws Exception {
        listener = new RecordingListener();
        manager = new BTManager(listener);
        assertEquals("init true", listener.next("init"));
        Thread.sleep(300);
    }

    @After
    public void destroy() throws Exception {
        Thread.sleep(300);
        manager.destroy();
    }
}
