// Stand-in for Google's Nearby Connections client (not served; no nearby radio here): advertising
// always answers its callback with a failed status.
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;

/**
 * startAdvertising always resolves to an ERROR status, advertises nothing and never calls the
 * listener, unlike the library.
 */
public final class Nearby {
    public static final Api CONNECTIONS_API = new Api("Nearby.CONNECTIONS_API");

    public static final Connections Connections = new Connections() {
        @Override
        public PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name,
                AppMetadata appMetadata, long durationMillis, ConnectionRequestListener listener) {
            final Status failed = new Status(Status.ERROR);
            return new PendingResult<StartAdvertisingResult>(new StartAdvertisingResult() {
                public Status getStatus() {
                    return failed;
                }
            });
        }
    };

    private Nearby() {
    }
}
