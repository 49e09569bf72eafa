/*
 * Keeps the latest device location in public latitude, longitude and timestamp fields, the
 * timestamp in seconds. requestUpdate registers the shared listener, which overwrites the fields
 * on each fix; getLastupdate fills them from the last known network location only while both
 * coordinates are still 0; stopUpdates unregisters the listener.
 */
package com.draronix.bigol.sensorcamera;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GeoTag {
	private Context mContext;
	private Location lastKnownLocation;
	private LocationManager locationManager;
	public double longitude = 0.0;
	public double latitude = 0.0;
	public long timestamp = 0;
	
	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			timestamp = location.getTime() / 1000;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public GeoTag(Context caller) {
		mContext = caller;
		locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);

	}

	public void requestUpdate() {
		// Register the listener with the Location Manager to receive location
		// updates
		// , minimum time between 2 seconds, minimum distance 10 meters
		try{
		// Updates come at most every 2 seconds and after 10 meters of movement; if the network
		// provider throws, the passive provider is tried with the same limits.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 2000, 10,
				locationListener);
		}catch(Exception e){
			//Try the passive provider it might work
			locationManager.requestLocationUpdates(
					LocationManager.PASSIVE_PROVIDER, 2000, 10,
					locationListener);
		}

	}

	public void getLastupdate() {
		if (latitude == 0 && longitude == 0) {
			// user location service
			try {
				// With no stored location the lookup returns null, reading it throws, and the
				// catch leaves the fields at 0 and getProvider returning an empty string.
				lastKnownLocation = null;
				lastKnownLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				latitude = lastKnownLocation.getLatitude();
				longitude = lastKnownLocation.getLongitude();
				timestamp = lastKnownLocation.getTime() / 1000;
			} catch (Exception e) {

			}

		}
	}

	public String getProvider() {
		String provider = "";
		if (lastKnownLocation != null) {
			provider = lastKnownLocation.getProvider();
		}
		return provider;
	}

	public void stopUpdates() {
		locationManager.removeUpdates(locationListener);
	}

}
