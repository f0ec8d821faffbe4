/*
 * Signs up through Factory.apiService against the backend that the test application started, then
 * signs in over XMPP with the JID it returns. It checks that only the token given at sign-up is
 * accepted as the password. After each test the connection is dropped so that no signed-in state
 * carries over.
 */
package com.misaria.chappy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactorySignInTest {

    @After
    public void disconnect() {
        Factory.disConnect();
    }

    private static User signUp(String mobile, String token) throws Exception {
        JSONObject body = new JSONObject();
        body.put("mobile_number", mobile);
        body.put("auth_token", token);
        return Factory.apiService.registerUserDigitsTOken(body);
    }

    @Test
    public void signsInWithIdIssuedBySignUpAndIsRefusedWithWrongPassword() throws Exception {
        User user = signUp("+1 555 0101", "token=a1,secret=b1");
        // The JID is the digits of the mobile number at the chat domain: "+1 555 0101" gives
        // "15550101".
        assertEquals("15550101@chat.example", user.jabber_id);

        Factory.setupConnectionConfig(user.jabber_id, "token=a1,secret=wrong");
        APP_CONFIG.my_jabber_id = user.jabber_id;
        Factory.setupConnection();
        assertFalse(Factory.signed_in());

        Factory.setupConnectionConfig(user.jabber_id, "token=a1,secret=b1");
        Factory.setupConnection();
        assertTrue(Factory.signed_in());
        // The full JID carries the GizPub resource after the bare JID.
        assertEquals(user.jabber_id + "/GizPub", Factory.mXmppConnection.getUser());
    }
}
