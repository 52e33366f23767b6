// Stand-in for Google Play services location (needs the Play services host app): status codes of a
// settings check (SUCCESS and RESOLUTION_REQUIRED come from CommonStatusCodes).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
