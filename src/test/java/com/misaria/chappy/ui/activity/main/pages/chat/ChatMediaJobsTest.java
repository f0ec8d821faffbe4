/*
 * Exercises image messaging and the emoji picker under Robolectric against a simulated peer that
 * can also host uploaded files. Each test signs up, opens a fresh topic with the peer, then either
 * picks or captures an image and follows it until the peer receives a message whose URLs serve the
 * stored bytes, or injects image messages from the peer and checks thumbnail storage, tap and
 * automatic download, the media gallery's paging and its media-store registration. Background work
 * is advanced by calling runServices inside waitFor loops. The PNG fixtures are blank images
 * written to temp files with ImageIO, and the After method disconnects both sides so no link
 * outlives a test.
 */
package com.misaria.chappy.ui.activity.main.pages.chat;

import static com.misaria.chappy.Jobs.addTopic;
import static com.misaria.chappy.Jobs.chatRow;
import static com.misaria.chappy.Jobs.current;
import static com.misaria.chappy.Jobs.openTopic;
import static com.misaria.chappy.Jobs.openTopics;
import static com.misaria.chappy.Jobs.runServices;
import static com.misaria.chappy.Jobs.signUpWithContacts;
import static com.misaria.chappy.Jobs.text;
import static com.misaria.chappy.Jobs.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;

