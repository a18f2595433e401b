/*
 * Stand-in for Google Play services' ConnectionResult: only the type that
 * GoogleApiClient.OnConnectionFailedListener passes on.
 */
package com.google.android.gms.common;

/**
 * No members here; Play services' class carries an error code.
 */
public class ConnectionResult {
}
