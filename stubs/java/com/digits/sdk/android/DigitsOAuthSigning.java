// Stand-in for the Digits phone sign-in SDK (not served by any registry): the OAuth Echo headers
// (OAuth 1.0a, HMAC-SHA1) that let a server check a session's credentials.
package com.digits.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DigitsOAuthSigning {
    /**
     * The provider URL is a fixed host that is not the real Digits service's account endpoint. A
     * server that follows X-Auth-Service-Provider to check these headers will call this host, not
     * Digits.
     */
    static final String VERIFY_CREDENTIALS_URL = "https://digits.example/1.1/sdk/account.json";
    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    public DigitsOAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("oauth_consumer_key", authConfig.getConsumerKey());
        params.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        params.put("oauth_token", authToken.token);
        params.put("oauth_version", "1.0");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(encode(p.getKey())).append('=').append(encode(p.getValue()));
        }
        String base = "GET&" + encode(VERIFY_CREDENTIALS_URL) + "&" + encode(query.toString());
        String key = encode(authConfig.getConsumerSecret()) + "&" + encode(authToken.secret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            params.put("oauth_signature", android.util.Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> p : params.entrySet()) {
            header.append(header.length() == 6 ? "" : ", ").append(encode(p.getKey())).append("=\"").append(encode(p.getValue())).append('"');
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Service-Provider", VERIFY_CREDENTIALS_URL);
        headers.put("X-Verify-Credentials-Authorization", header.toString());
        return headers;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
