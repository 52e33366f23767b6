// Stand-in for Google Play services location (needs the Play services host app): the fused location
// client. The app only obtains it; it asks it nothing.
package com.google.android.gms.location;

public class FusedLocationProviderClient {
    FusedLocationProviderClient() {
    }
}
