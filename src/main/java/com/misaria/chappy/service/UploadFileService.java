/*
 * Uploads a chat message's media files to remote storage and sends the message once the remote
 * URLs are known. uploadLocalFile starts the service; onHandleIntent loads the message from the
 * database and uploads the thumbnail first when it has no remote thumbnail. That upload's callback
 * saves the URL and re-runs onHandleIntent, which then uploads the main image and, in its
 * callback, saves the remote resource and sends the message. uploadLocalFileWithCallback asks an
 * XMPP upload component for a slot holding get and put URLs, then PUTs the file through uploadFile
 * on an AsyncTask. uploadFile hands the caller's bundle, now holding the get URL, to the callback.
 */
package com.misaria.chappy.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.iq.ActionDataIq;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.exmpp.pktsenders.MyChatMessageSender;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.ImageTransferUtil;
import com.misaria.chappy.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

public class UploadFileService extends IntentService {

    private static final String TAG = "UploadFileService";
    /**
     * Bundle key under which the slot's get URL is passed to the after-upload callbacks, which
     * read it back to store as the message's remote thumbnail or resource.
     */
    public static final String GET_URL_KEY = "get_url";
    private static final String ACTION_UPLOAD_FILE_OF_MESSAGE = "upload_message_media";

    /**
     * Intent extra keys written by uploadLocalFile; onHandleIntent reads the file path, message id
     * and mime type back with the same keys.
     */
    private static final String MIME_TYPE_KEY = "mime_type";
    private static final String DB_MESSAGE_MID_KEY = "mid";
    private static final String DB_MESSAGE_CID_KEY = "cid";
    private static final String LOCAL_FILE_URL_KEY = "localFileUrl";
    private static final String LOCAL_THUMBNAIL_FILE_URL_KEY = "thumbnaillocalFileUrl";

    public UploadFileService() {
        super("UploadFileService");
    }

    /**
     * Only the message id, local media path and mime type are needed later; onHandleIntent reloads
     * the full message by id, so it works on current database state rather than this snapshot.
     */
    public static void uploadLocalFile (Context context, DB_Message message){
        Intent intent = new Intent(context, UploadFileService.class);
        intent.setAction(ACTION_UPLOAD_FILE_OF_MESSAGE);

        intent.putExtra(LOCAL_FILE_URL_KEY, message.getMedia_url());
        intent.putExtra(DB_MESSAGE_CID_KEY, message.getCid());
        intent.putExtra(DB_MESSAGE_MID_KEY, message.getId());
        intent.putExtra(MIME_TYPE_KEY, message.getMedia_mime_type());
        context.startService(intent);
    }


