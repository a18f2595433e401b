/*
 * Stand-in for Google Play services' GoogleApiClient (not served by the registries this project
 * builds from). It holds only the two callback interfaces that DrawWatchFace implements; nothing
 * here connects to anything.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * No connect, disconnect or Builder here, unlike Play services.
 */
public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }
}
