/*
 * Tracks one Bluetooth service search from queueing to its end. send asks the BTManager behind the
 * manager for its DiscoveryAgent, then starts the search with the ServiceSearchManager as
 * DiscoveryListener and keeps the transaction ID the stack returns. The manager can use isPending
 * and isInProgress to choose what to start, and getTransactionID and getDevice to match callbacks.
 * It ends a request with markAsCompleted or parseResponseCode, and parseResponseCode also logs the
 * outcome through BTManager.println.
 */
package com.d2002.mrtms.sdmu.j2me;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * One service search queued by ServiceSearchManager: pending until send starts it, then in
 * progress until it is marked completed or its response code is parsed.
 */
class ServiceSearchRequest {
    /**
     * No query exists for COMPLETED, so a completed request is one that is neither pending nor in
     * progress.
     */
    private static final int PENDING = 0;
    private static final int IN_PROGRESS = 1;
    private static final int COMPLETED = 2;

    private ServiceSearchManager manager;
    private int[] attribIDs;
    private UUID[] uuids;
    private RemoteDevice device;
    private ServiceRecord[] records;
    /**
     * Stays -1 until searchServices returns an ID, so a search the stack refuses keeps it.
     */
    private int transactionID = -1;
    private int status = PENDING;

    ServiceSearchRequest(ServiceSearchManager manager, int[] attribIDs, UUID[] uuids, RemoteDevice device) {
        this.manager = manager;
        this.attribIDs = attribIDs;
        this.uuids = uuids;
        this.device = device;
    }

    boolean isPending() {
        return this.status == PENDING;
    }

    boolean isInProgress() {
        return this.status == IN_PROGRESS;
    }

    void markAsCompleted() {
        this.status = COMPLETED;
    }

    int getTransactionID() {
        return this.transactionID;
    }

    RemoteDevice getDevice() {
        return this.device;
    }

    void setRecords(ServiceRecord[] records) {
        this.records = records;
    }

    /**
     * Completes the request and reports the DiscoveryListener response code in words.
     */
    void parseResponseCode(int respCode) {
        // Completion does not depend on the code: any response code, including an unknown one,
        // ends the request.
        this.status = COMPLETED;
        String result;
        switch (respCode) {
            case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                result = "completed";
                break;
            case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                result = "terminated";
                break;
            case DiscoveryListener.SERVICE_SEARCH_ERROR:
                result = "error";
                break;
            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                result = "no records";
                break;
            case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
                result = "device not reachable";
                break;
            default:
                // A code outside the five DiscoveryListener constants is still reported, with its
                // number: a code of 9 logs "unknown response code 9".
                result = "unknown response code " + respCode;
        }
        // For example "SSR> Service search 3 on <address>: no records".
        this.manager.getBTManager().println("SSR> Service search " + this.transactionID + " on "
            + this.device.getBluetoothAddress() + ": " + result);
    }

    /**
     * Starts the search with the manager as its listener; a search the stack refuses leaves the
     * request completed.
     */
    void send() {
        try {
            // The returned ID is the one the stack passes back in its callbacks to the manager,
            // which can match it against getTransactionID.
            this.transactionID = this.manager.getBTManager().getDiscoveryAgent().searchServices(
                this.attribIDs, this.uuids, this.device, this.manager);
            // Reached only when searchServices returns without throwing, so a refused search never
            // counts as in progress.
            this.status = IN_PROGRESS;
        } catch (BluetoothStateException e) {
            this.manager.getBTManager().println("SSR> Service search refused: " + e);
            // Completed rather than left pending, so isPending no longer selects it.
            this.status = COMPLETED;
        }
    }
}
