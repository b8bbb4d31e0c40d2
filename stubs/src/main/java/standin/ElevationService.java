/*
 * Part of the web stand-in (see WebProxy): the elevation service
 * (maps.google.com/maps/api/elevation/xml?locations=lat,lon): the elevation of the nearest place
 * of the gazetteer.
 */
package standin;

public class ElevationService implements Service {
	public void answer(Call call) throws Exception {
		String[] ll = String.valueOf(call.param("locations")).split(",");
		try {
			double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
			call.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse><status>OK</status><result>"
					+ "<location><lat>" + lat + "</lat><lng>" + lon + "</lng></location><elevation>"
					+ Gazetteer.nearest(lat, lon).elevation + "</elevation></result></ElevationResponse>");
		} catch (RuntimeException e) {
			call.text("text/xml", "<ElevationResponse><status>INVALID_REQUEST</status></ElevationResponse>");
		}
	}
}
