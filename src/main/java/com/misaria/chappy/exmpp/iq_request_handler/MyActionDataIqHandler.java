/*
 * Handles incoming action-data IQs: it casts the request to ActionDataIq, logs each entry, and
 * hands the sender address and the Bundle to ActionDataUtil.use. If that succeeds, get and set
 * requests are answered with an empty result IQ, while result and error packets get null. Any
 * exception, including a failed cast, ends the handling with an internal-server-error reply
 * instead.
 */
package com.misaria.chappy.exmpp.iq_request_handler;

import android.util.Log;

import com.misaria.chappy.exmpp.MyIqRequestHandler;
import com.misaria.chappy.exmpp.iq.ActionDataIq;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.util.ActionDataUtil;

import java.util.Set;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

public class MyActionDataIqHandler extends MyIqRequestHandler {

    private static final String TAG = "MyActionDataIqHandler";

    public MyActionDataIqHandler(String element, String namespace, IQ.Type type, Mode mode) {
        super(element, namespace, type, mode);
    }
    public MyActionDataIqHandler(myNS.NS ns) {
        // Fills in element, namespace and type from the descriptor and always uses async mode.
        this(ns.ElementName, ns.NS, ns.QueryType, IQRequestHandler.Mode.async);
    }
    public static void registerAsHandler(AbstractXMPPConnection mXmppConnection) {
    }

    @Override
    public IQ handleIQRequest(IQ iqRequest) {



        try {
            String from_userbare = iqRequest.getFrom();

            // Throws if the parser produced a different IQ class; the catch below turns that into
            // the error reply.
            ActionDataIq actionDataIq = (ActionDataIq) iqRequest;
            Set<String> keyset = actionDataIq.data.keySet();
            for (String key : keyset
                    ) {
                Log.v(TAG, "user:" + key + "->" + actionDataIq.data.get(key));

            }
            ActionDataUtil.use( from_userbare,actionDataIq.data );
        } catch (Exception e) {
            Log.e(TAG, "handleIQRequest: " + e.getLocalizedMessage());
            e.printStackTrace();
            // The data was not handed on, so the sender is told so instead of a result.
            return IQ.createErrorResponse(iqRequest, new XMPPError(XMPPError.Condition.internal_server_error));
        }
        Log.d(TAG, "handleIQRequest: iqRequest.getType()->"+iqRequest.getType().name());
        IQ response = null;
        // Answering a result or error would send a reply to a reply, so these get a null response.
        if (iqRequest.getType() == IQ.Type.result || iqRequest.getType() == IQ.Type.error) {
            // results and errors need no reply
        } else {
            Log.d(TAG, "handleIQRequest: iqRequest.making respone->");

            response = IQ.createResultIQ(iqRequest);

        }

        return response;
    }

}
