/**
 * Web-Mercator tile math (256-pixel tiles) for the map canvas and the offline tiles.
 */
public class MapUtil {

	// fractional tile column of a longitude at a zoom
	static double tileX(double lon, int zoom) {
		// For example, lon 0 at zoom 1 gives 1.0, the left edge of the second column.
		return (lon + 180) / 360 * (1 << zoom);
	}

	// fractional tile row of a latitude at a zoom
	static double tileY(double lat, int zoom) {
		double r = Math.toRadians(lat);
		// Lat 0 gives log(0 + 1) = 0, so the row is 2^zoom / 2, the middle.
		return (1 - GoogleMaps.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom);
	}

	/**
	 * {lat, lon} of the point dx, dy pixels from the centre lat, lon at this zoom; dx, dy are the
	 * centre minus the point (as GoogleMapsCanvas passes them), so a point east/south of the
	 * centre has negative dx/dy.
	 */
	static double[] adjust(double lat, double lon, int dx, int dy, int zoom) {
		// a pixel at zoom z is a tile at zoom z+8 (256 = 2^8 pixels a tile)
		int z = zoom + 8;
		// Adding 0.5 and taking the floor rounds to the nearest pixel before converting back.
		int x = (int) Math.floor(tileX(lon, z) - dx + 0.5);
		int y = (int) Math.floor(tileY(lat, z) - dy + 0.5);
		return new double[] {GoogleMapsCanvas.tile2lat(y, z), GoogleMapsCanvas.tile2lon(x, z)};
	}
}
