// Stand-in for Play services' ConnectionResult: the outcome of a failed GoogleApiClient
// connection. Here it only carries an error code (connections never fail in this stand-in).
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
