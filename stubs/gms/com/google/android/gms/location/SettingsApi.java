// Stand-in for Google Play services location (needs the Play services host app): checks the settings
// against Android's own LocationManager. A high-accuracy request needs the GPS provider, any other
// request GPS or network; when they are off, the resolution opens the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean highAccuracy = false;
        for (LocationRequest locationRequest : request.getRequests()) {
            highAccuracy |= locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        boolean satisfied = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || (!highAccuracy && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        Status status;
        if (satisfied) {
            status = new Status(CommonStatusCodes.SUCCESS);
        } else {
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Resolving opens the settings screen, not the in-app dialog with which Play services
            // turns location on.
            status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null,
                    PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE));
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
