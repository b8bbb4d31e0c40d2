package gps;

import javax.microedition.lcdui.List;

/**
 *
 * this class handles the connection with the bluetooth GPS device
 */
public class BluetoothConnection {

    /**
     * Created only by setMessageListener; every other method dereferences it, so calling any of
     * them first throws NullPointerException.
     */
    private BluetoothConnectionToGPS btConnectionToGPS;

    /**
     * Each call builds a new BluetoothConnectionToGPS, dropping the previous one and whatever
     * connection state it held.
     */
    void setMessageListener(MessageListener listener) {

        btConnectionToGPS = new BluetoothConnectionToGPS(listener);
    }

    // sends the NMEA message to the service
    public void sendNMEAMessage(String NMEAMessage) {
        btConnectionToGPS.sendNMEAMessage(NMEAMessage);
        // Logged after the send returns, so an exception from the send skips this debug line.
        Debug.setDebug("The following NMEA message has been sent : " + NMEAMessage, 2);
    }

    // sends the SIRF message to the service
    public void sendSIRFMessage(int[] SIRFMessage) {
        btConnectionToGPS.sendSirfMessage(SIRFMessage);
        // Concatenating an int array prints its type and identity hash, not the message bytes.
        Debug.setDebug("The following SIRF message has been sent : " + SIRFMessage, 2);
    }

    // performs a connection to the last used bt device
    public void connectLastDevice() {
        btConnectionToGPS.connectLastDevice();
    }

    // tries to make a new device discovery to find the surrounding GPS devices
    public void newSearchDevices() {
        btConnectionToGPS.newSearchDevices();
    }

    // connects to the gps device identified by the integer variable
    public void connectDevice(int index) {
        // The index refers to a position in the list returned by getDevicesList.
        btConnectionToGPS.connectDevice(index);
    }

    // disconnects and destroys the bluetooth GPS service
    public void stopGPS() {
        btConnectionToGPS.stopGPS();
    }

    // Returns true if the last connection performed has succeeded
    public boolean isLastDevice() {
        return btConnectionToGPS.isLastDevice();
    }

    // Sets the time during which the gps device is searching bluetooth connection
    public void setSearchDeviceTime(int time) {
        btConnectionToGPS.setSearchDeviceTime(time);
    }

    // Sets the time during which the gps device is searching for provided services
    public void setSearchServiceTime(int time) {
        btConnectionToGPS.setSearchServiceTime(time);
    }

    // Returns true if a device is found
    public boolean isDeviceFound() {
        return btConnectionToGPS.isDeviceFound();
    }

    // Returns true if the gps service is connected
    public boolean isServiceConnected() {
        return btConnectionToGPS.isServiceConnected();
    }

    // Returns true if the gps service connection has definitely failed
    public boolean isServiceDefinitelyNotConnected() {
        return btConnectionToGPS.isServiceDefinitelyNotConnected();
    }

    // Returns the devices list
    public List getDevicesList() {
        return btConnectionToGPS.getDevicesList();
    }

    // returns the url of the selected bluetooth device
    public String getDeviceURL() {
        // Delegates to getDeviceUrl; the two method names differ only in case.
        return btConnectionToGPS.getDeviceUrl();
    }
}
