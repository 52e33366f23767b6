// Stand-in for Google Play services (needs the Play services host app): names an API a client uses.
package com.google.android.gms.common.api;

public final class Api {
}
