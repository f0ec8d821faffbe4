// Stand-in for Google's Nearby Connections client: the apps named in an advertisement.
package com.google.android.gms.nearby.connection;

import java.util.List;

public class AppMetadata {
    private final List<AppIdentifier> appIdentifiers;

    public AppMetadata(List<AppIdentifier> appIdentifiers) {
        this.appIdentifiers = appIdentifiers;
    }
}