    /**
     * Maps a path's extension to a MIME type through the platform table, for example "photo.jpg"
     * gives extension "jpg" and "image/jpeg"; an unknown or absent extension yields null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * PUTs the whole file to putUrl and, only when the server answers 200, passes data to
     * afterUploadCallBack wrapped in an ActionDataIq. Any other status, for example 201 or 204,
     * throws, so the callback runs only on a 200 response. The callback is called synchronously on
     * the caller's thread.
     */
    public static void uploadFile (String localFileUrl, String putUrl, StanzaListener afterUploadCallBack, Bundle data) throws Exception {
        Log.d(TAG, "uploadFile: localFile->" + localFileUrl);
        File file =  new File(localFileUrl);

        Log.d(TAG, "uploadFile: file.exists->" + file.exists());
        Log.d(TAG, "uploadFile: putUrl->" + putUrl);
        int responseCode;

        // The Content-Type header comes from the file's extension, not from the mime type sent in
        // the slot request.
        String ContentType = getMimeType(localFileUrl);
        URL urlConnectionObj = new URL(putUrl);
        HttpURLConnection httpCon = (HttpURLConnection) urlConnectionObj.openConnection();
        httpCon.setDoInput(true);
        httpCon.setDoOutput(true);
        httpCon.setRequestMethod("PUT");
        httpCon.setRequestProperty("Content-Type", ContentType);
        // Content-Length is taken from the file size; a file that does not exist reports length 0,
        // and opening it below then throws.
        httpCon.setRequestProperty("Content-Length", String.valueOf(file.length()));
        // Asks the storage service to make the uploaded object publicly readable, so the get URL
        // can be fetched without credentials.
        httpCon.setRequestProperty("x-amz-acl", "public-read");
        Log.d(TAG, "uploadFile: ContentType->" + ContentType);

        Map<String, List<String>> reqProps = httpCon.getRequestProperties();
        for (String reqPropsKey :
                reqProps.keySet()){
            Log.d(TAG, "uploadFile: reqPropsKey->" + reqPropsKey + "-->" + reqProps.get(reqPropsKey).toString());
        }
        Log.d(TAG, "uploadFile: httpCon.connect start");
        httpCon.connect();

        Log.d(TAG, "uploadFile: httpCon.connected");
        OutputStream outputStream = httpCon.getOutputStream();
        Log.d(TAG, "uploadFile: outputStream");
        FileInputStream streamFileInputStream = new FileInputStream(file);
        Log.d(TAG, "uploadFile: streamFileInputStream");
        BufferedInputStream streamFileBufferedInputStream = new BufferedInputStream(streamFileInputStream);
        Log.d(TAG, "uploadFile: streamFileBufferedInputStream");

        byte[] streamFileBytes = new byte[32];

        int bytesRead;
        int totalBytesRead=0;

        Log.d(TAG, "uploadFile: totalBytesRead->" + totalBytesRead);

        // Copies in 32-byte chunks until read returns -1 at end of file; totalBytesRead is only
        // logged to compare against Content-Length.
        while ((bytesRead = streamFileBufferedInputStream.read(streamFileBytes)) > 0) {
            outputStream.write(streamFileBytes, 0, bytesRead);
            outputStream.flush();
            totalBytesRead += bytesRead;
        }
        Log.d(TAG, "uploadFile: totalBytesRead->" + totalBytesRead);
        streamFileBufferedInputStream.close();
        outputStream.close();
        Log.d(TAG, "uploadFile: httpCon.getHeaderFields");
        // Reading the header fields waits for the server's response after the body has been
        // written.
        Iterator it = httpCon.getHeaderFields().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> pair = (Map.Entry)it.next();
            System.out.println(pair.getKey() + "=" + pair.getValue());
        }

        Log.d(TAG, "uploadFile: httpCon.getHeaderFields done");
        Log.d(TAG, "uploadFile: httpCon.getResponseMessage()->" + httpCon.getResponseMessage());
        responseCode = httpCon.getResponseCode();
        Log.d(TAG, "uploadFile: responseCode->" + responseCode);
        httpCon.disconnect();
        // Disconnecting first still leaves the already-read response code available for this
        // check.
        if(responseCode != HttpURLConnection.HTTP_OK) {
            throw new Exception("S3 upload not successfull.");
        }

