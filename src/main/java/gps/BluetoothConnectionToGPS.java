package gps;

import java.io.IOException;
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
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

/**
 * Finds Bluetooth devices, connects to the serial port service of the chosen one and passes
 * every line it sends to the MessageListener (JSR-82).
 */
class BluetoothConnectionToGPS implements DiscoveryListener, Runnable {

    /** Serial Port Profile */
    private static final UUID SERIAL_PORT = new UUID(0x1101);

    /** url of the last device connected, kept while the program runs */
    private static String lastUrl;

    private final MessageListener listener;
    /** names of the devices found, in the order of devices */
    private final List devicesList = new List("Устройства Bluetooth", Choice.IMPLICIT);
    private final Vector devices = new Vector();
    private DiscoveryAgent agent;
    /** limits of the device and service searches, ms */
    private int searchDeviceTime = 20000;
    private int searchServiceTime = 20000;
    /** number of the current device search, so an older time limit does not end it */
    private int searches;

    private volatile boolean deviceFound;
    private volatile boolean serviceConnected;
    private volatile boolean serviceFailed;
    private volatile boolean lastDevice;
    /** the connection being made is connectLastDevice's */
    private boolean toLast;
    private volatile String deviceUrl;

    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;

    BluetoothConnectionToGPS(MessageListener listener) {
        this.listener = listener;
    }

    /** Sends one NMEA sentence; the line end is added. */
    void sendNMEAMessage(String message) {
        // NMEA sentences end with CR LF.
        send((message + "\r\n").getBytes());
    }

    /** Sends a SiRF binary message, one byte per int. */
    void sendSirfMessage(int[] message) {
        byte[] data = new byte[message.length];
        // Values above 127 wrap to negative bytes but keep the same 8 bits, so 0xA0 is sent as
        // -96.
        for (int i = 0; i < message.length; i++)
            data[i] = (byte) message[i];
        send(data);
    }

    private void send(byte[] data) {
        // A local copy, because stopGPS may set out to null while this runs.
        OutputStream o = out;
        if (o == null) {
            Debug.setDebug("Not connected: nothing sent", 1);
            return;
        }
        try {
            o.write(data);
            o.flush();
        } catch (IOException e) {
            Debug.setDebug("Sending failed: " + e.getMessage(), 1);
        }
    }

    /** Connects again to the device of the last successful connection. */
    void connectLastDevice() {
        // Set again only when the new link opens, because run copies toLast into it.
        lastDevice = false;
        if (lastUrl == null) {
            // There has been no connection since the program started, so this fails at once.
            serviceFailed = true;
            return;
        }
        connect(lastUrl, true);
    }

