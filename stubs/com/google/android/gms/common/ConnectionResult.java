// Stand-in for Google Play services' ConnectionResult (play-services-base, a Google Maven AAR).
// The code only names the type in OnConnectionFailedListener; the stand-in never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