        if (afterUploadCallBack != null){
            // The packet has no routing values; it only carries the bundle so the callback can use
            // the same StanzaListener signature as XMPP replies.
            ActionDataIq uploadResultPkt = new ActionDataIq(null, null);
            uploadResultPkt.data = data;
            afterUploadCallBack.processPacket(uploadResultPkt);
        }
    }

    /**
     * Media types used in upload slot requests; toString returns the raw type string, so toString
     * and mType give the same value.
     */
    public enum MIME_TYPE {
        IMAGE_JPEG("image/jpeg"),
        CONTACT("text/x-vcard"),
        CALENDER("text/calendar");

        private String mType;

        MIME_TYPE(String mType) {
            this.mType = mType;
        }

        public String getType() {
            return mType;
        }

        @Override
        public String toString() {
            return mType;
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String localFileUrl = intent.getStringExtra(LOCAL_FILE_URL_KEY);
            File file = new File(localFileUrl);

            Log.d(TAG, "onHandleIntent: action->" + action);
            if (file.exists()){
                String mime_type = intent.getStringExtra(MIME_TYPE_KEY);
                StanzaListener afterUploadCallBack;
                Log.d(TAG, "onHandleIntent: mime_type->" + mime_type);
                if (ACTION_UPLOAD_FILE_OF_MESSAGE.equals(action)) {
                    // A missing id extra falls back to 0, which is then looked up like any other
                    // id.
                    long messageId = intent.getLongExtra(DB_MESSAGE_MID_KEY, 0);
                    DB_Message db_message = DBHelper.getDaoSession().getDB_MessageDao().load(messageId);
                    String thumbnailUrl_remote = db_message.getRemote_thumbnail();
                    Log.d(TAG, "onHandleIntent: thumbnailUrl_remote->" + thumbnailUrl_remote);
                    if (thumbnailUrl_remote != null){
                        String remoteResource = db_message.getRemote_resource();
                        if (remoteResource != null){
                            // everything is uploaded: send message to chat server
                            MyChatMessageSender.sendMessageToServer(getApplicationContext(),db_message);

                        }else {
                            //thumbnail already uploaded to server, but file wasn't
                            // upload file, store its url as remoteResource, then send message to chat server

                            afterUploadCallBack = new StanzaListener() {
                                @Override
                                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                                    Log.d(TAG, "processPacket: handing");
                                    ActionDataIq pkt = (ActionDataIq) packet;
                                    String getUrl = pkt.data.getString(GET_URL_KEY);
                                    long messageId = pkt.data.getLong("messageId");
                                    DB_MessageDao dao_message = DBHelper.getDaoSession().getDB_MessageDao();
                                    DB_Message db_message = dao_message.load(messageId);
                                    db_message.setRemote_resource(getUrl);
                                    dao_message.update(db_message);
                                    MyChatMessageSender.sendMessageToServer(getApplicationContext(),db_message);
                                }
                            };

                            String mediaUrl = db_message.getMedia_url();

                            // Reads only the image dimensions; null means the file could not be
                            // decoded as a bitmap.
                            BitmapFactory.Options avatar = ImageTransferUtil.getBitmapLoadBounds(mediaUrl);
                            if (avatar == null){
                                // An undecodable image has its media reference cleared and is
                                // marked as not needing a push; no upload or send happens on this
                                // path.
                                db_message.setMedia_url(null);
                                db_message.setNeeds_push(false);
                                DBHelper.getDaoSession().getDB_MessageDao().update(db_message);
                            }else {
                                Log.d(TAG, "createFileForExternalBitmap: avatar.getWidth()->" + avatar.outWidth);
                                Log.d(TAG, "createFileForExternalBitmap: avatar.getHeight()->" + avatar.outHeight);
                                // Recompresses and overwrites the file only when both sides are
                                // large, for example 1000x1200 is rewritten but 700x600 is not,
                                // because the height is not over 816.
                                if ((avatar.outWidth > 612) && (avatar.outHeight > 816)) {
                                    Bitmap avatarBitmap = ImageTransferUtil.getCompressBitmap(mediaUrl);
                                    ImageTransferUtil.storeBitmap(avatarBitmap, mediaUrl);
                                }
                                // Bounds are read again because the file may just have been
                                // rewritten; a failed rewrite is caught here with the same
                                // fallback as above.
                                avatar = ImageTransferUtil.getBitmapLoadBounds(mediaUrl);
                                if (avatar == null){
                                    db_message.setMedia_url(null);
                                    db_message.setNeeds_push(false);
                                    DBHelper.getDaoSession().getDB_MessageDao().update(db_message);
                                }else {
                                    Log.d(TAG, "createFileForExternalBitmap: avatar.getWidth()->" + avatar.outWidth);
                                    Log.d(TAG, "createFileForExternalBitmap: avatar.getHeight()->" + avatar.outHeight);

                                    Bundle data = new Bundle();
                                    data.putLong("messageId", messageId);
                                    data.putString("localFileUrl", mediaUrl);

                                    Log.d(TAG, "onHandleIntent: MIME_TYPE.IMAGE_JPEG.toString()->" + MIME_TYPE.IMAGE_JPEG.toString());
                                    Log.d(TAG, "onHandleIntent: MIME_TYPE.IMAGE_JPEG.mType->" + MIME_TYPE.IMAGE_JPEG.mType);
                                    Log.d(TAG, "onHandleIntent: db_message.getMedia_mime_type()->" + db_message.getMedia_mime_type());

                                    // The slot request always declares JPEG here, regardless of
                                    // the mime type stored on the message.
                                    uploadLocalFileWithCallback(mediaUrl, MIME_TYPE.IMAGE_JPEG.mType, afterUploadCallBack, data);
                                }
                            }




                        }
                    }else {
                        afterUploadCallBack = new StanzaListener() {
                            @Override
                            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                                ActionDataIq pkt = (ActionDataIq) packet;
                                String getUrl = pkt.data.getString(GET_URL_KEY);
                                Log.d(TAG, "processPacket: handing thumbnail successfully uploaded->" + getUrl);
                                long messageId = pkt.data.getLong("messageId");
                                DB_MessageDao dao_message = DBHelper.getDaoSession().getDB_MessageDao();
                                DB_Message db_message = dao_message.load(messageId);
                                db_message.setRemote_thumbnail(getUrl);
                                dao_message.update(db_message);
                                onHandleIntent(intent);
                            }
                        };
                        // upload the thumbnail first; its callback then continues with the image
                        String thumbnailUrl = db_message.getThumbnail();

                        // The bundle carries the message id through the slot request and the PUT
                        // so that the callback can reload the message; uploadLocalFileWithCallback
                        // adds the get URL to it.
                        Bundle data = new Bundle();
                        data.putLong("messageId", messageId);
                        data.putString("localFileUrl", thumbnailUrl);
                        uploadLocalFileWithCallback(thumbnailUrl, MIME_TYPE.IMAGE_JPEG.toString(), afterUploadCallBack, data);
                    }
                }
            }
        }
    }

    /**
     * Sends a slot request with the file name, its size as a decimal string, and the given content
     * type, and waits for the reply asynchronously. The reply's "get" and "put" URLs drive the
     * actual upload. Request failures are only logged, so the callback never runs and the
     * message's remote fields stay unset.
     */
    private void uploadLocalFileWithCallback(String localFileUrl, String mime_type, final StanzaListener afterUploadCallBack, final Bundle data) {
        final File file = new File(localFileUrl);
        final String filename =  file.getName();
        final long profileImageFileSize = file.length();

        Map<String, String> actionData = new HashMap<>();
        actionData.put("filename", filename);
        actionData.put("size", "" + profileImageFileSize);
        actionData.put("content-type", mime_type);
        Log.d(TAG, "upload req: ->" + actionData.toString());

        MyXmppIqPacket msg = new MyXmppIqPacket(myNS.UPLOAD_SLOT_REQUEST.NS, actionData);
        msg.setTo("upload.messaging.example");

        StanzaListener callback = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                Log.d(TAG, "processPacket: FILE_UPLOAD_TO");
                try {
                    ActionDataIq pkt = (ActionDataIq) packet;
                    Bundle data2 = pkt.data;
                    Set<String> keys = data2.keySet();
                    Log.d(TAG, "processPacket: keys size->" +keys.size());
                    for (String key : keys) {
                        Log.d(TAG, "processPacket: key->"+key);
                    }
                    // "put" is where the bytes are sent, and "get" is the address later stored on
                    // the message; a missing key yields null, and the upload then fails inside the
                    // task.
                    final String getUrl = data2.getString("get");
                    final String putUrl = data2.getString("put");
                    Log.d(TAG, "processPacket: getUrl->" +getUrl);
                    Log.d(TAG, "processPacket: putUrl->" +putUrl);

                    final String getUrl_thumbnail = data2.getString("get");
                    final String putUrl_thumbnail = data2.getString("put");
                    Log.d(TAG, "processPacket: getUrl_thumbnail->" +getUrl_thumbnail);
                    Log.d(TAG, "processPacket: putUrl_thumbnail->" +putUrl_thumbnail);


                    String connectivityStatus = NetworkUtil.getConnectivityStatusString();
                    Log.d(TAG, "doInBackground: NetworkUtil.getConnectivityStatus()->" + connectivityStatus);

                    // Moves the blocking HTTP PUT off the thread that delivers the IQ reply; the
                    // callback chain, including the recursive onHandleIntent, then continues on
                    // this task's thread.
                    AsyncTask <Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // The get URL is added to the shared bundle before the upload,
                                // because uploadFile passes that bundle unchanged to the callback.
                                data.putString(GET_URL_KEY, getUrl);
                                UploadFileService.uploadFile(localFileUrl, putUrl, afterUploadCallBack, data);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // check network status
                                if(NetworkUtil.CURRENT_NETWORK_STATE != NetworkUtil.NETWORK_STATE.NOT_CONNECTED){
                                    long messageId = data.getLong("messageId");
                                    //try to resend message without file to server.
                                    MyChatMessageSender.sendMessageToServer(getApplicationContext(),messageId);
                                }
                            }
                            return null;
                        }
                    };
                    asyncTask.execute();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ExceptionCallback exceptionCallback = new ExceptionCallback() {
            @Override
            public void processException(Exception exception) {
                Log.e(TAG, "processException1: "+exception.getMessage() );
            }
        };
        // Sends the slot request; callback handles the reply, and exceptionCallback handles errors
        // or a missing reply.
        Factory.sendIqWithResponseCallback(msg,callback, exceptionCallback);
    }

}
