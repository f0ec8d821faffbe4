/*
 * Lets the user attach one image to a chat message and send it with optional text. It resolves the
 * conversation's user from the fragment arguments, then either decodes an image shared in through
 * a URI or opens the camera or gallery and takes the picture in onActivityResult. Each decoded
 * bitmap goes through createFileForExternalBitmap, which writes it as a JPEG, records its path in
 * mFilename and shows it as a preview; the send button sends that file with the typed text and
 * returns to the chat. Failures set mReturnBack2ChatFragment, which onResume reads to navigate
 * back. Decoding is downscaled by a power-of-two sample size bounded by the GL texture limit, and
 * an emoji grid inserts emojis into the message field.
 */
package com.misaria.chappy.ui.activity.main.pages.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.misaria.chappy.cache.LocalBitmapContainer;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.exmpp.pktsenders.MyChatMessageSender;
import com.misaria.chappy.ui.activity.main.FRAGMENT_ENUM;
import com.misaria.chappy.ui.activity.main.pages.MyFragmentParent;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.Foreground;
import com.misaria.chappy.util.ImageTransferUtil;
import com.misaria.pub.MyApplication;
import com.misaria.pub.R;
import com.rockerhieu.emojicon.PublicEmojiAdapter;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.People;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Screen for choosing, previewing and sending one image in a conversation; its fragment_enum is
 * CHAT_ATTACH_MEDIA.
 */
public class ChatAttachMediaFragment extends MyFragmentParent {

    private static final String TAG = "ChatAttachMediaFragment";

    /**
     * Database id of the conversation user; -1 while onCreate still has to resolve it from the
     * "user_id" argument.
     */
    private long mConversationId;
    /**
     * Conversation partner; null after onCreate makes the fragment go to the conversation list,
     * and it is the target of every goToChat call here.
     */
    private DB_User mConversationUser;
    private String mConversationUserId;
    private ImageView mImageView;
    private EmojiconEditText mMessage2SendEditText;

    private GridView mEmotionsGridView;
    /**
     * True while the emoji grid is visible; back press and text focus reset it before
     * setEmojiconFragment applies it.
     */
    private boolean mEmotionsShowing = false;
    /**
     * Passed to PublicEmojiAdapter; it is never changed here, so the adapter always gets false.
     */
    private boolean mUseSystemDefault = false;

    /**
     * Path of the JPEG written by createFileForExternalBitmap; null until an image has been
     * prepared, which keeps the send button inactive and back press from deleting anything.
     */
    private String mFilename = null;
    /**
     * Set once a picker has been launched or an image was supplied, so onViewCreated does not
     * launch the camera or gallery again.
     */
    private boolean mChoseMediaStarted = false;
    /**
     * Deferred request to return to the chat, set on failed or cancelled picks and read and
     * cleared in onResume.
     */
    private boolean mReturnBack2ChatFragment = false;
    private String mMedia_name;
    /**
     * Topic passed along with the image message; onCreate sets it from "topic_id", defaulting to
     * 0.
     */
    private Long mTopicId = null;
    /**
     * From the "take_camera_photo" argument: chooses the camera over the gallery in onViewCreated.
     */
    private boolean mIsCameraPhoto = false;

    /**
     * File path decoded in the request code 106 branch; filled from the result's data string only
     * when still null.
     */
    private String mCameraFileName;
    /**
     * String form of an image URI passed in as "mImageSharedUri"; when present the image is
     * decoded right away and no picker is opened.
     */
    private String mImageSharedUriStr;

