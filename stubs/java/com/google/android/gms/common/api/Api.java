// Stand-in for Google Play services' client: names an API a client is built for.
package com.google.android.gms.common.api;

public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
