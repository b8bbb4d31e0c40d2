import com.gui.GUIManager;

import gps.BluetoothConnection;
import gps.Coordinates;
import gps.GPS;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class GPSConnection implements CommandListener, Runnable {

	public BluetoothConnection btConnection = new BluetoothConnection();
	public GPS gps = new GPS(btConnection);
	public List listServers;
	/**
	 * Внешний интерфейс выбора устройства bluetooth
	 */
	public Command deviceSelection = new Command("Выбрать", Command.SCREEN, 3);
	public Command back = new Command("Назад", Command.SCREEN, 2);
	Thread thread = new Thread(this);
	public Coordinates coordinates;

	/**
	 * Polls the GPS once per second. Only a fix of exactly 0.0, 0.0 counts as a failure, and after
	 * 60 such polls (about a minute) the loop ends. The counter is never reset on success, so the
	 * loop keeps running while fixes keep arriving.
	 */
	public void run() {
		long timer = 1;
		boolean work = true;
		while (work) {
			try {
				Thread.sleep(1000); // Время на обработку запроса 1 секунда
				coordinates = gps.getCoordinates();
				if (coordinates.getLatitude() == 0.0 && coordinates.getLongitude() == 0.0) {
					// если координаты не получены, считаем неудачные попытки
					timer++;
				} else {
					// если координаты получены, сохраняем их
					Location.lat = ""+coordinates.getLatitude();
					Location.lon = ""+coordinates.getLongitude();
					Location.go = false;
					Location.update = true;
				}
				if (timer > 60) {
					// Через минуту обрываем попытки
					work = false;
				}
			} catch (Exception e) {
				// ошибки игнорируются, опрос продолжается
			}
		}
		// Clears the flag and closes the link when polling stops, whatever the outcome; the next
		// cycle offers the device list again.
		Location.go = false;
		btConnection.stopGPS();
		Location.update = true;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == back) {
			Location.go = false;
			GUIManager.show(GUIManager.getPrevScreen());
		}
		if (c == deviceSelection) {
			btConnection.connectDevice(listServers.getSelectedIndex());
			// A Thread can be started only once, so choosing a device a second time throws
			// IllegalThreadStateException.
			thread.start();
			GUIManager.show(GUIManager.getPrevScreen());
		}
	}

	/**
	 * Starts the Bluetooth device search and shows the device list straight away; commandAction
	 * handles the choice.
	 */
	public GPSConnection() {
		btConnection.newSearchDevices();
		listServers = btConnection.getDevicesList();
		listServers.addCommand(deviceSelection);
		listServers.addCommand(back);
		listServers.setCommandListener(this);
		GUIManager.show(listServers);
	}

}
