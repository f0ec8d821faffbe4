/*
 * IntentService whose handler reads the otp string extra from each non-null intent it receives.
 */
package com.misaria.chappy.service;

import android.app.IntentService;
import android.content.Intent;

public class SmsVerificationService extends IntentService {
  private static String TAG = SmsVerificationService.class.getSimpleName();

  public SmsVerificationService() {
    super(SmsVerificationService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      intent.getStringExtra("otp");
    }
  }
}
