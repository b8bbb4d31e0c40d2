/*
 * Gets the device position through the Location API and keeps it current. It tries a provider from
 * the Nokia utility, then falls back to one chosen by Criteria, and waits up to 120 seconds for a
 * first fix. Each fix stores lat/lon and sets Location.update, and the getters return them as
 * strings.
 */
import com.nokia.mid.location.LocationUtil;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class LocationApi implements LocationListener {

	double lat, lon;
	public LocationApi() { }
	public void getCoordinates() throws Throwable
	{
  		LocationProvider lp;
		try
		{
			// Any throwable here leaves lp null, which triggers the Criteria lookup.
			lp = LocationUtil.getLocationProvider(new int[] {393224}, null);
			if (lp == null)
				lp = LocationUtil.getLocationProvider(null, null);
		}
		catch(Throwable e)
		{
 			lp = null;   
		}
		if (lp == null)
		{
			Criteria c = new Criteria(); // look for rules for choosing location provider
			c.setPreferredPowerConsumption(Criteria.NO_REQUIREMENT);
			c.setSpeedAndCourseRequired(true);
  			lp = LocationProvider.getInstance(c); // location provider suitable for our needs
 		}
 		javax.microedition.location.Location l = lp.getLocation(120);
 		QualifiedCoordinates qc = l.getQualifiedCoordinates();
 		lat = qc.getLatitude();
  		lon = qc.getLongitude();
  		Location.update = true;
 		// With -1 for interval, timeout and max age, the provider's defaults apply.
 		lp.setLocationListener(this, -1, -1, -1);
	}
    public String getLatitude()
 	{
 		return String.valueOf(lat);
 	}
 	public String getLongitude()
 	{
 		return String.valueOf(lon);
 	}
 	public void providerStateChanged(LocationProvider lp, int newState) { }
 	public void locationUpdated(LocationProvider lp, javax.microedition.location.Location l)
    {
 		QualifiedCoordinates qc = l.getQualifiedCoordinates();
 		// Updates without coordinates are ignored.
 		if (qc != null)
   		{
   			lat = qc.getLatitude();
 			lon = qc.getLongitude();
   			Location.update = true;
   		}
  	}
}
