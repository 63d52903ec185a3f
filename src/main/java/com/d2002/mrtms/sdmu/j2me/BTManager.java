/*
 * Runs one background thread that drives a Bluetooth serial link through a small state machine of
 * CLOSED, IDLE, SCANDEVICE, SCANSERVICE and PROCESS. Public request and cancel methods, called
 * from other threads, set the state under this object's monitor and notify it. run then wakes and
 * either performs a device inquiry followed by a service search through ServiceSearchManager, or
 * opens the chosen URL and forwards text lines to the BTManagerListener. The same monitor is used
 * to wait for the asynchronous inquiry and service search callbacks, which notify it when they
 * finish. Results, errors and connection changes are reported through the listener.
 */
package com.d2002.mrtms.sdmu.j2me;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 *
 * Gere les interactions entre l'applicaiton et le peripherique
 * bleutooth
 */
public class BTManager implements Runnable,DiscoveryListener {

    private Thread processorThread;
    private BTManagerListener listener;
    private DiscoveryAgent discoveryAgent;
    private ServiceSearchManager ssrManager;
    /**
     * Remote devices found by the current inquiry, kept without duplicates; cleared at the start
     * of each device scan and read by scanServices to queue one service search per device.
     */
    private Vector devices = new Vector();
    /**
     * Completion code stored by inquiryCompleted on the callback thread and read by scanDevices
     * after it wakes.
     */
    private int discType;
    private UUID uuidSet[];
    /**
     * Connection URL set by requestProcess; an empty string selects the simulated feed in
     * processDemo instead of a real connection.
     */
    private String url;


    private static final int CLOSED = 0;
    private static final int IDLE = 1;
    private static final int SCANDEVICE = 2;
    private static final int SCANSERVICE = 3;
    private static final int PROCESS = 4;

    /**
     * Written by the request and cancel methods and by the worker thread; the worker reads it
     * after each wake to choose an action, and the scan and processing loops test it to detect
     * cancellation.
     */
    private int state = CLOSED;


    public BTManager(BTManagerListener listener) {
        this.listener = listener;
        // The listener must already be set here, since the ServiceSearchManager constructor logs
        // through println.
        this.ssrManager = new ServiceSearchManager(this);
        this.processorThread = new Thread(this);
        this.processorThread.start();
    }


    public void println(String msg) {
        listener.onDebug("BTM>"+msg+"\n>");
    }

    public void print(String msg) {
        listener.onDebug(msg);
    }

    DiscoveryAgent getDiscoveryAgent() {
        return this.discoveryAgent;
    }

    BTManagerListener getListener() {
        return this.listener;
    }

    /* Fonction principale. Tourne en tache de fond et gère
     * les entrées issues du peripherique avec la notification
     * faite à l'IHM
     *
     */
    public void run() {
        println("Starting bleutooth");

        // Initialize la pile bleutooth
        boolean isBTReady = false;
        LocalDevice localDevice;
        try {
            localDevice = LocalDevice.getLocalDevice();
            this.discoveryAgent = localDevice.getDiscoveryAgent();
            isBTReady = true;
        } catch (Exception e) {
            println("Can't initialize bluetooth: "+e);
        }
        // The listener learns whether the stack is usable; the request loop below starts either
        // way.
        this.listener.onInitializationCompleted(isBTReady);

        // Attend les actions de l'utilisateur
        this.uuidSet = new UUID[1];
        // 0x1101 is the Bluetooth Serial Port service class; scanServices searches every found
        // device for it.
        this.uuidSet[0] = new UUID(0x1101);
        try {
            // Leaving CLOSED here lets requestScan and requestProcess succeed, since both accept
            // only IDLE.
            this.state = IDLE;
            while (this.state != CLOSED) {
                println("BTManager Waits for request.");
                synchronized(this) {
                    try {
                        // Unless a request already changed the state, sleeps until requestScan,
                        // requestProcess, cancelProcess or destroy notifies this monitor, then
                        // acts on the state they left.
                        if (this.state == IDLE)
                            this.wait();
                    } catch (InterruptedException e) {
                        println("Unexpected interruption: "+e);
                        return;
                    }                    
                }
                switch (this.state) {
                    case CLOSED:
                        println("Processing CLOSE request.");
                        break;

                    case IDLE:
                        println("Processing IDLE request.");
                        break;

                    case SCANDEVICE:
                        println("Processing SCANDEVICE request.");
                        // The service search runs only after a successful inquiry, and the
                        // listener gets the shared record vector only when both steps succeed;
                        // both methods end with the state back at IDLE, so the loop waits again.
                        if (scanDevices())
                            if (scanServices())
                                this.listener.onScanCompleted(this.ssrManager.getRecords());
                        break;

                    case SCANSERVICE:
                        println("Processing SCANSERVICE request.");
                        break;

                    case PROCESS:
                        println("Processing PROCESS request.");
                        // Returns once the state leaves PROCESS or the link fails.
                        processMessages();
                        break;
                }
            }
        } // minimise plantage de l'appli
        catch (Exception t) {
            t.printStackTrace();
        }
    }

