/*
 * Uploads the signed-in user's profile picture in two network steps and then records the result
 * locally. upload_self_profile_image checks that the file exists and the user is signed in, then
 * asks for an upload slot with an IQ carrying file name, size and content type; the reply's "put"
 * and "get" URLs start an UploadProfileImageTask. Its doInBackground hands the file and put URL to
 * UploadFileService with a Bundle of user id, local path and get URL, and the after-upload
 * listener reads those back to store the get URL, local path and a thumbnail on the DB_User before
 * calling Factory.updateProfileInfo. The catch blocks, the slot exception callback and the else
 * branch post a CONTACT_UPDATED EventBus message with an error_msg.
 */
package com.misaria.chappy.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.iq.ActionDataIq;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.service.UploadFileService;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.ImageTransferUtil;
import com.misaria.chappy.util.NetworkUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

public class UploadProfileImageTask extends AsyncTask<Void, Void, Void> {
    static private String TAG="UploadProfileImageTask:";

    private final String user_id;
    private final String local_file_url;
    /**
     * Upload target taken from the slot reply's "put" value.
     */
    private String putUrl=null;
    /**
     * Download address from the slot reply's "get" value; it becomes the user's pic_url after the
     * upload.
     */
    private final String getUrl;


    public UploadProfileImageTask(String user_id, String local_file_url, String putUrl, String getUrl) {
        this.user_id = user_id;
        this.local_file_url = local_file_url;
        this.putUrl = putUrl;
        this.getUrl = getUrl;


    }


    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Reads user id, path and URL from the packet's data, not from this task's fields, so
            // those values arrive only if UploadFileService passes the Bundle below through to the
            // packet.
            StanzaListener afterUploadCallBack=new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    Log.d(TAG, "processPacket: handing");
                    ActionDataIq actionDataIq = (ActionDataIq) packet;
                    String getUrl = actionDataIq.data.getString("get_url");

                    String user_id=actionDataIq.data.getString("user_id");
                    String local_file_url=actionDataIq.data.getString("local_file_url");
                    Log.d(TAG, "processPacket: local_file_url->"+local_file_url);
                    Log.d(TAG, "processPacket: user_id->"+user_id);

                    // The user row is looked up by the id carried back in the packet.
                    DB_User db_user= DatabaseUtil.instance.get_DB_User(user_id);
                    db_user.setPic_url(getUrl);
                    db_user.setPic_localurl(local_file_url);
                    // The thumbnail goes to the profile thumbnail directory as user id plus
                    // ".jpg", so user "u42" gives a file ending "u42.jpg".
                    try {
                        String thumbnail_localurl = ApplicationConstant.APP_PRIVATE_MEDIA_PROFILE_THUMBNAIL_PATH+user_id+ ".jpg";
                        Bitmap  thumbnail_image = ImageTransferUtil.getThumbnail(local_file_url);
                        ImageTransferUtil.storeBitmap(thumbnail_image,thumbnail_localurl);
                        db_user.setThumbnail(thumbnail_localurl);
                    }catch (OutOfMemoryError exception)
                    {
                        exception.printStackTrace();
                    }


                    // Saves locally first, then pushes the updated profile out.
                    db_user.update();

