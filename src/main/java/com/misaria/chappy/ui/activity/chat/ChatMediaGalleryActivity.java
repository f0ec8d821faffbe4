/*
 * Shows the locally stored images of one conversation as swipeable pages. onCreate resolves the
 * conversation from the cid or user_id extra and loads its messages that carry a media path. It
 * keeps those whose file still exists, registers each in the MediaStore under a bucket id equal to
 * the conversation id, and opens the pager at the page of the mid extra. SectionsPagerAdapter
 * turns each kept message into a PlaceholderFragment that decodes the image and shows the message
 * text as a caption. Leaving goes through FullscreenActivity with goto_fragment CHAT and the
 * conversation id, which reopens this conversation's chat.
 */
package com.misaria.chappy.ui.activity.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.misaria.chappy.database.DB_Message;
import com.misaria.chappy.database.DB_MessageDao;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.ui.activity.FullscreenActivity;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.ImageTransferUtil;
import com.misaria.pub.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatMediaGalleryActivity extends AppCompatActivity {
    private static final String TAG = "ChatMediaGallery";
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    private ViewPager mViewPager;
    /**
     * Ids of MediaStore images already in this conversation's bucket, filled by getMediasOfBucket.
     * It starts empty so its length can be read before any query.
     */
    private int mediaIds[] = new int[0];
    private List<GalleryPhotoAlbum> arrayListAlbums;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private DB_User mConversationUser;
    /**
     * Ends up equal to the id of mConversationUser. That id is used both as the message cid filter
     * and as the MediaStore bucket id.
     */
    private long mConversationId;
    private String mConversationUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle args = intent.getExtras();
        Log.d(TAG, "onCreate: extras is null ->" + (args == null));
        if (args != null) {
            // A cid of -1, the default when absent, means the caller passed a user_id string,
            // which is looked up through DatabaseUtil. Any other cid is used as the primary key of
            // the DB_User row.
            mConversationId = args.getLong("cid", -1);
            if (mConversationId == -1) {
                mConversationUserId = args.getString("user_id");
                if (mConversationUserId != null) {
                    mConversationUser = DatabaseUtil.instance.get_DB_User(mConversationUserId);
                }
            } else {
                mConversationUser = DBHelper.getDaoSession().getDB_UserDao().load(mConversationId);
            }
        }
        // A user can only be loaded from args, so reaching the else branch means args is non-null
        // when args.getLong runs below.
        if (mConversationUser == null) {
            goToMainActivity();
        } else {
            // Overwrites the id with the user row's id, so a user_id caller also gets a numeric
            // conversation id.
            mConversationId = mConversationUser.getId();
            Log.d(TAG, "onCreate: mConversationId->" + mConversationId);
            setContentView(R.layout.activity_chat_media_gallery);
            // Runs before the registration loop below, so mediaIds holds only images registered on
            // earlier openings.
            getMediasOfBucket();
            Log.d(TAG, "onCreate: mediaIds.length ->" + mediaIds.length);
            final List<DB_Message> selectedMessages = new ArrayList<>();
            int position_of_selected_media = 0;
            // Defaults to 0 when no mid extra is given, which leaves the pager on the first,
            // newest page unless some message has id 0.
            long selected_media_mid = args.getLong("mid", 0);
            DB_MessageDao messageDao = DBHelper.getDaoSession().getDB_MessageDao();

            // The list is newest first, and the pager's page order follows it.
            List<DB_Message> messages = messageDao
                    .queryBuilder()
                    .where(DB_MessageDao.Properties.Cid.eq(mConversationId),
                            DB_MessageDao.Properties.Media_url.isNotNull())
                    .orderDesc(DB_MessageDao.Properties.Timestamp)
                    .list();
            // Messages whose file is gone are skipped and get no page. Example: with m9, m7 (file
            // missing) and m5 in that order and mid 5, the kept list is m9, m5 and the pager
            // starts at position 1.
            for (DB_Message message : messages) {
                final String localUrl = message.getMedia_url();
                File f = new File(localUrl);
                if (f.exists()) {
                    selectedMessages.add(message);
                    if (selected_media_mid == message.getId()) {
                        position_of_selected_media = selectedMessages.size() - 1;
                    }
                    // Register the local file in the media store under the conversation's bucket
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, message.getMedia_name());
                    values.put(MediaStore.Images.Media.DESCRIPTION, message.getMessage());
                    values.put(MediaStore.Images.Media.DATE_TAKEN, message.getTimestamp().toString());
                    // The conversation id goes in as BUCKET_ID, which is what getMediasOfBucket
                    // and getPhotoList select on.
                    values.put(MediaStore.Images.ImageColumns.BUCKET_ID, message.getCid());
                    values.put(MediaStore.Images.Media.DATA, message.getMedia_url());
                    ContentResolver cr = getContentResolver();
                    // A file registered on an earlier opening is not registered again.
                    Cursor registered = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + " = ?", new String[]{localUrl}, null);
                    // A null cursor is treated as not registered, so the insert still happens.
                    if (registered == null || registered.getCount() == 0) {
                        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (registered != null) {
                        registered.close();
                    }
                }
            }
            Log.d(TAG, "onCreate: selectedMessages.length ->" + selectedMessages.size());
            // When both are empty there is nothing to show, so the conversation's chat is
            // reopened.
            if (mediaIds.length == 0 && selectedMessages.size() == 0) {
                goToMainActivity();
            }
            Log.d(TAG, "onCreate: selected_media_mid->" + selected_media_mid);
            Log.d(TAG, "onCreate: position_of_selected_media->" + position_of_selected_media);
            // Create the adapter that will return a fragment for each selected message.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), selectedMessages);

            // Set up the ViewPager with the sections adapter.
            mViewPager = (ViewPager) findViewById(R.id.container);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            // Passing false jumps straight to the selected page without a scroll animation.
            mViewPager.setCurrentItem(position_of_selected_media, false);
        }
    }

    /**
     * Collects the _ID of every external image whose bucket_id equals the conversation id, in
     * cursor order, and copies the boxed list into the mediaIds int array. An empty result gives a
     * zero-length array. The id goes into the selection as a quoted literal rather than a bound
     * argument.
     */
    private void getMediasOfBucket() {
        ArrayList<Integer> lstIds = new ArrayList<Integer>();
        String searchParams = "bucket_id = \"" + mConversationId + "\"";
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, searchParams, null, null);

        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                lstIds.add(id);
            } while (cursor.moveToNext());
        }
        mediaIds = new int[lstIds.size()];
        for (int i = 0; i < mediaIds.length; i++) {
            mediaIds[i] = lstIds.get(i);
        }
    }

    /**
     * Builds one GalleryPhotoAlbum per MediaStore row in this conversation's bucket, ordered by
     * the expression MAX(datetaken) DESC, and appends each to arrayListAlbums. Rows whose bucket
     * display name is null or empty are skipped. The bucket id is read with getInt and widened to
     * long, and every album gets a fixed total count of 10.
     */
    private void getPhotoList() {
        final String[] PROJECTION_BUCKET = {
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DESCRIPTION
        };
        final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";
        String searchParams = "bucket_id = \"" + mConversationId + "\"";

        Cursor cur = getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET, searchParams, null, BUCKET_ORDER_BY);
        // An empty cursor skips the column lookups, and the cursor is closed either way.
        if (cur.moveToFirst()) {
            String bucket;
            String date;
            String data;
            long bucketId;
            int bucketColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.DATE_TAKEN);
            int dataColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.DATA);
            int bucketIdColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_ID);
            do {
                // Get the field values
                bucket = cur.getString(bucketColumn);
                date = cur.getString(dateColumn);
                data = cur.getString(dataColumn);
                bucketId = cur.getInt(bucketIdColumn);
                if (bucket != null && bucket.length() > 0) {
                    GalleryPhotoAlbum objModel = new GalleryPhotoAlbum();
                    objModel.setBucketId(bucketId);
                    objModel.setBucketName(bucket);
                    objModel.setDateTaken(date);
                    objModel.setData(data);
                    objModel.setTotalCount(10);
                    arrayListAlbums.add(objModel);
                    Log.v("ListingImages", " bucket=" + bucket + "  date_taken=" + date + "  _data=" + data + " bucket_id=" + bucketId);
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Returns through FullscreenActivity rather than MainActivity, so its identity check runs.
     * There, ACTION_MAIN with goto_fragment CHAT resolves to FRAGMENT_ENUM.CHAT, and all extras,
     * cid included, are passed on to MainActivity.
     */
    private void goToMainActivity() {
        Intent detailIntent = new Intent(getApplicationContext(), FullscreenActivity.class);
        detailIntent.setAction(Intent.ACTION_MAIN);
        detailIntent.putExtra("goto_fragment", FRAGMENT_ENUM.CHAT.name());
        detailIntent.putExtra("cid", mConversationId);
        startActivity(detailIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        goToMainActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown, so onOptionsItemSelected only
        // delegates to the default handling.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public String mMediaUrl;
        private String mMsg;

        public PlaceholderFragment() {
        }

        /**
         * Reads the media_url and msg arguments that SectionsPagerAdapter.getItem sets and decodes
         * the image through ImageTransferUtil.getCompressBitmap. The message text is shown only
         * when non-empty; an empty message hides the label with GONE so it takes no space.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_chat_media_gallery, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);

            mMediaUrl = getArguments().getString("media_url");
            mMsg = getArguments().getString("msg");
            Bitmap scaledBitmap = ImageTransferUtil.getCompressBitmap(mMediaUrl);
            imageView.setImageBitmap(scaledBitmap);
            if (!mMsg.isEmpty()) {
                textView.setText(mMsg);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
            return rootView;
        }
    }

    /**
     * Holder for one MediaStore row as read by getPhotoList: the bucket id and display name, the
     * date taken and file path as strings, and a count.
     */
    public class GalleryPhotoAlbum {
        private int totalCount;
        private long bucketId;
        private String bucketName;
        private String dateTaken;
        private String data;

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public long getBucketId() {
            return bucketId;
        }

        public void setBucketId(long bucketId) {
            this.bucketId = bucketId;
        }

        public String getBucketName() {
            return bucketName;
        }

        public void setBucketName(String bucketName) {
            this.bucketName = bucketName;
        }

        public String getDateTaken() {
            return dateTaken;
        }

        public void setDateTaken(String dateTaken) {
            this.dateTaken = dateTaken;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * The kept messages in newest-first order. onCreate computed the starting page position
         * against this same list.
         */
        private final List<DB_Message> selectedMessages;

        public SectionsPagerAdapter(FragmentManager fm, List<DB_Message> selectedMessages) {
            super(fm);
            this.selectedMessages = selectedMessages;
        }

        /**
         * Each page gets its position under ARG_SECTION_NUMBER, plus the message's media path and
         * text.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, position);
            DB_Message message = selectedMessages.get(position);
            args.putString("media_url", message.getMedia_url());
            args.putString("msg", message.getMessage());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // One page per kept message, so zero messages leaves the pager empty.
            return selectedMessages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are the string form of the message timestamp.
            return selectedMessages.get(position).getTimestamp().toString();
        }
    }
}
