// Stand-in for Google Play services location (needs the Play services host app): receives fused updates.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