    /** Starts a new device search; the list fills as devices are found. */
    void newSearchDevices() {
        // Both are cleared together, so an index in devicesList is the same index in devices.
        devices.removeAllElements();
        devicesList.deleteAll();
        deviceFound = false;
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            // The count rises before the timer starts. A timer left over from an earlier search
            // then sees another number and does not cancel this one.
            stopAfter(searchDeviceTime, 0, ++searches);
        } catch (BluetoothStateException e) {
            Debug.setDebug("Device search failed: " + e.getMessage(), 1);
        }
    }

    /** Searches the serial port service of the index-th device found, then connects to it. */
    void connectDevice(int index) {
        stopGPS();
        // Cleared so that servicesDiscovered keeps the first record of this search only.
        deviceUrl = null;
        serviceFailed = false;
        // The index comes from devicesList. Without a search, or out of range, this reports
        // failure instead of throwing.
        if (agent == null || index < 0 || index >= devices.size()) {
            serviceFailed = true;
            return;
        }
        try {
            int transId = agent.searchServices(null, new UUID[] { SERIAL_PORT },
                    (RemoteDevice) devices.elementAt(index), this);
            // stopAfter treats a non-zero transId as a service search.
            stopAfter(searchServiceTime, transId, 0);
        } catch (BluetoothStateException e) {
            serviceFailed = true;
            Debug.setDebug("Service search failed: " + e.getMessage(), 1);
        }
    }

    /** Ends the device search and closes the connection. */
    void stopGPS() {
        if (agent != null)
            agent.cancelInquiry(this);
        serviceConnected = false;
        // Cleared before the streams close, so run's loop (connection == c) ends and run does not
        // call stopGPS again.
        StreamConnection c = connection;
        connection = null;
        // the link ends only when the streams are closed too
        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (c != null)
                c.close();
        } catch (IOException e) {
            Debug.setDebug("Closing failed: " + e.getMessage(), 1);
        }
        in = null;
        out = null;
    }

    boolean isLastDevice() {
        return lastDevice;
    }

    void setSearchDeviceTime(int time) {
        searchDeviceTime = time;
    }

    void setSearchServiceTime(int time) {
        searchServiceTime = time;
    }

    boolean isDeviceFound() {
        return deviceFound;
    }

    boolean isServiceConnected() {
        return serviceConnected;
    }

    boolean isServiceDefinitelyNotConnected() {
        return serviceFailed;
    }

    List getDevicesList() {
        return devicesList;
    }

    /** The serial port url of the chosen device, null until its service is found. */
    String getDeviceUrl() {
        return deviceUrl;
    }

    // ends the service search transId, or (transId 0) the device search number search, after time ms
    private void stopAfter(final int time, final int transId, final int search) {
        new Thread() {
            public void run() {
                try {
                    // An interrupt ends the wait early and cancels at once.
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    // stop now
                }
                if (transId != 0)
                    agent.cancelServiceSearch(transId);
                else if (search == searches)
                    agent.cancelInquiry(BluetoothConnectionToGPS.this);
            }
        }.start();
    }

    private void connect(String url, boolean last) {
        // The old link is closed first, so its reader thread sees connection change and stops.
        stopGPS();
        deviceUrl = url;
        toLast = last;
        serviceFailed = false;
        // Opened on its own thread, so the caller is not held while the link opens.
        new Thread(this).start();
    }

    /** Opens deviceUrl and reads its lines until the connection ends. */
    public void run() {
        StreamConnection c = null;
        boolean opened = false;
        try {
            c = (StreamConnection) Connector.open(deviceUrl);
            // Stored before the streams open, so stopGPS can close the connection even if opening
            // a stream fails.
            connection = c;
            InputStream i = c.openInputStream();
            in = i;
            out = c.openOutputStream();
            opened = true;
            // Set only after both streams are open. lastUrl likewise keeps only a url that
            // connected.
            serviceConnected = true;
            lastDevice = toLast;
            lastUrl = deviceUrl;
            StringBuffer line = new StringBuffer();
            int ch;
            while (connection == c && (ch = i.read()) != -1) {
                // CR LF gives an empty line between the two characters, and empty lines are
                // skipped.
                if (ch == '\r' || ch == '\n') {
                    if (line.length() > 0)
                        listener.messageReceived(line.toString());
                    line.setLength(0);
                } else if (line.length() < 256) {
                    line.append((char) ch);
                }
            }
        } catch (IOException e) {
            Debug.setDebug("GPS connection: " + e.getMessage(), 1);
        }
        // Failure is marked only when opening failed. A link that opened and later dropped is not
        // marked.
        if (!opened)
            serviceFailed = true;
        // Closed only while this thread still owns the connection, so a newer link is left alone.
        if (c != null && connection == c)
            stopGPS();
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
        String name = null;
        try {
            // With false, the cached name is used and the device is not asked again.
            name = device.getFriendlyName(false);
        } catch (IOException e) {
            // the address is shown instead
        }
        if (name == null || name.length() == 0)
            name = device.getBluetoothAddress();
        devices.addElement(device);
        devicesList.append(name, null);
        deviceFound = true;
    }

    public void inquiryCompleted(int type) {
        Debug.setDebug("Device search ended (" + type + "), " + devices.size() + " found", 2);
    }

    public void servicesDiscovered(int transId, ServiceRecord[] records) {
        // The first record of the first reply wins. Later replies in the same search are ignored.
        if (deviceUrl == null && records.length > 0)
            deviceUrl = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    public void serviceSearchCompleted(int transId, int type) {
        // Runs however the search ended, including cancellation by stopAfter's time limit.
        if (deviceUrl != null)
            connect(deviceUrl, false);
        else
            serviceFailed = true;
    }
}
