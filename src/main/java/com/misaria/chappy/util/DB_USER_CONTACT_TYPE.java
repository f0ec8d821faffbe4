/*
 * Kinds of contact that a stored user record can be, including the user's own record.
 */
package com.misaria.chappy.util;

public enum  DB_USER_CONTACT_TYPE {
    SELF,
    PERSONAL,
    GROUP,
    CHANNEL,
    COMPANY,
    SHOP,
    SCHOOL,
    PROMOTOR
}