    public static ChatAttachMediaFragment newInstance(Bundle args) {
        ChatAttachMediaFragment fragment = new ChatAttachMediaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ChatAttachMediaFragment() {
        // Required empty public constructor
        fragment_enum = FRAGMENT_ENUM.CHAT_ATTACH_MEDIA;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        Log.d(TAG, "onCreate: extras is null ->" + (extras == null));

        if (extras != null) {
            // A "cid" of -1 means no conversation id was passed, so the user is looked up by its
            // "user_id" string and the id is taken from that record.
            mConversationId = extras.getLong("cid", -1);
            if (mConversationId == -1) {
                mConversationUserId = extras.getString("user_id");
                if (mConversationUserId != null) {
                    mConversationUser = DatabaseUtil.instance.get_DB_User(mConversationUserId);
                    mConversationId = mConversationUser.getId();
                }
            } else {
                // With a real id the user row is loaded directly from the DAO by primary key.
                mConversationUser = DBHelper.getDaoSession().getDB_UserDao().load(mConversationId);
            }
        }
        if (mConversationUser == null) {
            goToConversations();
        } else {
            if (!mConversationUser.getCansend()) {
                goBackPressed();
            }
            // Topic, id and user id are re-read from the resolved user so both lookup paths end in
            // the same state.
            mTopicId = extras.getLong("topic_id", 0);
            mConversationId = mConversationUser.getId();
            mConversationUserId = mConversationUser.getUser_id();
            Log.d(TAG, "onCreate: extras is null ->" + (extras == null));
            // Logs every argument; a null value makes toString throw, which is caught so the loop
            // goes on with the remaining keys.
            Set<String> argKeys = extras.keySet();
            for (String argKey : argKeys) {
                Log.d(TAG, "onCreate: argKey->" + argKey);
                try {
                    Log.d(TAG, "onCreate: argKey->" + argKey + " " + extras.get(argKey).toString());
                } catch (Exception e) {
                    Log.d(TAG, "onCreate: e.error->" + e.getMessage());
                }
            }

            mIsCameraPhoto = extras.getBoolean("take_camera_photo", false);
            mImageSharedUriStr = extras.getString("mImageSharedUri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_attach_media, container, false);

        mImageView = (ImageView) rootView.findViewById(R.id.imageView);

        mMessage2SendEditText = (EmojiconEditText) rootView.findViewById(R.id.chat_msg);
        ImageButton sendButton = (ImageButton) rootView.findViewById(R.id.send_msg_btn);
        // Sends the prepared file with the typed text, then resets the user's messages and reopens
        // the chat for that user.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message2send = mMessage2SendEditText.getText().toString();
                Log.d(TAG, "onClick: message2send->" + message2send);
                Log.d(TAG, "onClick: mFilename->" + mFilename);

                // mFilename is set by createFileForExternalBitmap; until an image is prepared there
                // is nothing to send.
                if (mFilename == null) {
                    return;
                }
                File f = new File(mFilename);
                Log.d(TAG, "onClick: f.exists()->" + f.exists());
                MyChatMessageSender.sendImageMessage(MyApplication.getInstance().getApplicationContext(), mConversationUser, mTopicId, message2send, mFilename);

                mConversationUser.resetMessages();

                ChatAttachMediaFragment.this.goToChat(mConversationUser, true);
            }
        });

        ImageButton mShowEmos = (ImageButton) rootView.findViewById(R.id.chat_msg_show_emos);
        // Toggles the emoji grid on the UI thread and applies the new state through
        // setEmojiconFragment.
        mShowEmos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatAttachMediaFragment.this.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEmotionsShowing = !mEmotionsShowing;

                        ChatAttachMediaFragment.this.setEmojiconFragment();
                    }
                });
            }
        });

        // Focusing the text field hides the emoji grid so it and the soft keyboard are not both
        // shown.
        mMessage2SendEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                Log.d(TAG, "onFocusChange: mMessage2SendEditText->" + b);
                if (b) {
                    mEmotionsShowing = false;
                    ChatAttachMediaFragment.this.setEmojiconFragment();

                }
            }
        });


        mEmotionsGridView = (GridView) rootView.findViewById(R.id.emotions_gridView);
        // The grid offers the People emoji set; a tap hands the chosen Emojicon to
        // onEmojiconClicked.
        mEmotionsGridView.setAdapter(new PublicEmojiAdapter(getMainActivity().getApplicationContext(), People.DATA, mUseSystemDefault));
        mEmotionsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                final Emojicon selectEmo = (Emojicon) adapter.getItemAtPosition(position);
                ChatAttachMediaFragment.this.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onEmojiconClicked(selectEmo);
                    }
                });
            }
        });

        Log.d(TAG, "onCreate: (savedInstanceState != null)->" + (savedInstanceState != null));
        // A restored fragment has already launched its picker, so a non-null saved state blocks a
        // second launch in onViewCreated.
        mChoseMediaStarted = (savedInstanceState != null);

        Log.d(TAG, "onCreate: mImageSharedUri->" + mImageSharedUriStr);
        if (mImageSharedUriStr != null) {
            // A shared image takes the place of the picker: the flag keeps onViewCreated from
            // opening the camera or gallery.
            mChoseMediaStarted = true;
            Log.d(TAG, "onActivityResult: setting imageView");

            Uri mImageSharedUri = Uri.parse(mImageSharedUriStr);

            try {
                Log.d(TAG, "getBitmapFromData: selectedImageName->" + mImageSharedUri);
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                try {
                    // The shared URI is resolved to a file path through MediaStore and decoded,
                    // downscaled as the picked images are. A failure leads back to the chat.
                    Cursor cursor = getMainActivity().getContentResolver().query(mImageSharedUri,
                            filePathColumn, null, null, null);
                    String selectedImageName;
                    try {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        selectedImageName = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }

                    Log.d(TAG, "onCreate: selectedImageName->" + selectedImageName);

                        File f = new File(selectedImageName);
                        Log.d(TAG, "getBitmapFromData: f exists->" + f.exists());

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The sample size is measured from a file URI of the resolved path, then
                        // the same path is decoded with it; for example a 5000x3000 image with a
                        // 2048 limit decodes at 1250x750.
                        options.inSampleSize = calculateBitmapSampleSize(Uri.fromFile(f));
                        Bitmap photo = BitmapFactory.decodeFile(selectedImageName, options);

                    Log.d(TAG, "onCreate: photo is null->" + (photo == null));

                    // A null bitmap here makes createFileForExternalBitmap request the return to
                    // the chat.
                    createFileForExternalBitmap(photo, true);
                } catch (Exception e) {

                    e.printStackTrace();
                    mReturnBack2ChatFragment = true;
                }



            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onCreate: ImageTransferUtil.choiceAvatarFromGallery->mChoseMediaStarted->" + mChoseMediaStarted);
        // Opens the camera or the gallery picker only once per fragment instance. Its result arrives in
        // onActivityResult.
        if (!mChoseMediaStarted) {
            mChoseMediaStarted = true;

            if (mIsCameraPhoto) {
                ImageTransferUtil.choiceAvatarFromCamera(getMainActivity());
            } else {
                ImageTransferUtil.choiceAvatarFromGallery(getMainActivity(), true);
            }
            Foreground.goingForResult(true);
        }
    }

    @Override
    public void goBackPressed() {
        if (mEmotionsShowing) {
            Log.v(TAG, "goBackPressed: mEmotionsShowing->" + mEmotionsShowing);
            mEmotionsShowing = false;
            setEmojiconFragment();
        } else {
            try {
                if (mFilename != null) {
                    File f = new File(mFilename);
                    // The JPEG is deleted and a media scanner broadcast for its path is sent so
                    // the media index drops the file too.
                    f.delete();

                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(f));
                    MyApplication.getInstance().sendBroadcast(mediaScanIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ChatAttachMediaFragment.this.goToChat(mConversationUser, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "->" + resultCode);
        Log.d(TAG, "onActivityResult: ->is null->" + (data == null));

        Log.d(TAG, "onActivityResult: requestCode == Crop.REQUEST_CROP->" + (requestCode == Crop.REQUEST_CROP));
        Log.d(TAG, "onActivityResult: requestCode == Crop.REQUEST_PICK->" + (requestCode == Crop.REQUEST_PICK));

        Log.d(TAG, "onActivityResult: mConversationUserId->" + mConversationUserId);
        Factory.setupConnection();
        Log.d(TAG, "onActivityResult: Factory.signed_in()->" + Factory.signed_in());

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Crop.REQUEST_CROP) {
                // A cropped result is read back from the crop output URI's path and compressed
                // before being written.
                Uri imageUri = Crop.getOutput(data);
                Log.v(TAG, "onActivityResult: imageUri->" + imageUri);

                Bitmap avatar = ImageTransferUtil.getCompressBitmap(imageUri.getPath());
                createFileForExternalBitmap(avatar, true);
                return;
            } else if (requestCode == Crop.REQUEST_PICK) {
                Log.v(TAG, "onActivityResult: Crop.REQUEST_PICK  is OK");
                Log.v(TAG, "onActivityResult: data.getDataString()->" + data.getDataString());

                try {
                    // A picked content URI is opened twice: once by calculateBitmapSampleSize for
                    // the bounds, then again here to decode with that sample size; an exception
                    // goes on to the checks below.
                    Uri source = data.getData();
                    InputStream is = getMainActivity().getContentResolver().openInputStream(source);

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    options.inSampleSize = calculateBitmapSampleSize(source);

                    Bitmap avatar = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    createFileForExternalBitmap(avatar, true);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A gallery pick and a camera thumbnail go through getBitmapFromData. A null result
            // returns straight to the chat instead of going through the onResume flag.
            if (requestCode == ImageTransferUtil.REQUEST_PICK_PLAIN || requestCode == ImageTransferUtil.REQUEST_CAMERA_THUMBNAIL) {
                Bitmap avatar = getBitmapFromData(data);
                Log.d(TAG, "onActivityResult: avatar is null ->" + (avatar == null));
                if (avatar == null) {
                    Log.d(TAG, "onActivityResult: avatar is null");
                    ChatAttachMediaFragment.this.goToChat(mConversationUser, true);
                } else {


                    createFileForExternalBitmap(avatar, true);
                }
                return;
            } else if (requestCode == 106) {
                try {
                    if (mCameraFileName == null) {
                        mCameraFileName = data.getDataString();
                    }
                    Log.d(TAG, "onActivityResult: mCameraFileName->" + mCameraFileName);

                    File imageFile = new File(mCameraFileName);

                    Uri uri = Uri.fromFile(imageFile);
                    InputStream is = getMainActivity().getContentResolver().openInputStream(uri);

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    options.inSampleSize = calculateBitmapSampleSize(uri);

                    Bitmap avatar2 = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    createFileForExternalBitmap(avatar2, true);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
        // Reached when the result is not RESULT_OK or no branch produced an image; the return to
        // the chat then happens in onResume.
        mReturnBack2ChatFragment = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ->" + mReturnBack2ChatFragment);
        // The flag is cleared before navigating so one failed result triggers one goToChat.
        if (mReturnBack2ChatFragment) {
            mReturnBack2ChatFragment = false;
            ChatAttachMediaFragment.this.goToChat(mConversationUser, true);
        }
    }

    /**
     * Writes the bitmap to a new JPEG named from the current time and previews it, or flags a
     * return to the chat when the bitmap is null; only an IOException is caught here.
     */
    private void createFileForExternalBitmap(Bitmap avatar, boolean makeCacheCopy) {
        try {
            if (avatar == null) {
                Log.d(TAG, "createFileForExternalBitmap: avatar is null");
                mReturnBack2ChatFragment = true;
            } else {
                mMedia_name = System.currentTimeMillis() + ".jpg";
                Log.d(TAG, "createFileForExternalBitmap: mFilename->" + mFilename);
                // ImageTransferUtil.getFilename turns the timestamp name into a full path, and
                // mMedia_name is then reset to the last segment of that path.
                mFilename = ImageTransferUtil.getFilename(mMedia_name, true);
                Log.d(TAG, "createFileForExternalBitmap: mFilename->" + mFilename);
                File file = new File(mFilename);
                mMedia_name = file.getName();
                Log.d(TAG, "createFileForExternalBitmap: mMedia_name->" + mMedia_name);

                Log.d(TAG, "createFileForExternalBitmap: setting file1");
                FileOutputStream out = new FileOutputStream(file);
                Log.d(TAG, "createFileForExternalBitmap: setting file2");
                // The first write is at JPEG quality 100, so the file holds the bitmap as decoded.
                avatar.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();


                Log.d(TAG, "createFileForExternalBitmap: setting imageView");
                Log.d(TAG, "createFileForExternalBitmap: avatar.getWidth()->" + avatar.getWidth());
                Log.d(TAG, "createFileForExternalBitmap: avatar.getHeight()->" + avatar.getHeight());
                // Both sides must exceed the bounds for the file to be compressed again and
                // rewritten: 1000x1200 is recompressed, 1000x800 is not.
                if ((avatar.getWidth() > 612) && (avatar.getHeight() > 816)) {
                    avatar = ImageTransferUtil.getCompressBitmap(mFilename);
                    ImageTransferUtil.storeBitmap(avatar, mFilename);
                }
                Log.d(TAG, "createFileForExternalBitmap: avatar.getWidth()->" + avatar.getWidth());
                Log.d(TAG, "createFileForExternalBitmap: avatar.getHeight()->" + avatar.getHeight());
                // The preview is read back from the written file through LocalBitmapContainer, so
                // it shows what will be sent.
                mImageView.setImageBitmap(LocalBitmapContainer.getBitmap(mFilename));
                Log.d(TAG, "createFileForExternalBitmap: file.length()->" + file.length());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies mEmotionsShowing: showing the grid first hides the soft keyboard of the focused
     * view, hiding it just sets the grid GONE.
     */
    private void setEmojiconFragment() {
        Log.d(TAG, "setEmojiconFragment: mEmotionsShowing->" + mEmotionsShowing);
        if (mEmotionsShowing) {
            View view = getMainActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            Log.d(TAG, "run: mMessage2SendEditText.hasFocus->" + mMessage2SendEditText.hasFocus());
            mEmotionsGridView.setVisibility(View.VISIBLE);
        } else {
            mEmotionsGridView.setVisibility(View.GONE);
        }
    }


    public void onEmojiconClicked(Emojicon emojicon) {
        // Inserts the emoji into the message field through EmojiconsFragment.input.
        EmojiconsFragment.input(mMessage2SendEditText, emojicon);
    }

    /**
     * Resolves the result URI to a file path through the MediaStore DATA column and decodes it at
     * full size; if there is no URI or that fails, the bitmap in the "data" extra is used instead,
     * and null is returned when both give nothing.
     */
    public Bitmap getBitmapFromData(Intent data) {
        Bitmap photo = null;
        Uri photoUri = data.getData();
        Log.d(TAG, "getBitmapFromData: photoUri is null->" + (photoUri == null));
        if (photoUri != null) {
            Log.d(TAG, "getBitmapFromData: photoUri.getPath()->" + photoUri.getPath());
            Log.d(TAG, "getBitmapFromData: photoUri.toString()->" + photoUri.toString());
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            try {

                Cursor cursor = getMainActivity().getContentResolver().query(photoUri,
                        filePathColumn, null, null, null);
                String selectedImageName;
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    selectedImageName = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                Log.d(TAG, "getBitmapFromData: selectedImageName->" + selectedImageName);

                File f = new File(selectedImageName);
                Log.d(TAG, "getBitmapFromData: f exists->" + f.exists());

                // Unlike the other paths this decode uses no sample size, so the whole image is
                // loaded.
                photo = BitmapFactory.decodeFile(selectedImageName);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        Log.d(TAG, "getBitmapFromData: photo1 ->" + (photo == null));
        if (photo == null) {
            Bundle extra = data.getExtras();
            Log.d(TAG, "getBitmapFromData: extra1 ->" + (extra == null));
            if (extra != null) {
                photo = (Bitmap) extra.get("data");
                Log.d(TAG, "getBitmapFromData: extra2 ->" + (photo == null));
            }
        }
        Log.d(TAG, "getBitmapFromData: photo2 ->" + (photo == null));
        return photo;
    }

    /**
     * Reads only the image bounds, then doubles the sample size until both sides fit maxSize,
     * giving a power of two such as 1, 2, 4 or 8.
     */
    private int calculateBitmapSampleSize(Uri bitmapUri) throws IOException {
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            is = getMainActivity().getContentResolver().openInputStream(bitmapUri);
            // With inJustDecodeBounds set no pixels are allocated; only outWidth and outHeight are
            // filled.
            BitmapFactory.decodeStream(is, null, options); // Just get image size
        } finally {
            if (is != null) {
                try {
                    // Errors while closing are ignored so they cannot hide the measured bounds.
                    is.close();
                } catch (Throwable t) {
                }
            }
        }

        int maxSize = getMaxImageSize();
        int sampleSize = 1;
        // Example with maxSize 2048 and 5000x3000: 1 gives 5000, 2 gives 2500, 4 gives 1250 and
        // 750, so 4 is returned.
        while (options.outHeight / sampleSize > maxSize || options.outWidth / sampleSize > maxSize) {
            sampleSize = sampleSize << 1;
        }
        return sampleSize;
    }

    /**
     * Maps the GL texture limit to a decode bound: 0 becomes 2048, 8192 becomes 4096, and 4096 or
     * less is kept.
     */
    private int getMaxImageSize() {
        int textureLimit = getMaxTextureSize();
        if (textureLimit == 0) {
            return 2048; // Safe minimum default size
        } else {
            return Math.min(textureLimit, 4096); // Reduce potentially huge limit to actually reasonable
        }
    }

    private int getMaxTextureSize() {
        // The OpenGL texture size is the maximum size that can be drawn in an ImageView
        int[] maxSize = new int[1];
        // The array starts at 0, so if the query writes nothing the result is 0, which
        // getMaxImageSize turns into 2048.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }
}