import com.misaria.chappy.LegacyMediaStore;
import com.misaria.chappy.Peer;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.ui.activity.chat.ChatMediaGalleryActivity;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.R;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {
    private Peer bob;
    private MainActivity main;
    private DB_User bobUser;

    @After
    public void disconnect() {
        Factory.disConnect();
        if (bob != null) {
            bob.disconnect();
        }
    }

    /** The download progress the app reports. */
    public static class DownloadProgress {
        /**
         * Copy-on-write, so the test can read the list while events are appended from whichever
         * thread posts them.
         */
        final List<Double> progress = new CopyOnWriteArrayList<>();

        /**
         * EventBus finds this method by its onEvent name once the object is registered; only
         * download events are kept, each carrying a progress value, so after a finished download
         * the last entry is 100.
         */
        public void onEvent(MyEventBusMessage event) {
            if (event.type == MyEventBusMessage.event_type.MESSAGE_MEDIA_DOWNLOADED) {
                progress.add(event.property);
            }
        }
    }

    /**
     * The argument gives both sides distinct numbers; a new topic is then created and opened so
     * the chat fragment is current.
     */
    private void annAndBobInTopic(String number, String topic) throws Exception {
        bob = Peer.named("+1 555 " + number + "1", "Bob");
        main = signUpWithContacts("+1 555 " + number + "2", "Ann", bob).get();
        bobUser = bob.user();
        openTopics(main, bobUser);
        addTopic(main, topic);
        openTopic(main, topic);
    }

    /** The page the pager shows. */
    private static android.view.View shownPage(ChatMediaGalleryActivity gallery) {
        // A fragment counts as shown when its view sits in the pager and its left edge equals the
        // pager's scroll offset, since neighbouring pages are laid out at other offsets. With no
        // match the test fails rather than returning a wrong page.
        ViewPager pager = gallery.findViewById(R.id.container);
        for (android.support.v4.app.Fragment page : gallery.getSupportFragmentManager().getFragments()) {
            if (page.getView() != null && page.getView().getParent() == pager
                    && page.getView().getLeft() == pager.getScrollX()) {
                return page.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    private static File png(int width, int height) throws Exception {
        // Each call makes a new temp file holding a blank RGB image of the given size, so fixtures
        // differ only in dimensions.
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static List<DB_Message> messages(DB_User conversation) {
        // Oldest first by primary key, so index 0 is the first message the conversation stored.
        return DBHelper.getDaoSession().getDB_MessageDao().queryBuilder()
                .where(DB_MessageDao.Properties.Cid.eq(conversation.getId())).orderAsc(DB_MessageDao.Properties.Id).list();
    }

    /** Lets the app's services run until the peer got the image message. */
    private Bundle imageReachesBob(String caption) throws Exception {
        // Sending goes through an upload first, so services are pumped until a bundle whose msg is
        // this caption has reached the peer; that bundle is then returned.
        waitFor("image message sent", () -> {
            runServices();
            return bob.received.stream().anyMatch(b -> caption.equals(b.getString("msg")));
        });
        return bob.next("msg", caption);
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole response body into memory; transferTo needs Java 9 or later.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void imagesFromGalleryAndCameraAreUploadedAndSentWithTheirUrls() throws Exception {
        annAndBobInTopic("20", "Pics");
        main.findViewById(R.id.chat_msg_button_open_gallery).performClick();
        assertTrue(current(main) instanceof ChatAttachMediaFragment);
        // The gallery button both shows the attach fragment and starts a picker activity, whose
        // intent is kept so it can be answered later.
        Intent picker = shadowOf(main).getNextStartedActivity();
        // send tapped before the picked image is back: nothing to send yet
        main.findViewById(R.id.send_msg_btn).performClick();
        assertTrue(current(main) instanceof ChatAttachMediaFragment);
        // The picked image comes back as a file URI to an 800 by 1200 PNG, and the caption typed
        // next becomes the message text.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(800, 1200))));
        ((EditText) main.findViewById(R.id.chat_msg)).setText("from gallery");
        main.findViewById(R.id.send_msg_btn).performClick();

        Bundle sent = imageReachesBob("from gallery");
        // The stanza's mime_type is jpg although a PNG was picked.
        assertEquals("jpg", sent.getString("mime_type"));
        DB_Message stored = messages(bobUser).get(0);
        // The stored message keeps the same remote URLs it sent, and the bytes served at get_url
        // match the local media file exactly.
        assertEquals(stored.getRemote_resource(), sent.getString("get_url"));
        assertEquals(stored.getRemote_thumbnail(), sent.getString("thumbnail"));
        assertArrayEquals(Files.readAllBytes(new File(stored.getMedia_url()).toPath()), get(sent.getString("get_url")));
        assertNotNull(get(sent.getString("thumbnail")));

        openTopics(main, bobUser);
        openTopic(main, "Pics");
        main.findViewById(R.id.chat_msg_button_open_camera).performClick();
        current(main);
        // The camera button launches an image-capture intent; its result carries a 640 by 480
        // bitmap in the data extra instead of a URI, and it is sent the same way.
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
        ((EditText) main.findViewById(R.id.chat_msg)).setText("from camera");
        main.findViewById(R.id.send_msg_btn).performClick();
        assertEquals("jpg", imageReachesBob("from camera").getString("mime_type"));
    }

    @Test
    public void receivedImageShowsItsThumbnailAndDownloadsOnTapOrBySetting() throws Exception {
        annAndBobInTopic("21", "Pics");
        File picture = png(400, 300);
        File thumbnail = png(40, 30);
        // Both files are served by the peer, so the app can fetch them by URL.
        String url = Peer.upload(picture);
        String thumbnailUrl = Peer.upload(thumbnail);
        // Automatic download is switched off first, so only the thumbnail is fetched when the
        // message arrives.
        DBHelper.savePref(main.getString(R.string.setting_download_images_automatically_key), "false");
        bob.msg(APP_CONFIG.my_jabber_id, "txt", "mid", "51", "msg", "tap me", "topic", "Pics", "mime_type", "image/jpeg",
                "get_url", url, "thumbnail", thumbnailUrl, "media_size", String.valueOf(picture.length()), "media_name", "a.png");
        bob.next("msg_type", "ack1");
        DB_Message tapMe = messages(bobUser).get(0);
        // The thumbnail is saved to a local file byte for byte on receipt, while the full image is
        // not fetched even after services run.
        assertArrayEquals(Files.readAllBytes(thumbnail.toPath()), Files.readAllBytes(new File(tapMe.getThumbnail()).toPath()));
        runServices();
        tapMe.refresh();
        assertNull(tapMe.getMedia_url());

        // An image not yet downloaded shows a Download overlay; tapping starts the download, and
        // once the main looper runs the overlay reads 0 percent.
        assertTrue(text(chatRow(main, "tap me"), R.id.msg_thumbnail_overlay_textview).startsWith(" Download "));
        DownloadProgress watcher = new DownloadProgress();
        EventBus.getDefault().register(watcher);
        chatRow(main, "tap me").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(" Downloading 0 % ", text(chatRow(main, "tap me"), R.id.msg_thumbnail_overlay_textview));
        // The download finishes in a service, so services are pumped until the stored row has a
        // media path; the file then equals the upload, and the last progress event reported 100.
        waitFor("downloaded on tap", () -> {
            runServices();
            tapMe.refresh();
            return tapMe.getMedia_url() != null;
        });
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(tapMe.getMedia_url()).toPath()));
        assertEquals(100d, watcher.progress.get(watcher.progress.size() - 1), 0);

        // With the setting on, the second image from the peer is downloaded by the services alone,
        // with no tap; it is the second row, index 1.
        DBHelper.savePref(main.getString(R.string.setting_download_images_automatically_key), "true");
        bob.msg(APP_CONFIG.my_jabber_id, "txt", "mid", "52", "msg", "auto", "topic", "Pics", "mime_type", "image/jpeg",
                "get_url", url, "thumbnail", thumbnailUrl, "media_size", String.valueOf(picture.length()), "media_name", "b.png");
        bob.next("msg_type", "ack1");
        runServices();
        DB_Message auto = messages(bobUser).get(1);
        assertNotNull(auto.getMedia_url());
    }

    @Test
    public void galleryOpensAtTheTappedImageAndPagesThroughTheConversationsImages() throws Exception {
        annAndBobInTopic("22", "Pics");
        File picture = png(200, 100);
        String url = Peer.upload(picture);
        // Two image messages share one uploaded file; each is drained from the peer by its mid
        // before the next is sent.
        for (String mid : new String[]{"61", "62"}) {
            bob.msg(APP_CONFIG.my_jabber_id, "txt", "mid", mid, "msg", "picture " + mid, "topic", "Pics",
                    "mime_type", "image/jpeg", "get_url", url, "thumbnail", url, "media_size", "10", "media_name", mid + ".png");
            bob.next("mid", mid);
        }
        runServices();
        List<DB_Message> pictures = messages(bobUser);
        // Checks that the later picture has a local file after services run.
        assertNotNull(pictures.get(1).getMedia_url());

        // A provider is installed under the media store authority, so the gallery's media-store
        // calls and the query below have a store to use.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // Tapping the image starts the gallery activity, which is then built from that same
        // intent.
        chatRow(main, "picture 61").performClick();
        Intent galleryIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMediaGalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        ChatMediaGalleryActivity gallery = Robolectric.buildActivity(ChatMediaGalleryActivity.class, galleryIntent).setup().get();
        ViewPager pager = gallery.findViewById(R.id.container);
        // The pager holds both pictures with the newer one first: the tapped, older one is at
        // index 1, and index 0 shows picture 62.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("picture 61", text(shownPage(gallery), R.id.section_label));
        // Moving without smooth scroll and idling the main looper lets the pager lay out again
        // before the shown page is read.
        pager.setCurrentItem(0, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("picture 62", text(shownPage(gallery), R.id.section_label));

        // opened again: the two pictures stay registered once in the conversation's bucket
        Robolectric.buildActivity(ChatMediaGalleryActivity.class, galleryIntent).setup();
        // Images are grouped in a media-store bucket keyed by the conversation id; after a second
        // gallery launch the bucket still has two rows, so opening again does not register them
        // twice.
        try (Cursor bucket = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, "bucket_id = \"" + bobUser.getId() + "\"", null, null)) {
            assertEquals(2, bucket.getCount());
        }
    }

    @Test
    public void emojiGridInsertsEmojiIntoMessageAndCaption() throws Exception {
        annAndBobInTopic("23", "Fun");
        // The emoji button opens a grid whose first item is inserted into the empty message box,
        // which then holds exactly that emoji.
        main.findViewById(R.id.chat_msg_button_show_emos).performClick();
        GridView grid = main.findViewById(R.id.emotions_gridView);
        grid.performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(((Emojicon) grid.getAdapter().getItem(0)).getEmoji(),
                ((EditText) main.findViewById(R.id.chat_msg)).getText().toString());

        // After an image is picked, the attach screen has its own emoji button; its grid's second
        // item fills the caption field, which has the same chat_msg id.
        main.findViewById(R.id.chat_msg_button_open_gallery).performClick();
        current(main);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png(100, 100))));
        main.findViewById(R.id.chat_msg_show_emos).performClick();
        GridView captionGrid = main.findViewById(R.id.emotions_gridView);
        captionGrid.performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(((Emojicon) captionGrid.getAdapter().getItem(1)).getEmoji(),
                ((EditText) main.findViewById(R.id.chat_msg)).getText().toString());
    }
}
