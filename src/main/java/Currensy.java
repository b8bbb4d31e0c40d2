import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Currensy {

	/**
	 * Returns true only when a store with exactly this name exists. Otherwise every store whose
	 * name starts with "currency" is deleted, so at most one day's image is kept. Any exception
	 * counts as a cache miss.
	 */
	static boolean cache(String name) {
		try {
			String[] storeNames = RecordStore.listRecordStores();
			for (int i = 0; i < storeNames.length; i++) {
				if (storeNames[i].equals(name)) {
					return true;
				}
			}
			for (int i = 0; i < storeNames.length; i++) {
				if (storeNames[i].startsWith("currency")) {
					Location.deleteRecord(storeNames[i]);
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static Image currensy() {
		try {
			Calendar cal = Calendar.getInstance();
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// The cache key is "currency" plus month and day with a dash between them, so no two
			// dates share one. Calendar.MONTH is zero-based, so 3 March gives "currency2-3".
			if (cache("currency"+String.valueOf(month)+"-"+String.valueOf(day))){
				// The image bytes were stored as an ISO-8859-1 String, one char per byte, so the
				// same charset gives the bytes back.
				byte[] b = Location.getRecord("currency"+String.valueOf(month)+"-"+String.valueOf(day)).getBytes("ISO-8859-1");
				return Image.createImage(b, 0, b.length);
			}
			// Falls back to "ua" when the MCC matches none of the four listed codes.
			String lang = "ua";
			if (Location.getMcc().equals("255")) {
				// Украина
				lang = "ua";
			} else if (Location.getMcc().equals("250")) {
				// Россия
				lang = "ru";
			} else if (Location.getMcc().equals("257")) {
				// Белорусь
				lang = "by";
			} else if (Location.getMcc().equals("401")) {
				// Казахстан
				lang = "kz";
			}
			String adress = "http://time-clock.biz/informers/kurs-"
					+ lang + "-blue1.gif";
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			HttpConnection con = (HttpConnection) Connector.open(adress);
			InputStream inputstream = con.openInputStream();
			final int length = 1024;
			byte[] buffer = new byte[length];
			int count = 0;
			do {
				count = inputstream.read(buffer, 0, length);
				if (count != -1) {
					bytearrayoutputstream.write(buffer, 0, count);
				}
			} while (count != -1);
			inputstream.close();
			con.close();
			buffer = bytearrayoutputstream.toByteArray();
			// The record is written before decoding, so bytes that fail to decode still stay
			// cached for the day.
			Location.setRecord("currency"+String.valueOf(month)+"-"+String.valueOf(day), new String(buffer, "ISO-8859-1"));
			Location.traffic+=buffer.length;
			return Image.createImage(buffer, 0, buffer.length);
		} catch (Exception e) {
			// Any network, storage or decode failure returns null, so callers must handle a
			// missing image.
			return null;
		}
	}

}
