/*
 * Sends one message acknowledgement as an IQ "set" stanza to the original sender's JID, either
 * directly through the static sendAck or on an AsyncTask worker thread through doInBackground. The
 * constructors hold the ack row to send; the conversation-wide form builds a fresh row carrying
 * only the user and conversation ids. sendAck fills a key/value map and picks a response listener
 * by ack kind, and that listener updates or deletes the local ack row, so stored rows track which
 * acks were answered. Nothing is sent unless Factory.signed_in() holds at call time.
 */
package com.misaria.chappy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.misaria.chappy.actions.MessageActionHandler;
import com.misaria.chappy.database.DB_MessageAck;
import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.ExmppPktConstants;
import com.misaria.chappy.util.Factory;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class MessageAckTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "MessageAckTask";

	/**
	 * sendAck's listeners update or delete this same object, so it has to be the row the caller
	 * wants changed.
	 */
	private final DB_MessageAck messageAck2Send;
	private final Long mConversationId;

	private final String userId;


    private final MessageActionHandler.MSG_TYPE msg_type;

	public MessageAckTask(DB_MessageAck messageAck2Send, MessageActionHandler.MSG_TYPE msg_type) {
		this.messageAck2Send = messageAck2Send;
		// The conversation id is read from the row, so this constructor needs a non-null row.
		this.mConversationId=messageAck2Send.getCid();
        this.msg_type=msg_type;
		this.userId=null;
	}
	public MessageAckTask(String userId, long conversationId, MessageActionHandler.MSG_TYPE msg_type) {
		this.userId=userId;
		this.mConversationId=conversationId;
        this.msg_type=msg_type;
		// A conversation-wide ack (ack3) names no message, only the user and conversation.
		this. messageAck2Send=new DB_MessageAck(null, null, false, false, false, userId, conversationId, null);

	}

	/**
	 * Runs on the calling thread; the task form only moves this call onto a background thread.
	 */
	public static void sendAck(final  DB_MessageAck messageAck2Send, MessageActionHandler.MSG_TYPE msg_type){
		if (Factory.signed_in()) {
			// data_type is "msg" for every ack kind; only msg_type, mid, target and listener
			// differ per case.
			Map<String, String> messageData=new HashMap<String, String>();
			messageData.put("data_type", ExmppPktConstants.data_type.msg.name());
			String ackSendTo=null;
			StanzaListener callback=null;
			// A kind not matched below leaves ackSendTo and callback null while the map still gets
			// time and is passed on.
			switch (msg_type){
				// ack1 keeps the row and only sets its delieveryAck flag once the response
				// arrives.
				case ack1:
					messageData.put("data_type", ExmppPktConstants.data_type.msg.name());
					messageData.put("msg_type", MessageActionHandler.MSG_TYPE.ack1.name());
					messageData.put("mid", messageAck2Send.getSender_mid());
					Log.d(TAG, "sending delieveryAck: messageData->"+messageData.toString());
					ackSendTo=messageAck2Send.getSenderjid();
					 callback = new StanzaListener() {
						@Override
						public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
							Log.d(TAG, "processPacket: send ack1 success"+packet.getTo());
							messageAck2Send.setDelieveryAck(true);
							DBHelper.getDaoSession().getDB_MessageAckDao().update(messageAck2Send);
						}
					};
					break;

				// ack2 is the last step for a row: the listener removes it through the DAO.
				case ack2:
					messageData.put("msg_type", msg_type.name());
					messageData.put("mid", messageAck2Send.getSender_mid());
					ackSendTo=messageAck2Send.getSenderjid();
					callback = new StanzaListener() {
						@Override
						public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
							Log.d(TAG, "processPacket: send ack2 success"+packet.getTo());
							DBHelper.getDaoSession().getDB_MessageAckDao().delete(messageAck2Send);
						}
					};
					break;

				// md_ack removes the row through the entity's own delete instead of the DAO.
				case md_ack:
					messageData.put("msg_type", msg_type.name());
					messageData.put("mid", messageAck2Send.getSender_mid());
					ackSendTo=messageAck2Send.getSenderjid();
					callback = new StanzaListener() {
						@Override
						public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
							Log.d(TAG, "processPacket: send md_ack success"+packet.getTo());
							messageAck2Send.delete();
						}
					};
					break;

				// No mid is added, matching the conversation-wide row, whose message fields are
				// null; the listener only logs, so nothing is stored for ack3.
				case ack3:
					messageData.put("msg_type", msg_type.name());
					ackSendTo=messageAck2Send.getSenderjid();
					callback = new StanzaListener() {
						@Override
						public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
							Log.d(TAG, "processPacket: send ack3 success"+packet.getTo());
						}
					};
					break;
			}
			// Send time as a decimal string of epoch milliseconds.
			messageData.put("time", "" +System.currentTimeMillis());
			Log.d(TAG, "sending ack: messageData->"+messageData.toString());
			MyXmppIqPacket msgPkt = new MyXmppIqPacket(myNS.ACTION_DATA.NS, messageData);
			msgPkt.setType(IQ.Type.set);
			msgPkt.setTo(ackSendTo);
			Log.d(TAG, "doInBackground: ackSendTo->"+ackSendTo);
			// Failures are only logged; the row is left as it was, so a failed ack1 keeps
			// delieveryAck false.
			ExceptionCallback exceptionCallback = new ExceptionCallback() {
				@Override
				public void processException(Exception exception) {
					Log.e(TAG, "processException: "+exception.getMessage() );
				}
			};
			Factory.sendIqWithResponseCallback(msgPkt,callback,exceptionCallback);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {


		sendAck(messageAck2Send,msg_type);

		return null;
	}



}
