/*
 * Holds the data_type key name and its allowed values.
 */
package com.misaria.chappy.util;

public class ExmppPktConstants {
    public enum data_type {
        msg, info,company_action, sync
    }
    public static final String data_type_key = "data_type";
}
