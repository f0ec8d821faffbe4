/*
 * Feeds XML to ActionDataProvider and checks the Bundle it builds. Each child of the wrapper
 * element becomes a string entry, a repeated child keeps its last value, an empty child gives "",
 * and parsing stops at the wrapper's end tag. One test round-trips the XML that an ActionDataIq
 * writes, and one uses a provider built with another wrapper name.
 */
package com.misaria.chappy.exmpp.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import com.misaria.chappy.exmpp.iq.ActionDataIq;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionDataProviderTest {

    /**
     * The parser starts at the wrapper's start tag, and its current depth is passed as the depth
     * at which the provider stops.
     */
    private static Bundle parse(ActionDataProvider provider, String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.getParserFor(xml);
        ActionDataIq iq = provider.parse(parser, parser.getDepth());
        return iq.getData();
    }

    @Test
    public void flattensQueryChildrenIntoBundleUntilQueryEnds() throws Exception {
        Bundle data = parse(new ActionDataProvider(),
                "<query xmlns='jabber:iq:actiondata'><data_type>msg</data_type>"
                        + "<msg>hi</msg><msg>there</msg><empty/></query><after>x</after>");
        assertEquals("msg", data.getString("data_type"));
        // The second msg element overwrites the first.
        assertEquals("there", data.getString("msg"));
        assertEquals("", data.getString("empty"));
        // Elements after </query> are not read, so the entries are exactly data_type, msg and
        // empty.
        assertNull(data.getString("after"));
        assertEquals(3, data.size());
    }

    @Test
    public void sentIqWritesEachEntryAsItsOwnElementAndParsesBack() throws Exception {
        ActionDataIq sent = new ActionDataIq("query", "jabber:iq:actiondata");
        sent.data.putString("action_type", "jid_info");
        sent.data.putString("name", "Ann");
        // The IQ's own child XML is parsed back. A size of 2 shows that writing added no entries.
        Bundle data = parse(new ActionDataProvider(), sent.getChildElementXML().toString());
        assertEquals("jid_info", data.getString("action_type"));
        assertEquals("Ann", data.getString("name"));
        assertEquals(2, data.size());
    }

    @Test
    public void customWrapperNameEndsParsingAtItsOwnEndTag() throws Exception {
        // A provider built with "slot" stops at </slot>, whatever the namespace.
        Bundle data = parse(new ActionDataProvider("slot"),
                "<slot xmlns='urn:xmpp:http:upload'><put>http://h/p</put><get>http://h/g</get></slot>");
        assertEquals("http://h/p", data.getString("put"));
        assertEquals("http://h/g", data.getString("get"));
    }
}
