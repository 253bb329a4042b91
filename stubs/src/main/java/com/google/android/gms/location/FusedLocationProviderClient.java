// Stand-in for Play services' FusedLocationProviderClient (play-services-location), whose fused provider needs
// Google Play services, which these machines lack: hands location requests on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /**
     * Requests live in the location service, not in a client, so any client removes them.
     */
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks the GPS provider, else the network or fused one, whichever is enabled, for updates at
     * the request's interval; each location arrives as a LocationResult on the looper. Updates stop
     * after numUpdates results or when the expiration duration has passed.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        String provider = null;
        for (String candidate : new String[] {
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}) {
            if (locationManager.isProviderEnabled(candidate)) {
                provider = candidate;
                break;
            }
        }
        if (provider == null) {
            return Tasks.forException(new IllegalStateException("No location provider is enabled"));
        }

        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            private int count = 0;

            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.of(location));
                if (++count >= request.getNumUpdates()) {
                    removeLocationUpdates(callback);
                }
            }
        };
        try {
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
        } catch (SecurityException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        if (request.expirationDuration != Long.MAX_VALUE) {
            new Handler(looper).postDelayed(() -> {
                synchronized (listeners) {
                    if (listeners.get(callback) != listener) return;
                }
                removeLocationUpdates(callback);
            }, request.expirationDuration);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
