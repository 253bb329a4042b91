// Stand-in for Play services' LocationServices (play-services-location), whose fused provider needs Google
// Play services, which these machines lack: hands out a FusedLocationProviderClient backed by LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
