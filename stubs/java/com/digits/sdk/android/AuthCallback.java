// Stand-in for the Digits phone sign-in SDK (not served by any registry): the result of Digits.authenticate.
package com.digits.sdk.android;

public interface AuthCallback {
    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