                        Factory.updateProfileInfo(db_user);




                }
            };

            Log.d(TAG, "doInBackground: user_id->"+user_id);
            Log.d(TAG, "doInBackground: local_file_url->"+local_file_url);
            Log.d(TAG, "doInBackground: getUrl->"+getUrl);

            // These keys must match the ones the after-upload listener reads: user_id,
            // local_file_url and get_url.
            Bundle data=new Bundle();
            data.putString("user_id", user_id);
            data.putString("local_file_url", local_file_url);
            data.putString("get_url",getUrl);


            UploadFileService.uploadFile(local_file_url,putUrl,afterUploadCallBack,data);
        } catch (Exception e) {
            // Covers only exceptions thrown while building or starting the upload; failures inside
            // the after-upload listener do not reach here.
            e.printStackTrace();
            MyEventBusMessage eventBusMsg= new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, user_id);

                eventBusMsg.error_msg= "Couldnot update. Please check your internet connectivity";
            EventBus.getDefault().post(eventBusMsg);
        }
        return null;

    }

    /**
     * Entry point: books an upload slot and leaves the actual upload to a task started from the
     * slot reply.
     */
    public static void upload_self_profile_image(final String user_id, final String local_file_url) {
        Log.d(TAG, "upload_self_profile_image: user_id->"+user_id);
        Log.d(TAG, "upload_self_profile_image: local_file_url->"+local_file_url);

        final File profileImageFile = new File(local_file_url);

        // A missing file and a signed-out user both fall to the else branch, which posts the same
        // connectivity message.
        if (profileImageFile.exists() && Factory.signed_in()) {
            String profileImageFilePath = profileImageFile.getPath();

            Log.d(TAG, "onEvent: profileImageFilePath ->" + profileImageFilePath);

            // The file name is the text after the last "/", so ".../pics/me.jpg" gives "me.jpg";
            // with no "/" lastIndexOf returns -1 and the whole path is kept.
            String filename = profileImageFilePath.substring(profileImageFilePath.lastIndexOf("/") + 1);
            long profileImageFileSize = profileImageFile.length();


            Map<String, String> actionData = new HashMap<String, String>();
            actionData.put("filename", filename);
            // Size in bytes as a decimal string.
            actionData.put("size", ""+profileImageFileSize);
            // Content type is always image/jpeg, whatever the file holds.
            actionData.put("content-type", "image/jpeg");
            actionData.put("forjid", user_id);
            Log.d(TAG, "getNewNick: ->" + actionData.toString());
            MyXmppIqPacket msg = new MyXmppIqPacket(myNS.UPLOAD_SLOT_REQUEST.NS, actionData);


            // Slot requests go to a fixed service JID rather than to the user.
            msg.setTo("files.service.example");
            StanzaListener callback = new StanzaListener() {

                @Override
                public void processPacket(Stanza packet)
                        throws SmackException.NotConnectedException {
                    Log.d(TAG, "processPacket: FILE_UPLOAD_TO");
                    try{
                        ActionDataIq iq = (ActionDataIq) packet;
                        Bundle iqData = iq.data;
                        // The reply's keys are only logged, for inspection.
                        Set<String> keys = iqData.keySet();
                        Log.d(TAG, "processPacket: keys size->"+keys.size());
                        for (String key : keys) {
                            Log.d(TAG, "processPacket: key->"+key);
                        }
                        // The slot reply names its URLs "get" and "put", unlike the "get_url" key
                        // used in the upload Bundle.
                        String getUrl = iqData.getString("get");
                        String putUrl = iqData.getString("put");
                        String connectivity_status=NetworkUtil.getConnectivityStatusString();
                        Log.d(TAG, "doInBackground: NetworkUtil.getConnectivityStatus()->"+connectivity_status);

                        UploadProfileImageTask uploadProfileImageTask = new UploadProfileImageTask(user_id, local_file_url, putUrl, getUrl);

                        // The upload runs in a new AsyncTask, off the thread that delivered the
                        // slot reply.
                        uploadProfileImageTask.execute();
                    }
                    catch (Exception e)
                    {
                        // Reached when, for example, the reply is not an ActionDataIq and the cast
                        // fails.
                        e.printStackTrace();
                        MyEventBusMessage eventBusMsg= new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, user_id);

                            eventBusMsg.error_msg= "Cannot update. Please check your internet connectivity";
                        EventBus.getDefault().post(eventBusMsg);
                    }

                }
            };
            // Runs when the slot request itself fails; no task is started then.
            ExceptionCallback exceptionCallback = new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    Log.e(TAG, "UPLOAD_SLOT_BOOKING processException: " + exception.getMessage());
                    MyEventBusMessage eventBusMsg= new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, user_id);

                        eventBusMsg.error_msg= "Cannot update. Please check your internet connectivity";
                    EventBus.getDefault().post(eventBusMsg);
                }
            };

            Factory.sendIqWithResponseCallback(msg, callback, exceptionCallback);

        }
        else
        {
            MyEventBusMessage eventBusMsg= new MyEventBusMessage(MyEventBusMessage.event_type.CONTACT_UPDATED, user_id);

                eventBusMsg.error_msg= "Cannot update. Please check your internet connectivity";
            EventBus.getDefault().post(eventBusMsg);
        }
    }




}
