// Stand-in for Play services' LocationCallback (play-services-location), whose fused provider needs Google
// Play services, which these machines lack: receives the locations FusedLocationProviderClient hands on.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
