// Stand-in for Branch's deep-link and attribution client (it would send to Branch's servers):
// keeps the identity and logs; nothing is sent.
package io.branch.referral;

import android.content.Context;
import android.util.Log;

public class Branch {
    private static final String TAG = "BranchStandIn";
    private static Branch instance;
    private String identity;

    /** Null until getAutoInstance has set the client up. */
    public static Branch getInstance() {
        return instance;
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
        Log.i(TAG, "setIdentity " + identity);
    }

    public void closeSession() {
        Log.i(TAG, "closeSession for " + identity);
    }
}
