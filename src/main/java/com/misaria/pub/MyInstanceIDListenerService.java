/*
 * When the push token is refreshed, clears the stored verification time and sent flag, then starts
 * RegistrationIntentService, so the token is sent to the server again.
 */
package com.misaria.pub;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    public MyInstanceIDListenerService() {
    }

    @Override
    public void onTokenRefresh() {
        RegistrationIntentService.resetGcmToken(getApplicationContext());
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