    /**
     * Accepted only from IDLE; false tells the caller the request was dropped. Moving to
     * SCANDEVICE and notifying wakes run, which then scans devices and services.
     */
    public boolean requestScan() {
        if (this.state != IDLE) {
            println("requestDeviceScan Invalide BTManager state.");
            return false;
        }
        synchronized(this) {
            println("Requesting SCANSERVICE.");
            this.state = SCANDEVICE;
            this.notify();
        }
        return true;
    }

    /**
     * Setting IDLE before cancelling makes the waiting scan method find a state other than the one
     * it set and report a user cancellation. Outside a scan this does nothing.
     */
    public void cancelScan() {
        synchronized(this) {
            if (this.state == SCANDEVICE) {
                println("Requesting CANCEL(SCANDEVICE).");
                this.state = IDLE;
                this.discoveryAgent.cancelInquiry(this);
            }
            else if (this.state == SCANSERVICE) {
                println("Requesting CANCEL(SCANSERVICE).");
                this.state = IDLE;
                this.ssrManager.cancelRequest();
            }
        }
    }

    /**
     * On success the worker opens url and reads until cancelProcess or a link failure; an empty
     * url runs the demo feed.
     */
    public boolean requestProcess(final String url) {
        if (this.state != IDLE) {
            println("requestProcess Invalide BTManager state.");
            return false;
        }
        synchronized(this) {
            println("Requesting PROCESS.");
            this.url = url;
            this.state = PROCESS;
            this.notify();
        }
        return true;
    }

    public void cancelProcess() {
        synchronized(this) {
            if (this.state == PROCESS) {
                println("Requesting CANCEL(PROCESS).");
                this.state = IDLE;
                // The notify wakes processDemo from its timed wait; processMessages instead
                // notices the state on its next loop pass.
                this.notify();
            }
        }
    }

