// Stand-in for Google Maps (needs the Play services host app; Maps is a renderer): told when a map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
