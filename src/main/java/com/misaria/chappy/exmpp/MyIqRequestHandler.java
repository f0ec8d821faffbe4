/*
 * Base for the app's IQ request handlers. The myNS.NS constructor takes element name, namespace
 * and IQ type from the descriptor and always uses async mode, while the protected constructor lets
 * subclasses pick all four.
 */
package com.misaria.chappy.exmpp;

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

public abstract class MyIqRequestHandler extends AbstractIqRequestHandler {

    private static final String TAG = "MyIqRequestHandler";

    public  MyIqRequestHandler(myNS.NS  ns) {
        super(ns.ElementName, ns.NS, ns.QueryType, IQRequestHandler.Mode.async);
    }

    protected MyIqRequestHandler(String element, String namespace, IQ.Type type, Mode mode) {
        super(element, namespace, type, mode);
    }

}