    /**
     * Cancels any scan, sets CLOSED so the run loop exits, then waits for the worker thread to
     * end; clearing processorThread makes a second call return at once.
     */
    public void destroy() {
        if (this.processorThread == null)
            return;
        try {
            println("Destroying.");
            synchronized(this) {
                cancelScan();
                this.state = CLOSED;
                this.notify();
            }
            println("Bleutooth turned off");
            Thread p = this.processorThread;
            this.processorThread = null;
            p.join();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*
     * recherche la liste des vehicules
     * @return vrai si la recherche a reussi
     */
    private boolean scanDevices() {
        this.state = SCANDEVICE;
        this.devices.removeAllElements();
        println("Scaning devices.");
        // The monitor is held from the start of the inquiry, so that its end cannot be notified
        // before this thread waits.
        synchronized(this) {
            try {
                // GIAC finds devices in general discoverable mode; deviceDiscovered fills devices,
                // and inquiryCompleted records discType and notifies this monitor.
                this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            } catch (BluetoothStateException e) {
                println("Can't start inquiry now: "+e);
                this.listener.onScanError("Demande de détection refusée");
                return false;
            }
            println("Wait for end of device inquiry");
            try {
                this.wait();
            } catch (InterruptedException e) {
                println("Unexpected interruption: "+e);
                this.listener.onScanError("Erreur anormale durant la détection.");
                return false;
            }            
        }
        println("Analysis device inquiry result.");
        // cancelScan sets IDLE before cancelling the inquiry, so any state other than SCANDEVICE
        // means the user stopped the scan.
        if (this.state != SCANDEVICE) {
            this.listener.onScanError("Détection annulé par l'utilisateur");
            return false;
        }
        switch (this.discType) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                if (this.devices.size() == 0) {
                    this.listener.onScanError("Aucun vehicule detecté");
                    this.state = IDLE;
                    return false;
                }
                println("Device Scan completed ("+this.devices.size()+")");
                this.state = IDLE;
                return true;
            case DiscoveryListener.INQUIRY_TERMINATED:
                // Partial results are discarded when the system ends the inquiry.
                this.devices.removeAllElements();
                this.listener.onScanError("Detection annulée par le système");
                this.state = IDLE;
                return false;
            case DiscoveryListener.INQUIRY_ERROR:
                this.listener.onScanError("Erreur durant la détection");
                this.state = IDLE;
                return false;
            default:
                println("r: unexpected device discovery code: "+
                    this.discType);
                this.listener.onScanError(
                    "Code de retour inconnu: "+this.discType);
                this.destroy();
                return false;

        }
    }

    /* Recherches tous les services existants pour toutes les
     * devices deja découverts. Attente (bloquante) pour que la
     * detection soit terminée
     */
    private boolean scanServices() {
        this.state = SCANSERVICE;
        // records is the vector ServiceSearchManager appends to and onScanCompleted receives, so
        // clearing it drops services from earlier scans.
        this.ssrManager.getRecords().removeAllElements();
        for (int i=0; i<this.devices.size(); i++) {
            RemoteDevice rd = (RemoteDevice)this.devices.elementAt(i);
            // One request per device, each for the serial port UUID with no extra attribute IDs;
            // send starts them within the number allowed at once.
            this.ssrManager.addRequest(null, uuidSet, rd);
        }
        // send returns false when nothing is queued or a cancel is in effect. The monitor is held
        // from the first search on, so that the end of the searches cannot be notified before
        // this thread waits.
        synchronized(this) {
            if (!this.ssrManager.send()) {
                this.listener.onScanError("Aucune demande de détection de service enregistrée.");
                this.state = IDLE;
                return false;
            }
            println("Wait for end of service inquiry");
            try {
                // Woken by ServiceSearchManager.serviceSearchCompleted once no request is pending
                // or in progress.
                this.wait();
            } catch (InterruptedException e) {
                println("Unexpected interruption: "+e);
                this.listener.onScanError("Erreur anormale durant la détection des services");
                this.state = IDLE;
                return false;
            }            
        }
        println("Analysis service inquiry result.");
        // During the service phase cancelScan also sets IDLE first, so a changed state means a
        // user cancellation.
        if (this.state != SCANSERVICE) {
            this.listener.onScanError("Detection des services annulée par l'utilisateur");
            return false;
        }
        if (this.ssrManager.getRecords().size() == 0) {
            this.listener.onScanError("Aucun service disponible");
            this.state = IDLE;
            return false;
        }
        println("Service scan completed.");
        this.state = IDLE;
        return true;
    }

    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        println("Device discovered "+btDevice.getBluetoothAddress()+
            " named "+getDeviceName(btDevice)
            );
        this.listener.onDeviceDiscovered(btDevice);
        // An inquiry may report the same device more than once; the listener hears every report,
        // but the list keeps one copy.
        if (this.devices.indexOf(btDevice) == -1)
            this.devices.addElement(btDevice);
    }


    public void servicesDiscovered(int transID,
            ServiceRecord[] servRecord) {
        /* redirige vers l'objet speciliase ServiceSearchManager */
    }

    public void serviceSearchCompleted(int transID,int respCode) {
        /* redirige vers l'objet speciliase ServiceSearchManager */
    }

    public void inquiryCompleted(int discType) {
        // Stored before notifying, so scanDevices reads the final code once it wakes.
        this.discType = discType;
        println("inquiryCompleted "+discType);
        synchronized(this) {
            this.notify();
        }
    }

