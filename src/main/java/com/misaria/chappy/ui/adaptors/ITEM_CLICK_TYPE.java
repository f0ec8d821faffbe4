/*
 * The kinds of row touch that the contacts adapters report to their listener.
 */
package com.misaria.chappy.ui.adaptors;

public enum ITEM_CLICK_TYPE {
    CONTENT_CLICK, THUMBNAIL_CLICK,CONTENT_LONG_CLICK
}
