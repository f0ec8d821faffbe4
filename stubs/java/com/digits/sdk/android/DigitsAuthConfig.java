// Stand-in for the Digits phone sign-in SDK (not served by any registry): what one sign-in reports to.
package com.digits.sdk.android;

public class DigitsAuthConfig {
    final AuthCallback authCallback;
    final int themeResId;

    private DigitsAuthConfig(AuthCallback authCallback, int themeResId) {
        this.authCallback = authCallback;
        this.themeResId = themeResId;
    }

    public static class Builder {
        private AuthCallback authCallback;
        private int themeResId;

        public Builder withAuthCallBack(AuthCallback authCallback) {
            this.authCallback = authCallback;
            return this;
        }

        public Builder withThemeResId(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public DigitsAuthConfig build() {
            return new DigitsAuthConfig(authCallback, themeResId);
        }
    }
}