    /**
     * Simulated feed: about every 1002 ms it sends a line with S, a counter running 1 to 255 then
     * 0, and D, a running sum of S/4, both in hex. For S = 1, 2, 3, 4, 5, D is 0, 0, 0, 1, 2, so
     * the fifth line is S=5;D=2;E=39.
     */
    private void processDemo() {
        int s = 0;
        int d = 0;
        this.listener.onConnectionChange(true);
        while (this.state == PROCESS) {
            synchronized(this) {
                try {
                    // The timed wait is cut short by the notify in cancelProcess, so the loop ends
                    // promptly after a cancel.
                    this.wait(1002);
                } catch (InterruptedException e) {
                    println("Unexpected interruption: "+e);
                    return;
                }            
            }
            s++;
            if (s > 255) s = 0;
            d += (s/4);
            this.listener.onMessageReceived("S="+Integer.toHexString(s)+";"
                +"D="+Integer.toHexString(d)+";E=39");
        }
        this.listener.onConnectionChange(false);
    }
    
    private void processMessages() {
        StreamConnection streamConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        if (this.url.length() == 0) {
            processDemo();
            return;
        }
        println("Open bleutooth connection "+this.url);
        try {
            streamConnection =
                (StreamConnection)Connector.open(this.url);
            inputStream = streamConnection.openInputStream();
            outputStream = streamConnection.openOutputStream();
        }
        catch (Exception e) {
            println("Connection failed: "+e);
            this.listener.onScanError("Connection failed: "+e);
            e.printStackTrace();
            // A connection whose streams could not be opened is closed again.
            try {
                streamConnection.close();
            }
            catch (Exception e1) {
            }
            cancelProcess();
            return;
        }
        this.listener.onConnectionChange(true);
        StringBuffer received = new StringBuffer();

        while (this.state == PROCESS) {
            try {
                // available may report zero; one byte is then requested, so read blocks until data
                // arrives instead of spinning.
                int length = inputStream.available();
                if (length == 0) length = 1 ;

                byte[] byteBuffer = new byte[length];
                int count = inputStream.read(byteBuffer,0,byteBuffer.length);
                // -1 means the peer closed the stream; throwing sends it through the same cleanup
                // and onConnectionLost as an I/O error.
                if (count < 0) throw new EOFException("End of stream");
                received.append(new String(byteBuffer,0,count));
                // Each message ends with CR LF; text up to the terminator is one message, and
                // empty messages are not forwarded.
                for(int end=received.toString().indexOf("\r\n");end>=0;end=received.toString().indexOf("\r\n")) {
                    // Bytes after the terminator are kept for the next read; for example
                    // A\r\n\r\nB emits A, skips the empty line and leaves B waiting for more data.
                    String line = received.toString().substring(0,end);
                    if (line.length() > 0) {
                        this.listener.onMessageReceived(line);                        
                    }
                    received = new StringBuffer(received.toString().substring(end + 2));
                }

            } catch (Exception e) {
                try {
                    inputStream.close();
                    outputStream.close();
                    streamConnection.close();
                    streamConnection = null;
                }
                catch (Exception e1) {
                }
                // The link is lost: the loop ends here, and no second close is tried.
                this.listener.onConnectionLost(e);
                // Returns the state to IDLE, so run waits for the next request.
                cancelProcess();
                return;
            }
        }
        try {
            inputStream.close();
            outputStream.close();
            streamConnection.close();
            streamConnection = null;
        }
        catch (Exception e2) {
            // If closing fails, the listener gets this error and no onConnectionChange(false).
            this.listener.onScanError("Deconnection failed: "+e2);
            return;
        }
        this.listener.onConnectionChange(false);

    }

    /**
     * Asks the device for its name over the air first, then falls back to the cached name, and
     * finally to the Bluetooth address if both calls throw.
     */
    public static String getDeviceName(RemoteDevice device) {
        try {
            return device.getFriendlyName(true);
        }
        catch (Exception e) {
            try {
                return device.getFriendlyName(false);
            }
            catch (Exception e2) {
                return device.getBluetoothAddress();
            }
        }
    }
}
