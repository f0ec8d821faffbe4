/*
 * App-wide settings kept as static fields: default server addresses and port, storage paths under
 * external storage, delimiters, tick characters and colours for message status, permission request
 * codes, and shared LinearLayout parameters for chat rows. Many values are built from earlier ones
 * when the class loads, so the order of declarations matters. The layout parameters are created
 * once in the static block and the same objects are handed to every caller.
 */
package com.misaria.chappy.util;

import android.graphics.Color;
import android.os.Environment;
import android.text.Html;
import android.view.Gravity;
import android.widget.LinearLayout;

public class ApplicationConstant {
    public static final String BASE_URL_DEFAULT = "http://chat.example";
    public static final boolean IS_DEBUG = true;
    public static final boolean DEBUG_ERROR = false;
    public static String APP_NAME = "GizWall";
    public static String APP_NAME_BACKEND = "GizPub";
    public static String APP_DEFAULT_STATUS = "I like MisaRia";
    /**
     * The paths are computed once at class load from external storage and APP_NAME as they are
     * then, so a later change to the non-final APP_NAME does not move them. Each path ends with a
     * slash so a file name can be appended directly.
     */
    public static final String APP_MEDIA_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + ApplicationConstant.APP_NAME + "/Media/";
    public static final String APP_SHARED_MEDIA_IMAGE_PATH = APP_MEDIA_PATH + APP_NAME + " Images/";
    public static final String APP_PRIVATE_MEDIA_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + ApplicationConstant.APP_NAME + "/.PrivateMedia/";
    public static final String APP_PRIVATE_MEDIA_IMAGE_PATH = APP_PRIVATE_MEDIA_PATH + APP_NAME + " Images/";
    public static final String APP_PRIVATE_MEDIA_MESSAGE_THUMBNAIL_PATH = APP_PRIVATE_MEDIA_PATH + APP_NAME + " Thumbnails/Messages/";
    public static final String APP_PRIVATE_MEDIA_PROFILE_THUMBNAIL_PATH = APP_PRIVATE_MEDIA_PATH + APP_NAME + " Thumbnails/Profile/";
    public static final String PROFILE_FILENAME = "profile.jpg";
    /**
     * With APP_NAME "GizWall" this becomes <external storage>/GizWall/.PrivateMedia/GizWall
     * Images/profile.jpg.
     */
    public static final String SELF_PROFILE_LOCAL_URL = APP_PRIVATE_MEDIA_IMAGE_PATH + PROFILE_FILENAME;
    public static final int JABBER_PORT_DEFAULT = 5222;
    public static final String JABBER_HOST_DEFAULT = "203.0.113.10";

    public static int DATABASE_VERSION = 1;
    /**
     * Resolves to "GizWall.db" at class load.
     */
    public static String DATABASE_NAME = ApplicationConstant.APP_NAME+".db";
    public static final String SMS_ORIGIN = "";
    public static final String JABBER_SERVICE = "chat.example";
    public static final String JABBER_SERVER = "chat.example";
    public static final String JABBER_RESROUCE = ApplicationConstant.APP_NAME_BACKEND;

    public static final String BACKEND_JABBER_SUFFIX = "@server"+"."+JABBER_SERVER+"/"+JABBER_RESROUCE;
    public static final String JABBER_TO = "user"+BACKEND_JABBER_SUFFIX;
    public static final String WARNING_INTERNET_UNAVAILABLE = "Internet unavailable";
    public static final  String MOBILE_APP_TYPE="android";

    /**
     * SEMI_COLON is the separator that DBHelper uses to split the stored host list.
     */
    public static final String GROUP_MEMBERS_DELIMITER = ";";
    public static final String MOBILE_DELIMITER = ",";
    public static final String OTP_DELIMITEStR = ":";
    public static final String SEMI_COLON = ";";
    public static final  String FILE_UPLOAD_TO = "upload.chat.example";
    public static String VCARD_PIC_URL = "pic_url";
    public static int THUMBNAIL_SIZE = 40;
    public static  int THUMBNAIL_BIG_SIZE = 100;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Html.fromHtml turns the entities into tick characters once at class load, and toString keeps
     * only the plain text; DOUBLE_TICK holds two ticks.
     */
    public static String SINGLE_TICK = Html.fromHtml("&#x2713;").toString();
    public static String DOUBLE_TICK = Html.fromHtml("&#x2713;&#x2713;").toString();
    /**
     * Color.parseColor returns packed ARGB ints, with full alpha for six-digit strings.
     */
    public static int SEEN_TICK_COLOR = Color.parseColor("#c76824");
    public static int UNSEEN_TICK_COLOR = Color.parseColor("#000000");
    public static String REVERTED_CROSS = Html.fromHtml("&#x2717;").toString();
    public static int REVERTED_CROSS_COLOR = Color.parseColor("#A0A0A0");
    public static int REVERTED_RECEIVED_CROSS_COLOR = Color.parseColor("#FF0000");

    public static String SEEN_DOUBLE_TICK = Html.fromHtml("<font color='blue'>&#x2713;&#x2713;</font>").toString();

    /**
     * Each permission request carries one of these codes, and because they differ, the result
     * callback can tell which request came back.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101;
    public static final int MY_PERMISSIONS_REQUEST_READ_SMS = 102;

    /**
     * These are single shared objects, so changing a field on one changes it for every view that
     * was given it.
     */
    public static LinearLayout.LayoutParams SELF_MSG_LAYOUT_PARAMS = null;
    public static LinearLayout.LayoutParams OTHER_MSG_LAYOUT_PARAMS = null;
    public static LinearLayout.LayoutParams META_MSG_LAYOUT_PARAMS = null;
    public static LinearLayout.LayoutParams CHAT_EMPTY_SPACE = null;
    public static LinearLayout.LayoutParams CHAT_FILL_SPACE = null;
    public static LinearLayout.LayoutParams CHAT_ZERO_SPACE = null;
    public static LinearLayout.LayoutParams CHAT_META_SPACE = null;

    static {
        // Full-width rows whose gravity places own messages on the right, other people's messages
        // on the left and meta messages in the centre.
        SELF_MSG_LAYOUT_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        SELF_MSG_LAYOUT_PARAMS.gravity = Gravity.RIGHT;

        OTHER_MSG_LAYOUT_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        OTHER_MSG_LAYOUT_PARAMS.gravity = Gravity.LEFT;

        META_MSG_LAYOUT_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        META_MSG_LAYOUT_PARAMS.gravity = Gravity.CENTER;

        // With zero width, each child's share of the row follows its weight. For example, empty
        // space of 0.15 beside a fill of 0.85 splits the row 15% to 85%, meta space takes 0.70,
        // and zero space takes nothing.
        CHAT_EMPTY_SPACE = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 0.15f);
        CHAT_META_SPACE = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 0.70f);
        CHAT_FILL_SPACE = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 0.85f);
        CHAT_ZERO_SPACE = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 0);
    }



}
