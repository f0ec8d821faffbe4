/*
 * Downloads remote images into local files, records the result in the database through the DAO
 * session from DBHelper, and reports progress and completion on the default EventBus. The task is
 * built for a user: doInBackground checks the URL and hands off to one of three routines, for
 * message media, a user's profile picture plus thumbnail, or other media cached by URL in
 * Downloaded_Media. The static helpers can also be called directly without running the task. Each
 * routine copies the HTTP stream in 1024-byte chunks into a path from
 * ImageTransferUtil.getFilename and closes both streams in a finally block.
 */
package com.misaria.chappy.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.database.Downloaded_Media;
import com.misaria.chappy.database.Downloaded_MediaDao;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.ImageTransferUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadImageTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "DownloadImageTask";
    /**
     * Null for the local user; otherwise the user's pic_url as read, kept even when it is null or
     * shorter than 5 characters, in which case doInBackground downloads nothing.
     */
    private final String url2download;
    /**
     * Topic carried by the FILE_DOWNLOADED event; the constructor sets it to null.
     */
    private final String eventBusTopic;
    private final DB_User mDb_User;
    private final DB_Message mDbMessage;
    private final Context mContext;
    /**
     * Passed to getFilename when choosing the target path for other media; false from the
     * constructor.
     */
    private final boolean isPublicImage;
    /**
     * Shared progress table, message id to percentage (0 to 100). An id is put when a transfer
     * starts and removed when it finishes, fails or returns early, so a present key means a
     * download is under way.
     */
    public static Map<Long, Double> currentlyDownloadingMessageIdStatus = new HashMap<Long, Double>();


    /**
     * Decides at construction whether anything will be fetched, and writes the user's download
     * flag at once when nothing will be.
     */
    public DownloadImageTask(DB_User dbUser, Context context) {
        Log.d(TAG, "DownloadImageTask: dbUser.getUser_id()->" + dbUser.getUser_id());
        Log.d(TAG, "DownloadImageTask: APP_CONFIG.my_jabber_id->" + APP_CONFIG.my_jabber_id);
        mDb_User = dbUser;
        mContext = context;
        eventBusTopic = null;
        isPublicImage = false;
        mDbMessage = null;

        // The local user's own picture is never fetched; clearing need_to_download_pic stops it
        // from being queued again.
        if (dbUser.getUser_id().equals(APP_CONFIG.my_jabber_id)) {
            Log.d(TAG, "DownloadImageTask: SELF IMAGE");
            dbUser.setNeed_to_download_pic(false);
            dbUser.update();
            url2download = null;
        } else {
            url2download = dbUser.getPic_url();
            // Anything under 5 characters cannot be a usable URL; for example "http" (4) is
            // rejected. The record is cleared, but the field keeps the short value.
            if ((url2download == null) || (url2download.length() < 5)) {
                Log.d(TAG, "DownloadImageTask: url2download2->" + url2download + " dbUser_name" + dbUser.getDisplay_name());

                dbUser.setPic_url(null);
                dbUser.setNeed_to_download_pic(false);
                dbUser.update();
            }
        }
    }

    /**
     * Returns null for a null or empty URL, the local path after a successful copy, and the remote
     * URL on any I/O or URL error or when the target file is absent, so a caller always has some
     * address to show.
     */
    public static String downloadThumbnail(String thumbnail_url) {
        if ((thumbnail_url == null) || (thumbnail_url.isEmpty())) {
            return null;
        }
        InputStream input = null;
        FileOutputStream output = null;
        {
            try {
                String fileName = ImageTransferUtil.getFilename(null, false);
                Log.d(TAG, "DownloadImageTask " + "doInBackground: -> " + fileName);
                File output_file = new File(fileName);
                // only downloads into an already existing local file, otherwise the remote url is returned
                if ((output_file != null) && output_file.exists()) {
                    String src = thumbnail_url;
                    Log.d(TAG, "doInBackground: url2download->" + src);
                    URL Image2DownloadUrl = new URL(src);
                    Log.d(TAG, "DownloadImageTask " + "doInBackground: -> " + src);
                    input = Image2DownloadUrl.openConnection().getInputStream();
                    output = new FileOutputStream(output_file);

                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    output.flush();
                    // Returning from inside try still runs the finally block, so both streams are
                    // closed before the caller receives the path.
                    return fileName;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return thumbnail_url;
            } catch (IOException e) {
                e.printStackTrace();
                return thumbnail_url;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return thumbnail_url;
        }
    }

    /**
     * Fetches a message's remote_resource into a public-image path and stores it as media_url.
     * Listeners receive MESSAGE_MEDIA_DOWNLOADED with property 100 when done or skipped, a running
     * percentage while copying, and 0 after a failed transfer.
     */
    public static void backgroundRun4Message(DB_Message mDbMessage) {
        String url2download = mDbMessage.getRemote_resource();
        Long mDbMessageId = mDbMessage.getId();
        boolean isPublicImage = true;
        // One event instance is posted over and over, with its property changed before each post.
        MyEventBusMessage myEventBusMessage = new MyEventBusMessage(mDbMessage.getCid(), mDbMessage.getId(), MyEventBusMessage.event_type.MESSAGE_MEDIA_DOWNLOADED);
        // A missing or too-short resource is dropped from the message together with its mime type,
        // and reported as complete so the view stops waiting.
        if ((url2download == null) || (url2download.length() < 5)) {

            Log.d(TAG, "DownloadImageTask: url2download3->" + url2download + " dbMessage" + mDbMessage.getMessage() + " " + mDbMessage.getSender().getDisplay_name());
            mDbMessage.setMedia_mime_type(null);
            mDbMessage.setRemote_resource(null);
            DBHelper.getDaoSession().getDB_MessageDao().update(mDbMessage);
            myEventBusMessage.property = 100d;

            EventBus.getDefault().post(myEventBusMessage);
            currentlyDownloadingMessageIdStatus.remove(mDbMessageId);

            return;
        }

        // A media_url that is already set means the file was fetched earlier; only the completion
        // event is sent.
        if ((mDbMessage.getMedia_url() != null) && (!mDbMessage.getMedia_url().isEmpty())) {
            currentlyDownloadingMessageIdStatus.remove(mDbMessage.getId());
            myEventBusMessage.property = 100d;
            EventBus.getDefault().post(myEventBusMessage);
            currentlyDownloadingMessageIdStatus.remove(mDbMessageId);
            return;
        }

        Double percentageDownloaded = 0d;
        // Registers the id at 0% before any network work so other code can see the transfer is
        // pending.
        currentlyDownloadingMessageIdStatus.put(mDbMessageId, percentageDownloaded);

        if ((url2download != null) &&
                (url2download.length() >= 5)) {
            String src = url2download;
            Log.d(TAG, "doInBackground: url2download->" + src);
            InputStream input = null;
            FileOutputStream output = null;
            try {
                // Message media goes to the public-image location (true), unlike profile pictures
                // and thumbnails.
                String fileName = ImageTransferUtil.getFilename(null, isPublicImage);
                Log.d(TAG, "DownloadImageTask " + "doInBackground: -> " + fileName);
                File output_file = new File(fileName);
                if (output_file != null) {
                    Log.d(TAG, "doInBackground: url2download->" + src);
                    URL Image2DownloadUrl = new URL(src);

                    Log.d(TAG, "DownloadImageTask " + "doInBackground: -> " + src);
                    input = Image2DownloadUrl.openConnection().getInputStream();

                    output = new FileOutputStream(output_file);
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    // A size that was never set counts as 0, as a received message without one stores.
                    long totalFileSize = mDbMessage.getMedia_size() == null ? 0 : mDbMessage.getMedia_size();

                    long totalFileRead = 0;
                    while ((bytesRead = input.read(buffer)) != -1) {

                        // This post carries the value from the previous pass, so the first chunk
                        // is announced as 0%.
                        myEventBusMessage.property = percentageDownloaded;
                        EventBus.getDefault().post(myEventBusMessage);

                        output.write(buffer, 0, bytesRead);

                        totalFileRead = totalFileRead + (bytesRead);
                        // Worked example: with media_size 4096 and a first read of 1024 bytes,
                        // 100*1024/4096 = 25.0. Division is in double, so a size of 0 gives
                        // Infinity rather than throwing.
                        percentageDownloaded = (100d * totalFileRead) / totalFileSize;
                        currentlyDownloadingMessageIdStatus.put(mDbMessageId, percentageDownloaded);
                        myEventBusMessage.property = percentageDownloaded;
                        EventBus.getDefault().post(myEventBusMessage);
                    }
                    output.flush();

                    // The local path is saved only after the whole stream is written and flushed,
                    // so a non-empty media_url always names a completed copy.
                    mDbMessage.setMedia_url(fileName);
                    mDbMessage.update();
                    currentlyDownloadingMessageIdStatus.remove(mDbMessageId);
                    myEventBusMessage.property = 100d;
                    EventBus.getDefault().post(myEventBusMessage);
                    return;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // the download failed
            currentlyDownloadingMessageIdStatus.remove(mDbMessageId);
            // After a failure the id is gone from the map and 0 is posted.
            myEventBusMessage.property = 0d;
            EventBus.getDefault().post(myEventBusMessage);
        }
    }

    /**
     * Downloads a contact's full picture into pic_localurl, then derives and stores a thumbnail
     * under a path named after the user id.
     */
    public static void backgroundRun4_dbuser_profile(DB_User mDb_User) {
        // A stored local path means the picture was already fetched; nothing else runs.
        if (mDb_User.getPic_localurl() != null) {
            return;
        }
        // Same self check as the constructor, written through the DAO instead of the entity.
        if (mDb_User.getUser_id().equals(APP_CONFIG.my_jabber_id)) {
            Log.d(TAG, "DownloadImageTask: SELF IMAGE");
            mDb_User.setNeed_to_download_pic(false);
            DBHelper.getDaoSession().getDB_UserDao().update(mDb_User);
            return;
        }
        String url2download = mDb_User.getPic_url();
        // The record is cleared here, and the method then goes on to the download attempt with
        // this value.
        if ((url2download == null) || (url2download.length() < 5)) {
            Log.d(TAG, "DownloadImageTask: url2download2->" + url2download + " dbUser_name" + mDb_User.getDisplay_name());

            mDb_User.setPic_url(null);
            mDb_User.setNeed_to_download_pic(false);
            DBHelper.getDaoSession().getDB_UserDao().update(mDb_User);
        }
        Log.d(TAG, "doInBackground: url2download->" + url2download);

        InputStream input = null;
        FileOutputStream output = null;
        {
            try {
                String fileName = ImageTransferUtil.getFilename(null, false);
                Log.d(TAG, "DownloadImageTask " + "doInBackground: -> " + fileName);
                File output_file = new File(fileName);
                if (output_file != null) {
                    String src = url2download;
                    Log.d(TAG, "doInBackground: url2download->" + src);
                    URL Image2DownloadUrl = new URL(src);
                    Log.d(TAG, "DownloadImageTask " + "doInBackground: -> " + src);
                    input = Image2DownloadUrl.openConnection().getInputStream();
                    output = new FileOutputStream(output_file);

                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    output.flush();

                    // The order matters: the thumbnail is built from the file just written, so the
                    // full copy has to be complete first.
                    mDb_User.setPic_localurl(fileName);
                    Bitmap bmpImage = ImageTransferUtil.getThumbnail(fileName);
                    // For example, user id "u1" gives the profile-thumbnail directory plus
                    // "u1.jpg", the same path on every run for that user.
                    fileName = ApplicationConstant.APP_PRIVATE_MEDIA_PROFILE_THUMBNAIL_PATH + mDb_User.getUser_id() + ".jpg";
                    ImageTransferUtil.storeBitmap(bmpImage, fileName);
                    mDb_User.setThumbnail(fileName);
                    // The flag is cleared only on success; after an exception it stays set, so the
                    // picture can be tried again.
                    mDb_User.setNeed_to_download_pic(false);
                    mDb_User.update();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return;
        }

    }

    /**
     * Runs off the main thread and always returns null; each routine reports its result through
     * the database and EventBus.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        Log.d(TAG, "DownloadImageTask doInBackground: -> starting ->" + url2download);


        // Requires at least 5 characters and an "http" prefix, which also admits "https".
        if ((url2download != null) &&
                (url2download.length() >= 5) &&
                url2download.startsWith("http")) {

            String src = url2download;
            Log.d(TAG, "doInBackground: url2download->" + src);
            // The message takes precedence over the user, and other media is used only when
            // neither is set. The constructor leaves mDbMessage null and sets mDb_User, so a task
            // built with it takes the user branch.
            if (mDbMessage != null) {
                backgroundRun4Message(mDbMessage);
            } else if (mDb_User != null) {
                backgroundRun4_dbuser_profile(mDb_User);
            } else {
                backgroundRun4OtherMedia();
            }
            return null;
        }
        return null;
    }

    /**
     * Downloads url2download once and remembers where it was saved, using the online URL as the
     * key of Downloaded_Media.
     */
    private void backgroundRun4OtherMedia() {
        InputStream input = null;
        FileOutputStream output = null;
        {
            try {

                Downloaded_MediaDao mediaDoa = DBHelper.getDaoSession().getDownloaded_MediaDao();
                // load looks the record up by its key, the online URL.
                Downloaded_Media previousDownloadedMedia = mediaDoa.load(url2download);
                String fileName = null;
                if (previousDownloadedMedia != null) {
                    Log.d(TAG, "doInBackground: previousDownloadedMedia->" + previousDownloadedMedia.getOnline_url());
                    Log.d(TAG, "doInBackground: previousDownloadedMedia->" + previousDownloadedMedia.getLocal_url());
                    fileName = previousDownloadedMedia.getLocal_url();
                    File file = new File(fileName);
                    // A record whose file is gone is treated as not downloaded, but its local path
                    // is kept so the copy is written back to the same place.
                    if (!file.exists()) {
                        previousDownloadedMedia = null;
                    }
                }
                File output_file = null;
                // A record whose file still exists means no new transfer and no event.
                if (previousDownloadedMedia != null) {
                    output_file = null;
                } else {
                    // Reached only when a stale record left a path behind; reusing it keeps the
                    // stored local_url valid after the new copy.
                    if (fileName != null) {
                        output_file = new File(fileName);
                        if ((output_file != null) && (output_file.exists())) {
                            output_file = null;
                        }
                    } else {

                        // No earlier record, so a fresh path is allocated.
                        fileName = ImageTransferUtil.getFilename(null, isPublicImage);
                        Log.d(TAG, "DownloadImageTask " + "doInBackground: -> " + fileName);
                        output_file = new File(fileName);
                    }
                }
                if (output_file != null) {
                    String src = url2download;
                    Log.d(TAG, "doInBackground: url2download->" + src);
                    URL Image2DownloadUrl = new URL(src);
                    Log.d(TAG, "DownloadImageTask " + "doInBackground: -> " + src);
                    input = Image2DownloadUrl.openConnection().getInputStream();
                    output = new FileOutputStream(output_file);

                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    output.flush();
                    Log.d(TAG, "doInBackground: localurl->" + fileName);
                    Downloaded_Media downloadedMedia = new Downloaded_Media();
                    downloadedMedia.setOnline_url(url2download);
                    downloadedMedia.setLocal_url(fileName);
                    // insertOrReplace overwrites any stale row for the same URL; the returned row
                    // id is only logged.
                    long x = mediaDoa.insertOrReplace(downloadedMedia);
                    Log.d(TAG, "DownloadImageTask " + "doInBackground: -> x is " + x);
                    // FILE_DOWNLOADED is posted only after a new copy is written and recorded,
                    // tagged with eventBusTopic so subscribers can match it to their request.
                    EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.FILE_DOWNLOADED, eventBusTopic));
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return;
        }

    }
}
