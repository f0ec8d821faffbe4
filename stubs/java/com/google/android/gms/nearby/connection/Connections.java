// Stand-in for Google's Nearby Connections client: the calls and listeners the app uses.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Declares only startAdvertising, though the library's Connections interface also has the
 * discovery, connection and messaging calls these listeners serve.
 */
public interface Connections {
    interface StartAdvertisingResult extends Result {
    }

    interface ConnectionRequestListener {
        void onConnectionRequest(String endpointId, String endpointName, String authenticationToken, byte[] payload);
    }

    interface MessageListener {
        void onMessageReceived(String endpointId, byte[] payload, boolean isReliable);

        void onDisconnected(String endpointId);
    }

    interface EndpointDiscoveryListener {
        void onEndpointFound(String endpointId, String deviceId, String endpointName, String serviceDescription);

        void onEndpointLost(String endpointId);
    }

    PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name,
            AppMetadata appMetadata, long durationMillis, ConnectionRequestListener listener);
}
