// Stand-in for Google's Nearby Connections client: an app that may answer an advertisement.
package com.google.android.gms.nearby.connection;

public class AppIdentifier {
    private final String identifier;

    public AppIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
