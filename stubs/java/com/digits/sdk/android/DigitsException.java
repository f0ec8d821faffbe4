// Stand-in for the Digits phone sign-in SDK (not served by any registry): a failed sign-in.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {
    public DigitsException(String message) {
        super(message);
    }
}
