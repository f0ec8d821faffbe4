/*
 * IQ that carries a Bundle of named values and writes each one as a child element holding its
 * string value.
 */
package com.misaria.chappy.exmpp.iq;

import android.os.Bundle;

import java.util.Set;

import org.jivesoftware.smack.packet.IQ;

public class ActionDataIq extends IQ   {
    public ActionDataIq(String childElementName, String childElementNamespace) {
        super(childElementName, childElementNamespace);
    }

    /**
     * Starts as an empty Bundle for every constructor, including the copy constructor; setData
     * replaces it.
     */
    public Bundle data = new Bundle();
    public ActionDataIq(IQ iq) {
        super(iq);

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Smack has opened this IQ's own element; it is closed after the entries, one element each.
        xml.rightAngleBracket();

        Set<String> keys = data.keySet();
        for (String key : keys) {
            // Values are read with getString, so each entry is expected to hold a String.
            xml.element(key, data.getString(key));
        }
        return xml;
    }

    public Bundle getData() {
        return data;
    }

    public void setData(Bundle data) {
        this.data = data;
    }
}
