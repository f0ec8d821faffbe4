// Stand-in for Google's App Invites client (not served): builds the invite Intent with its title,
// message, deep link and image, and reads the sent invitations' ids back from a result Intent.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {
    public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = resultCode == Activity.RESULT_OK && result != null
                ? result.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
        return ids != null ? ids : new String[0];
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent(ACTION_APP_INVITE);

        public IntentBuilder(String title) {
            intent.putExtra("title", title);
        }

        public IntentBuilder setMessage(String message) {
            intent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("deepLink", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri image) {
            intent.putExtra("customImage", image);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
