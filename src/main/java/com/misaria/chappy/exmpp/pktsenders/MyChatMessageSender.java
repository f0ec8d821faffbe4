/*
 * Builds chat messages as XMPP IQ "set" packets whose payload is a flat string map in the
 * ACTION_DATA namespace, and creates the local DB_Message rows they are built from. The text,
 * contact and image creators insert a row and then refresh the conversation user, APP_CACHE and
 * EventBus listeners. The text and contact creators also pass the row to sendMessageToServer,
 * while the image creator hands it to UploadFileService. sendMessageToServer does nothing unless
 * the row's needs_push flag is set. It then sends either a revert packet or a content packet, and
 * the success callbacks clear needs_push so an acknowledged row is not pushed again.
 */
package com.misaria.chappy.exmpp.pktsenders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.misaria.chappy.actions.MessageActionHandler;
import com.misaria.chappy.cache.APP_CACHE;
import com.misaria.chappy.database.DB_Event;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_Topic;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.service.UploadFileService;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.ExmppPktConstants;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.ImageTransferUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class MyChatMessageSender {

	private final static String TAG = "ChatMsgSender";
 
	/**
	 * Sends a revert for an already created message, identified by its local row id as "mid", the
	 * same key the content packet used. Success clears needs_push; failure sets it back to true,
	 * so the row stays pending.
	 */
	public static void revertMessage(final DB_Message dbMessage, DB_User messageConversationUser) {
		final long dbMessageId = dbMessage.getId();
		final Map<String, String> messageData = new HashMap<String, String>();
		messageData.put("data_type", ExmppPktConstants.data_type.msg.name());

		messageData.put("msg_type", MessageActionHandler.MSG_TYPE.revert.name());

		// The id is sent as a decimal string, e.g. row 42 becomes "42".
		messageData.put("mid", dbMessageId+"");

		// "gid" is added only for group conversations; one-to-one packets are identified by the
		// recipient address alone.
		if (messageConversationUser.getIs_group()) {
			messageData.put("gid", messageConversationUser.getUser_id());
		}

		final MyXmppIqPacket msg = new MyXmppIqPacket(myNS.ACTION_DATA.NS, messageData);
		msg.setType(IQ.Type.set);
		msg.setTo(messageConversationUser.getUser_id());

		StanzaListener callback = new StanzaListener() {
			@Override
			public void processPacket(Stanza packet)
					throws SmackException.NotConnectedException {
				Log.d(TAG, "processPacket: set_jid_info success");
				dbMessage.setNeeds_push(false);
				dbMessage.update();
			}
		};
		ExceptionCallback exceptionCallback = new ExceptionCallback() {

			@Override
			public void processException(Exception exception) {
				// TODO: show error message to user
				dbMessage.setNeeds_push(true);
				dbMessage.update();

				Log.e(TAG, "processException1: "+dbMessage.getMessage());
				Log.e(TAG, "processException0: "+exception.getMessage());
			}
		};

		Factory.sendIqWithResponseCallback(msg, callback, exceptionCallback);
	}

	/**
	 * load returns null for an unknown id, and the next overload then skips the send.
	 */
	public static void sendMessageToServer(Context context,long dbMessageId) {
		DB_Message dbMessage= DBHelper.getDaoSession().getDB_MessageDao().load(dbMessageId);
		sendMessageToServer(context,dbMessage);
	}
	/**
	 * The recipient is taken from the message's own conversation relation.
	 */
	public static void sendMessageToServer(Context context,DB_Message dbMessage) {
		if(dbMessage!=null) {
			DB_User conversationUser = dbMessage.getConversation();
			sendMessageToServer(context,dbMessage,conversationUser);
		}
	}

	/**
	 * messageConversationUser is dereferenced unconditionally, so callers must pass a non-null
	 * conversation.
	 */
	public static void sendMessageToServer(Context context,final DB_Message dbMessage,DB_User messageConversationUser) {

		if (dbMessage == null || !dbMessage.getNeeds_push()) return;

		// A reverted flag takes precedence over content, so a reverted media message sends only
		// the revert and never triggers an upload.
		if(dbMessage.getReverted()){
            revertMessage(dbMessage, messageConversationUser);
		}else {
			String mime_type = dbMessage.getMedia_mime_type();
			if (mime_type != null) {
				// images are uploaded first; the message is sent once a remote url exists
				if (UploadFileService.MIME_TYPE.IMAGE_JPEG.toString().equals(mime_type) ||
						mime_type.equals("jpg")) {
					String remoteUrl = dbMessage.getRemote_resource();
					if (remoteUrl == null) {
						UploadFileService.uploadLocalFile(context, dbMessage);
						return;
					}
				} else if (UploadFileService.MIME_TYPE.CONTACT.toString().equals(mime_type)) {
				}
			}
			// Captured as final locals because the asynchronous callbacks below run after this
			// method returns.
			final long dbMessageId = dbMessage.getId();

			final Long messageConversationId = messageConversationUser.getId();

			Map<String, String> messageData = new HashMap<String, String>();
			messageData.put("data_type", ExmppPktConstants.data_type.msg.name());

			// Media messages also use msg_type "txt"; the receiver tells them apart by the extra
			// "mime_type" and media keys.
			messageData.put("msg_type", MessageActionHandler.MSG_TYPE.txt.name());

			messageData.put("mid", dbMessageId + "");

			if (messageConversationUser.getIs_group()) {
				messageData.put("gid", messageConversationUser.getUser_id());
			}
			messageData.put("msg", dbMessage.getMessage());
			if (mime_type != null) {
				if(UploadFileService.MIME_TYPE.IMAGE_JPEG.getType().equals(mime_type)||mime_type.equals("jpg")){
					String remoteUrl = dbMessage.getRemote_resource();


					messageData.put("mime_type", mime_type);

					messageData.put("get_url", remoteUrl);
					// media_size becomes a decimal string, e.g. a 20480-byte file gives "20480".
					messageData.put("thumbnail", dbMessage.getRemote_thumbnail());
					messageData.put("media_size", dbMessage.getMedia_size()+"");
					messageData.put("media_name", dbMessage.getMedia_name());
				}
				else if(UploadFileService.MIME_TYPE.CONTACT.getType().equals(mime_type)){
					String remoteUrl = dbMessage.getRemote_resource();
					messageData.put("mime_type", mime_type);
					messageData.put("get_url", remoteUrl);
					// The key is omitted rather than sent with a null value when there is no media
					// name.
					if(dbMessage.getMedia_name()!=null)
					messageData.put("media_name", dbMessage.getMedia_name());
				}
				else if(UploadFileService.MIME_TYPE.CALENDER.getType().equals(mime_type)){
					// for calendar messages the media size holds the event id
					long event_id = dbMessage.getMedia_size();
					DB_Event event = DBHelper.getDaoSession().getDB_EventDao().load(event_id);
					// When the event row is missing, the packet goes out with no event_* keys.
					if(event!=null) {
						messageData.put("event_title", event.getTitle());
						// Start and end times are sent as epoch milliseconds.
						messageData.put("event_start_time", event.getStart_time().getTime()+"");
						messageData.put("event_end_time", event.getEnd_time().getTime()+"");
						messageData.put("event_timezone", event.getTimezone());
						messageData.put("event_duration", event.getDuration()+"");
						messageData.put("event_longitude", event.getLongitude()+"");
						messageData.put("event_latitude", event.getLatitude()+"");
						messageData.put("event_address", event.getAddress());
						messageData.put("event_description", event.getDescription());
					}
				}
			}

			DB_Topic messageTopic = dbMessage.getTopic();
			if (messageTopic != null) {
				// The topic is sent by name, not by its local id.
				messageData.put("topic", messageTopic.getName());
			}
			// Serialized as "true" or "false".
			messageData.put("meta", dbMessage.getIs_meta()+"");

			// send_time is the device clock when the packet is built, not the row's creation date,
			// so a resend carries a newer time.
			messageData.put("send_time", new Date().getTime()+"");

			Log.d(TAG, "sendMessageToServer: messageData->"+messageData.toString());
			final MyXmppIqPacket msg = new MyXmppIqPacket(myNS.ACTION_DATA.NS, messageData);
			msg.setType(IQ.Type.set);
			Log.d(TAG, "sendMessageToServer: messageConversationUser.getUser_id()->"+messageConversationUser.getUser_id());
			msg.setTo(messageConversationUser.getUser_id());

			// The row is reloaded by id instead of reusing the captured dbMessage, so the update
			// works on the current database state.
			StanzaListener callback = new StanzaListener() {
				@Override
				public void processPacket(Stanza packet)
						throws SmackException.NotConnectedException {
					Log.d(TAG, "processPacket: set_jid_info success");
					DB_MessageDao messageDao = DBHelper.getDaoSession().getDB_MessageDao();
					DB_Message message = messageDao.load(dbMessageId);
					// A row deleted before the server's reply has nothing left to update.
					if (message != null && message.getNeeds_push()) {
						// The send and server-receipt timestamps both become the local time at
						// which the acknowledgement arrived, replacing the Date(0) placeholders
						// set at creation.
						message.setSend_timestamp(new Date());
						message.setNeeds_push(false);
						message.setReceipt_server_timestamp(new Date());
						messageDao.update(message);
						// The needs_push check above means a repeated acknowledgement posts
						// MESSAGE_SEND only once.
						EventBus.getDefault().post(new MyEventBusMessage(messageConversationId, dbMessageId,
								MyEventBusMessage.event_type.MESSAGE_SEND));
					}
				}
			};
			// Failure only logs; needs_push stays true, so the row remains eligible for a later
			// sendMessageToServer call.
			ExceptionCallback exceptionCallback = new ExceptionCallback() {

				@Override
				public void processException(Exception exception) {
					// TODO: show error message to user and enable current input settings
					Log.e(TAG, "processException1: " + dbMessage.getMessage());
					Log.e(TAG, "processException1: " + exception.getMessage());
				}
			};

			Factory.sendIqWithResponseCallback(msg, callback, exceptionCallback);
		}

	}
	/**
	 * Empty strings for mobile or nick are normalized to null, and the mobile number is read only
	 * when shareMobileNoAlso is true.
	 */
	public static DB_Message sendContactMessage(Context context, DB_User conversationUser2Send, DB_User dbUserShared, boolean shareMobileNoAlso){
		String mobile = null;
		if(shareMobileNoAlso) {
			mobile = dbUserShared.getMobile();
			if (mobile != null && mobile.isEmpty()) {
				mobile = null;
			}
		}
		String nick = dbUserShared.getNick();
		Log.d(TAG, "onListFragmentInteraction: nick->"+nick);

		if(nick!=null && nick.isEmpty()){
			nick = null;
		}
		DB_MessageDao messageDao = DBHelper.getDaoSession().getDB_MessageDao();
        // The mobile number occupies the constructor slot that sendImageMessage fills with the
        // file name, and the CONTACT type occupies the slot that sendImageMessage fills with the
        // file extension. Four timestamps start at Date(0) as placeholders, and the topic id is 0.
        DB_Message dbMessage = new DB_Message(null, conversationUser2Send.getId(), null, null, true,
                true, dbUserShared.getDisplay_name(), new Date(),
                null, UploadFileService.MIME_TYPE.CONTACT.toString(), null, 0L, mobile,
                null, null, null, null,nick, new Date(0), new Date(0), new Date(0),
                new Date(0),false,false,false,false, 0L);

        // The row is created with a null id, so insertOrReplace assigns a new key and its returned
        // row id becomes the entity's id.
        dbMessage.setId(messageDao.insertOrReplace(dbMessage));

		if (dbMessage.getId()!=null) {
            sendMessageToServer(context,dbMessage,conversationUser2Send);
		}
		// These steps run right after the send is only queued; the acknowledgement updates the row
		// later through the callback.
		conversationUser2Send.setLast_msg_timestamp(new Date());
		conversationUser2Send.setShow_in_main_list(true);
		conversationUser2Send.update();
		APP_CACHE.putLastMessage(dbMessage.getCid(),dbMessage);
		APP_CACHE.reloadVisibleConversationUsers();
		// Clearing the cached message list before loadDbUserMessages forces the list to be read
		// again, so it includes the new row.
		conversationUser2Send.resetMessages();
		MyFragmentParent.loadDbUserMessages(conversationUser2Send);
		MyEventBusMessage eventBusMessage=  new MyEventBusMessage(conversationUser2Send.getId(),
				dbMessage.getId(),
				MyEventBusMessage.event_type.RELOAD_CHAT_MESSAGE);
		EventBus.getDefault().post(eventBusMessage);
		return dbMessage;
	}
    /**
     * Unlike sendContactMessage, this path does not reload visible conversations or post
     * RELOAD_CHAT_MESSAGE; it updates only the conversation user and the last-message cache.
     */
    public static DB_Message sendTxtMessage(Context context, DB_User conversationUser, String message2Send, long mTopicId){
        DB_MessageDao messageDao = DBHelper.getDaoSession().getDB_MessageDao();
        DB_Message dbMessage = new DB_Message(null, conversationUser.getId(), null, null, true,
                true, message2Send, new Date(),
                null, null, null, 0L, null,
                null, null, null, null,null, new Date(0), new Date(0), new Date(0),
                new Date(0),false,false,false,false, mTopicId);

        dbMessage.setId(messageDao.insertOrReplace(dbMessage));

        if (dbMessage.getId()!=null) {
            sendMessageToServer(context,dbMessage,conversationUser);

        }
        conversationUser.setLast_msg_timestamp(new Date());
        conversationUser.setShow_in_main_list(true);
        conversationUser.update();
        APP_CACHE.putLastMessage(dbMessage.getCid(),dbMessage);
        return dbMessage;
    }

	/**
	 * Runs on the caller's thread and does file and bitmap work there. Unlike the other creators,
	 * it never calls sendMessageToServer directly; the row goes to UploadFileService instead.
	 */
	public static void sendImageMessage(final Context context, DB_User conversationUser, final long mTopicId, String message2send, final String mFilename){

		// TODO: move to a background thread


		final long mConversationId = conversationUser.getId();
		// A null result means the file's bounds could not be read, and in that case nothing is
		// stored or sent.
		final BitmapFactory.Options avatar = ImageTransferUtil.getBitmapLoadBounds(mFilename);
		Log.d(TAG, "sendImageMessage: avatar is null->" + (avatar == null));

		if (avatar != null) {
			Log.d(TAG, "createFileForExternalBitmap: avatar.getWidth()->" + avatar.outWidth);
			Log.d(TAG, "createFileForExternalBitmap: avatar.getHeight()->" + avatar.outHeight);
			Log.d(TAG, "sendImageMessage: gettingThumbnail");
			Bitmap thumbnail = ImageTransferUtil.getThumbnail(mFilename);
			// Passing null asks the utility to generate a thumbnail file name under the private
			// thumbnail directory.
			String mThumbnailLocalUrl = ImageTransferUtil.getFilename(null, ApplicationConstant.APP_PRIVATE_MEDIA_MESSAGE_THUMBNAIL_PATH);
			ImageTransferUtil.storeBitmap(thumbnail, mThumbnailLocalUrl);
			Log.d(TAG, "sendImageMessage: thumbnailUrl->" + mThumbnailLocalUrl);

			// One Date(0) instance fills all four timestamp placeholders.
			Date date = new Date(0);
			File file = new File(mFilename);
			String mMedia_name = file.getName();
			String mimeType = UploadFileService.MIME_TYPE.IMAGE_JPEG.getType();

            DB_Message dbMessage =new DB_Message(null, mConversationId, null, 0L,
                    true, true, message2send, new Date(), mFilename, MimeTypeMap.getFileExtensionFromUrl(mFilename),
                    mimeType, file.length(), mMedia_name, null, null, mThumbnailLocalUrl,
                    null, null, date, date,
                    date, date,false,false,false,false,
                    mTopicId);

            // Plain insert, unlike insertOrReplace in the other creators; the returned row id
            // becomes the entity id before the row is handed to the uploader.
            final long dbMessageId = DBHelper.getDaoSession().getDB_MessageDao().insert(dbMessage);
            Log.d(TAG, "sendMessageToServer: ->"+dbMessageId);
            dbMessage.setId(dbMessageId);
			MyEventBusMessage eventBusMessage=  new MyEventBusMessage(conversationUser.getId(),
					dbMessageId,
					MyEventBusMessage.event_type.RELOAD_CHAT_MESSAGE);
			// The reload event is posted before the upload starts, so the chat can show the
			// message while the file is still uploading.
			EventBus.getDefault().post(eventBusMessage);
            conversationUser.setLast_msg_timestamp(new Date());
            conversationUser.setShow_in_main_list(true);
            conversationUser.update();
            UploadFileService.uploadLocalFile(context, dbMessage);
            APP_CACHE.putLastMessage(dbMessage.getCid(), dbMessage);
            APP_CACHE.reloadVisibleConversationUsers();
        }
	}
}
