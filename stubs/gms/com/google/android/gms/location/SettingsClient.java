// Stand-in for Google Play services location (needs the Play services host app): the location settings
// client. The app only obtains it; its settings checks go through LocationServices.SettingsApi.
package com.google.android.gms.location;

/**
 * Has no methods, unlike the Play services SettingsClient, which offers checkLocationSettings.
 */
public class SettingsClient {
    SettingsClient() {
    }
}
