/*
 * Queues one service search per remote device and starts them no more than maxRequest at a time,
 * with the limit read from the local stack's bluetooth.sd.trans.max property. BTManager adds the
 * requests and calls send to start the first one. As each search completes, serviceSearchCompleted
 * removes it and calls send again, so the queue drains by one start per completion. Found records
 * are appended to the shared records vector and reported to the listener. When nothing is left
 * pending or in progress, the BTManager monitor is notified, waking its waiting scan.
 */
package com.d2002.mrtms.sdmu.j2me;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

//
//	This class manages Service Search requests in an attempt to alleviate
//	the issue where a device limits the number of requests it will
//	simultaneously process.
//

class ServiceSearchManager implements DiscoveryListener {
	private transient Vector ssrList = new Vector();
	private transient boolean cancelling = false;
	private transient BTManager btManager = null;
	/**
	 * Stays 1 when the property is absent or is not a number.
	 */
	private transient int maxRequest = 1;
        private Vector records = new Vector();

	public ServiceSearchManager(BTManager btManager) {
            this.btManager = btManager;
            try {
                this.maxRequest =
                    Integer.valueOf(
                        LocalDevice.getProperty("bluetooth.sd.trans.max")
                        ).intValue();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            getBTManager().println("SSM> Max service search request: "+this.maxRequest);
	}

	BTManager getBTManager() {
            return this.btManager;
        }

	Vector getRecords() {
            return this.records;
        }

        ServiceSearchRequest getServiceSearchRequest(int index) {
	    return (ServiceSearchRequest) this.ssrList.elementAt(index);
	}

	synchronized ServiceSearchRequest addRequest(int[] attribIDs, UUID[] uuids, RemoteDevice remoteDevice) {
	    ServiceSearchRequest req = new ServiceSearchRequest(this, attribIDs, uuids, remoteDevice);
	    this.ssrList.addElement(req);
	    // A new request clears an earlier cancel, so a later scan can send again.
	    this.cancelling = false;
            return req;
	}

	/**
	 * Searches already running are cancelled through the discovery agent, and their completion
	 * callbacks then clean up. Requests not yet sent are marked completed so that
	 * getNextPendingRequest skips them, and the cancelling flag makes send refuse further starts.
	 */
	synchronized void cancelRequest() {
	    this.cancelling = true;
	    for (int i = 0; i < this.ssrList.size(); i++) {
		if (getServiceSearchRequest(i).isInProgress()) {
		    getBTManager().getDiscoveryAgent().cancelServiceSearch(getServiceSearchRequest(i).getTransactionID());
		}else {
		    getServiceSearchRequest(i).markAsCompleted();
		}
	    }
	}

	/**
	 * Starts at most one pending request per call. It returns false only when no request is
	 * pending or a cancel is active; at the limit it still returns true without sending, which
	 * leaves that start to a later completion.
	 */
	synchronized boolean send() {
		ServiceSearchRequest ssrPending = getNextPendingRequest();
		if (ssrPending != null) {
			if (!this.cancelling) {
				if (getRequestInProgressCount() < this.maxRequest) {
					ssrPending.send();
				}else {
	    			    getBTManager().println("SSM> Too many request in progress("+this.maxRequest+")");
	    			}
			}else {
	    		    getBTManager().println("SSM> Cancelling request.");
	    		    return false;
			}
		}else {
	    	    getBTManager().println("SSM> No more pending request.");
	    	    return false;
		}
		return true;
	}

	private synchronized int getRequestInProgressCount() {
		int count = 0;
		for (int i = 0; i < this.ssrList.size(); i++) {
			if (getServiceSearchRequest(i).isInProgress()) {
				count++;
			}
		}

		return count;
	}

	private synchronized ServiceSearchRequest getNextPendingRequest() {
		for (int i = 0; i < this.ssrList.size(); i++) {
			if (getServiceSearchRequest(i).isPending()) {
				return getServiceSearchRequest(i);
			}
		}
		return null;
	}

	/**
	 * Returns null for an ID not in the list, such as one whose request was already removed.
	 */
	private synchronized ServiceSearchRequest getServiceSearchRequestByTransactionID(int transactionID) {
		for (int i = 0; i < this.ssrList.size(); i++) {
			if (getServiceSearchRequest(i).getTransactionID() == transactionID) {
				return getServiceSearchRequest(i);
			}
		}
		return null;
	}

	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		//	Do nothing.
	}

	public void inquiryCompleted(int discType) {
		//	Do nothing.
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
	    ServiceSearchRequest ssr = getServiceSearchRequestByTransactionID(transID);
	    if (ssr == null) {
        		getBTManager().println("SSM> Unexpected transaction index: " + transID);
                        getBTManager().getListener().onScanError("SSM Unexpected transaction index: " + transID);
        		return;
    	    }
	    getBTManager().println("SSM> Discovered "+servRecord.length+" services for "+ssr.getDevice().getBluetoothAddress()+"."+transID);
			
            ssr.setRecords(servRecord);
	    // Records from every device accumulate in the shared vector; if formatting or reporting
	    // one record throws, it is logged and the remaining records are still handled.
	    for (int i=0;i<servRecord.length;i++) {
                try {
                    this.records.addElement(servRecord[i]);
	            getBTManager().println("SSM> Discovered service " + servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
                    getBTManager().getListener().onServiceDiscovered(servRecord[i]);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
	}

	public void serviceSearchCompleted(int transID, int respCode) {
	    ServiceSearchRequest ssr = getServiceSearchRequestByTransactionID(transID);
	    if (ssr == null) {
                System.out.println("Unexpected transaction index: " + transID);
                getBTManager().getListener().onScanError("SSM Unexpected transaction index: " + transID);
                return;
            }
	    ssr.parseResponseCode(respCode);
	    // Removed first so that the finished request no longer counts against maxRequest in send;
	    // under this object's lock, as cancelRequest walks the list by index.
	    synchronized(this) {
	        this.ssrList.removeElement(ssr);
	    }
            System.out.println("Total="+ this.ssrList.size()+
            	",InProgress="+getRequestInProgressCount()+
            	",HasNext="+ (getNextPendingRequest() != null));
	    // The scan is woken only when no search is left pending or in progress.
	    if (send() == false && getRequestInProgressCount() == 0) {
	    	System.out.println("All Service Search requests completed");
                // BTManager waits on its own monitor in scanServices, so that object, not this
                // one, is locked and notified.
                synchronized(getBTManager()) {
                    getBTManager().notify();
                }
	    }
	}
}
