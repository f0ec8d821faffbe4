// Stand-in for the Digits phone sign-in SDK (not served by any registry): a verified phone number and its token.
package com.digits.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthToken;

public class DigitsSession {
    private final long id;
    private final String phoneNumber;
    private final TwitterAuthToken authToken;

    public DigitsSession(long id, String phoneNumber, TwitterAuthToken authToken) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.authToken = authToken;
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public boolean isValidUser() {
        return phoneNumber != null && !phoneNumber.isEmpty() && authToken != null;
    }
}
