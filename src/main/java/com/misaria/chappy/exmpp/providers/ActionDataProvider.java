/*
 * Parses an IQ payload of flat child elements into an Android Bundle, where each child element's
 * name becomes a key and its text becomes the value. The Bundle is wrapped in an ActionDataIq with
 * element "action" and the ACTION_DATA namespace. Reading stops at the end tag whose name matches
 * the query tag, or at the end of the document.
 */
package com.misaria.chappy.exmpp.providers;

import android.os.Bundle;
import android.util.Log;

import com.misaria.chappy.exmpp.iq.ActionDataIq;
import com.misaria.chappy.exmpp.myNS;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionDataProvider extends IQProvider<ActionDataIq> {

    private static final String TAG = "ActionDataProvider";
    /**
     * Name of the wrapper element: its start tag is skipped and its end tag ends parsing; the
     * one-argument constructor swaps in another name.
     */
    String QueryText = "query";
    final String Namespace = myNS.ACTION_DATA.NS;

    public ActionDataProvider() {
        QueryText = "query";
    }

    public ActionDataProvider(String queryText) {
        QueryText = queryText;
    }


    @Override
    public ActionDataIq parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        Log.v(TAG, "parsing action data packet");
        Bundle bundle = new Bundle();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String name = parser.getName();
            Log.v(TAG, "parse: eventType->"+eventType+"-->name="+name+"-->getAttributeCount->"+parser.getAttributeCount());
            for(int i=0;i<parser.getAttributeCount();i++) {
                Log.v(TAG, "parse: parser.getAttributeName("+i+")->"+parser.getAttributeName(i));
                Log.v(TAG, "parse: parser.getAttributeValue()->"+parser.getAttributeValue(i));
                Log.v(TAG, "parse: parser.getAttributeType()->"+parser.getAttributeType(i));
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (!QueryText.equals(name)){
                        name = parser.getName();
                        // nextText reads an element that holds only text and leaves the parser on
                        // its end tag; a repeated name overwrites the earlier value, so
                        // <a>1</a><a>2</a> leaves a="2".
                        String value  = parser.nextText();
                        bundle.putString(name, value);
                    }
                    break;
                // End of input stops the loop even if the query end tag never appeared.
                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    // fall through
                case XmlPullParser.END_TAG:
                    if (QueryText.equals(parser.getName())){
                        done = true;
                    }
                    break;
                default:

                    break;
            }
        }
        // Element name and namespace are fixed here, whatever QueryText holds.
        ActionDataIq actionDataIq = new ActionDataIq("action",Namespace);
        actionDataIq.setData(bundle);
        Log.v(TAG,"parse: actionDataIq.getType().name()->"+actionDataIq.getType().name());
        return actionDataIq;
    }
}
