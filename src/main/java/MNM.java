import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Offline map tiles kept under the cache folder as mnm/<zoom>/<x>/<y>.png (256-pixel tiles).
 */
public class MNM {

	/** The stored tile holding lat, lon at this zoom, or null when there is none. */
	static Image getMNMTile(double lat, double lon, int zoom) {
		try {
			// The floor of the fractional tile index is the tile that contains the point.
			String path = Location.folder + "mnm/" + zoom + "/" + (int) Math.floor(MapUtil.tileX(lon, zoom))
					+ "/" + (int) Math.floor(MapUtil.tileY(lat, zoom)) + ".png";
			Location.fc.open(path, Connector.READ);
			try {
				if (!Location.fc.exists()) return null;
				byte[] b = new byte[(int) Location.fc.fileSize()];
				InputStream in = Location.fc.openInputStream();
				int n = 0, r;
				while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
				in.close();
				// Only the n bytes actually read are decoded; an unreadable image throws and gives
				// null.
				return Image.createImage(b, 0, n);
			} finally {
				// The file is closed on every path, including when it does not exist.
				Location.fc.close();
			}
		} catch (Throwable t) {
			return null;
		}
	}
}
