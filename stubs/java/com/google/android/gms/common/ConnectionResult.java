// Stand-in for Google Play services' client (the Play services app is not on these machines): why a connection failed.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
