/*
 * Each test starts StubVehicles as needed, calls requestScan or cancelScan, and checks the event
 * lines, records, devices and debug text RecordingListener gathers. A vehicle with no messages
 * gives a scan error. Two vehicles with messages give exactly two records. A cancel during inquiry
 * gives the cancel error. Friendly names come through getDeviceName.
 */
package com.d2002.mrtms.sdmu.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import org.junit.Test;

/** Start, scan, cancelled scan and device names on BlueCove's emulator, with a search limit of 1. */
public class ScanTest extends BTManagerTestCase {
    @Test
    public void startReadsServiceSearchLimit() {
        // debug is every onDebug message joined together, so only a substring can be checked.
        assertTrue(listener.debug.toString().contains("SSM> Max service search request: 1"));
    }

    @Test
    public void scanQueuesServiceSearchesAndReportsSerialPortRecords() throws Exception {
        StubVehicle.start();
        assertTrue(manager.requestScan());
        // A second request while a scan runs is refused.
        assertFalse(manager.requestScan());
        // A vehicle given no messages offers no service, so the scan ends in a scanError. The
        // prefix "scan" matches both "scanCompleted" and "scanError" lines.
        assertEquals("scanError Aucun service disponible", listener.next("scan"));
        Thread.sleep(300);

        StubVehicle first = StubVehicle.start("A=1");
        StubVehicle second = StubVehicle.start("B=2");
        // Drops lines left from the first scan before this one starts.
        listener.events.clear();
        assertTrue(manager.requestScan());
        // Sets, because the two services can arrive in either order.
        Set<String> services = new HashSet<String>();
        services.add(listener.next("service"));
        services.add(listener.next("service"));
        assertEquals("scanCompleted 2", listener.next("scan"));
        Set<String> addresses = new HashSet<String>();
        for (Object record : listener.records) {
            ServiceRecord service = (ServiceRecord) record;
            assertTrue(services.contains("service " + service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)));
            addresses.add(service.getHostDevice().getBluetoothAddress());
        }
        Set<String> expected = new HashSet<String>();
        expected.add(first.getAddress());
        expected.add(second.getAddress());
        // The message-less vehicle from the first scan is still discoverable, so exactly two
        // addresses shows records come only from devices offering the service.
        assertEquals(expected, addresses);
    }

    @Test
    public void cancelScanDuringInquiry() throws Exception {
        assertTrue(manager.requestScan());
        // Gives the inquiry time to begin before it is cancelled.
        Thread.sleep(300);
        manager.cancelScan();
        assertEquals("scanError Détection annulé par l'utilisateur", listener.next("scan"));
    }

    @Test
    public void getDeviceNameGivesFriendlyName() throws Exception {
        StubVehicle device = StubVehicle.start();
        assertTrue(manager.requestScan());
        listener.next("scan");
        for (RemoteDevice found : listener.devices) {
            if (found.getBluetoothAddress().equals(device.getAddress())) {
                // The emulator's friendly name for a device is "EmuDevice" followed by its
                // address.
                assertEquals("EmuDevice" + device.getAddress(), BTManager.getDeviceName(found));
                return;
            }
        }
        throw new AssertionError("device not discovered");
    }
}
