/*
 * Signs a user up by phone number. Digits verifies the number first, then the user enters a name
 * and may pick a profile picture. A background task then trades the Digits OAuth Echo headers for
 * a backend user id and jabber id, stores them in APP_CONFIG, shared preferences and the local
 * database, and opens MainActivity. Two AsyncTasks send the same registration request:
 * UserRegisterationTask starts once a valid session exists and also starts the chat connection,
 * while UserLoginTask runs from the sign-in button and skips the request if a jabber id is already
 * known. A Timer rotates promotional texts, and an EventBus subscriber reacts to connectivity,
 * contact-image and XMPP events. mLoginUser.mobile and auth_token must be filled from the session
 * before either task reads them.
 */
package com.misaria.chappy.ui.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthConfig;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsOAuthSigning;
import com.digits.sdk.android.DigitsSession;
import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_MobileUser;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.model.User;
import com.misaria.chappy.tasks.UploadProfileImageTask;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.ui.activity.main.pages.setting.SettingPreference;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.ApplicationUtil;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.DB_USER_CONTACT_TYPE;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.chappy.util.Factory;
import com.misaria.chappy.util.ImageTransferUtil;
import com.misaria.chappy.util.NetworkUtil;
import com.misaria.chappy.util.SHARED_PREF_KEYS;
import com.misaria.pub.MyApplication;
import com.misaria.pub.R;
import com.misaria.pub.RegistrationIntentService;
import com.soundcloud.android.crop.Crop;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity:";
    /**
     * Index of the text currently shown from textToShow. The timer increments it before reading,
     * so the first tick shows index 1, not 0. With six entries the sequence runs 1, 2, 3, 4, 5, 0,
     * 1 and so on.
     */
    int textToShow_position = 0;
    /**
     * Rotated into the about view by the timer started in
     * schedule_activity_login_about_view_timer.
     */
    public static String[] textToShow = {"Create one-way Noticeboard to MisaRia", "Share Noticeboard Nick, keep your number private", "Recall your message", "Number privacy from all noticeboard readers", "Share information topic-wise", "Share Images"};
    /**
     * Collects the sign-up data. The mobile number and token come from the Digits session, and the
     * name is set in attemptLogin. Both tasks read it, and UserLoginTask.onPostExecute copies it
     * into the local self record.
     */
    private User mLoginUser = new User();
    /**
     * Non-null while a sign-in task is running. attemptLogin ignores clicks during that time. It
     * is cleared in onPostExecute or onCancelled.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Non-null while a registration request is in flight, so runUserRegisterationTask never starts
     * a second one in parallel.
     */
    private UserRegisterationTask mUserRegisterationTask = null;
    private AuthCallback mAuthCallBack;
    private AutoCompleteTextView mLoginNameView;
    private TextView mMobileNumber;
    private Button mDigitsButton;
    private TextView activity_login_status_view;
    private TextView activity_login_about_view;
    private TextView activity_login_warning_view;
    private View mAfterLoginView;
    private View mLoginFormView;
    private Dialog mChoseImageDialog;
    /**
     * Set only when onActivityResult has stored a picture. It decides whether the picture is
     * uploaded after a successful sign-up.
     */
    private boolean mProfileImagePicked = false;
    private ProgressDialog mDialog;
    private Timer activity_login_about_view_timer;
    private EventBusSubscriber mEventBusSubscriber;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private Handler InitializingHandler = new Handler();
    /**
     * Posted with a 2000 ms delay after a successful sign-up, so the status texts stay visible
     * briefly before MainActivity opens.
     */
    private Runnable InitializingHandler_runnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    goToMainActivity();
                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // getSupportActionBar can return null, depending on the theme. The catch lets the rest of
        // the screen still be built in that case.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLoginFormView = findViewById(R.id.activity_login_form);
        // Set up the Name auto text form.
        mLoginNameView = (AutoCompleteTextView) findViewById(R.id.activity_login_name);
        mMobileNumber = (TextView) findViewById(R.id.activity_login_mobile_number);
        ImageButton mProfileImageButton = (ImageButton) findViewById(R.id.profile_image_button);
        mProfileImageButton.setVisibility(View.GONE);
        mProfileImageButton.setVisibility(View.VISIBLE);
        // The click only shows the picture-source dialog. mChoseImageDialog is assigned further
        // down, but onCreate finishes before any click can be delivered.
        mProfileImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mChoseImageDialog.show();
                    }
                });
            }
        });

        // Sets up a picture-source dialog that slides in at the bottom of the screen. It has a
        // transparent background, no dimming and full width.
        mChoseImageDialog = new Dialog(new ContextThemeWrapper(this, R.style.DialogSlideAnim));
        mChoseImageDialog.setContentView(R.layout.dialog_chose_media);
        Window window = mChoseImageDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        // Clears only the dim flag and keeps the other window flags.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        // Copies the updated attributes first, so the bottom gravity and the cleared dim flag
        // survive when width and height are applied.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        mChoseImageDialog.setCancelable(true);
        mChoseImageDialog.findViewById(R.id.choseFromCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide, rather than dismiss, keeps the same dialog instance ready for the next tap
                // on the profile button.
                mChoseImageDialog.hide();
            }
        });
        mChoseImageDialog.findViewById(R.id.choseFromGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChoseImageDialog.hide();
                ImageTransferUtil.choiceAvatarFromGallery(LoginActivity.this, true);
            }
        });

        mChoseImageDialog.findViewById(R.id.choseFromCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChoseImageDialog.hide();
                ImageTransferUtil.choiceAvatarFromCamera(LoginActivity.this);
            }
        });
        // Set up the progress bar
        mAfterLoginView = findViewById(R.id.after_login);
        ProgressBar mAfterLoginProgressView = (ProgressBar) findViewById(R.id.after_login_progressbar);
        mAfterLoginProgressView.isIndeterminate();
        // Set up the login form.
        Button mNameSignInButton = (Button) findViewById(R.id.activity_login_sign_in_button);
        mNameSignInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Handles the Digits result. On a non-empty phone number it swaps the Digits button for
        // the name form, stops the text rotation, copies the number and token into mLoginUser, and
        // then requests registration.
        mAuthCallBack = new AuthCallback() {

            @Override
            public void success(final DigitsSession session, final String phoneNumber) {
                Log.d(TAG, "digits:phoneNumber1" + session.getPhoneNumber());
                Log.d(TAG, "digits:phoneNumber2" + phoneNumber);
                // A null or empty phone number leaves the screen in its Digits-button state.
                if (phoneNumber != null && phoneNumber.length() != 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            activity_login_status_view.setVisibility(View.GONE);
                            activity_login_about_view.setVisibility(View.GONE);
                            activity_login_about_view_timer.cancel();
                            mDigitsButton.setVisibility(View.GONE);
                            mLoginFormView.setVisibility(View.VISIBLE);

                            mMobileNumber.setText(session.getPhoneNumber());
                            mLoginUser.mobile = session.getPhoneNumber();
                            // The token's toString value is what gets sent as auth_token and later
                            // saved as my_user_auth_token.
                            mLoginUser.auth_token = session.getAuthToken().toString();
                            Toast.makeText(getApplicationContext(), "Authentication successful for "
                                    + phoneNumber, Toast.LENGTH_LONG).show();

                        }
                    });
                    runUserRegisterationTask();
                }
            }

            @Override
            public void failure(DigitsException exception) {
                // A failure is only logged. The Digits button stays visible, so the user can
                // retry.
                Log.d("Digits", "Sign in with Digits failure", exception);
            }
        };
        mDigitsButton = (Button) findViewById(R.id.activity_login_digits_auth_button);
        mDigitsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: digitsButton");
                Log.d(TAG, "getPermissions: Build.VERSION.SDK_INT->" + Build.VERSION.SDK_INT);
                Log.d(TAG, "getPermissions: Build.VERSION_CODES.LOLLIPOP_MR1->" + Build.VERSION_CODES.LOLLIPOP_MR1);

                // Authentication starts unless the network is known to be down. While offline the
                // click does nothing, and the warning view explains why.
                if (NetworkUtil.CURRENT_NETWORK_STATE != NetworkUtil.NETWORK_STATE.NOT_CONNECTED) {
                    DigitsAuthConfig digitsAuthConfig = new DigitsAuthConfig.Builder()
                            .withAuthCallBack(mAuthCallBack)
                            .withThemeResId(R.style.CustomDigitsTheme)
                            .build();
                    Digits.authenticate(digitsAuthConfig);
                }

            }
        });
        activity_login_status_view = (TextView) findViewById(R.id.activity_login_status);
        activity_login_status_view.setText(ApplicationConstant.APP_NAME);
        activity_login_about_view = (TextView) findViewById(R.id.activity_login_about);

        // The timer starts before the session check below, which cancels it again when a valid
        // session already exists.
        schedule_activity_login_about_view_timer();
        activity_login_warning_view = (TextView) findViewById(R.id.activity_login_warning);
        activity_login_warning_view.setText("Internet unavailable");
        // Only the state at creation time is shown here. Later changes arrive through
        // EventBusSubscriber.
        if (NetworkUtil.CURRENT_NETWORK_STATE == NetworkUtil.NETWORK_STATE.NOT_CONNECTED) {
            activity_login_warning_view.setVisibility(View.VISIBLE);
        }

        // A valid stored Digits session skips the Digits step and shows the name form with the
        // known number straight away.
        DigitsSession session = (DigitsSession) Digits.getSessionManager().getActiveSession();
        // The default is the not-yet-verified state: Digits button shown, form hidden.
        mLoginFormView.setVisibility(View.GONE);
        mDigitsButton.setVisibility(View.VISIBLE);
        Log.d(TAG, "onCreate: sessions is null->" + (session == null));
        if (session != null && session.isValidUser()) {
            mLoginFormView.setVisibility(View.VISIBLE);
            mDigitsButton.setVisibility(View.GONE);
            activity_login_status_view.setVisibility(View.GONE);
            activity_login_about_view.setVisibility(View.GONE);
            activity_login_about_view_timer.cancel();


            mMobileNumber.setText(session.getPhoneNumber());
            mLoginUser.mobile = session.getPhoneNumber();
            mLoginUser.auth_token = session.getAuthToken().toString();
        }

        mMobileNumber.setText(mLoginUser.mobile);
        // A fresh subscriber object is registered on each onCreate and unregistered in onDestroy;
        // its onEventBackgroundThread method is called by EventBus on a background thread.
        EventBus.getDefault().register(mEventBusSubscriber = new EventBusSubscriber(this));
        Log.d(TAG, "onCreate: OVER");
    }


    /**
     * Creates a new Timer on each call because a cancelled Timer cannot be scheduled again. The
     * first tick comes after 1000 ms and later ticks every 3000 ms. Ticks run on the timer thread,
     * so the text change is posted to the UI thread.
     */
    private void schedule_activity_login_about_view_timer() {
        activity_login_about_view_timer = new Timer();
        activity_login_about_view_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                textToShow_position++;
                if (textToShow_position >= textToShow.length) {
                    textToShow_position = 0;
                }
                // Copied into a final local so the UI runnable shows the text chosen on this tick,
                // even if the index moves on.
                final String text2Show = textToShow[textToShow_position];

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity_login_about_view.setText(text2Show);
                    }
                });
            }
        }, 1000, 3000);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: requestCode->" + requestCode);
        // Only logs the request and its results, which makes permission flows traceable in logcat.
        for (int i = 0, l = permissions.length; i < l; i++) {
            Log.d(TAG, "onRequestPermissionsResult: permissions[" + i + "]-->" + permissions[i]);
        }
        for (int i = 0, l = grantResults.length; i < l; i++) {
            Log.d(TAG, "onRequestPermissionsResult: grantResults[" + i + "]-->" + grantResults[i]);
        }
        // MY_PERMISSIONS_REQUEST_READ_SMS restarts Digits authentication whatever the grant
        // results were, provided the network is not known to be down.
        if (requestCode == ApplicationConstant.MY_PERMISSIONS_REQUEST_READ_SMS) {
            if (NetworkUtil.CURRENT_NETWORK_STATE != NetworkUtil.NETWORK_STATE.NOT_CONNECTED) {
                DigitsAuthConfig digitsAuthConfig = new DigitsAuthConfig.Builder().
                        withAuthCallBack(mAuthCallBack)
                        .withThemeResId(R.style.CustomDigitsTheme)
                        .build();
                Digits.authenticate(digitsAuthConfig);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated or finished screen no longer reacts to events or rotates its texts.
        EventBus.getDefault().unregister(mEventBusSubscriber);
        activity_login_about_view_timer.cancel();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate: ");

        // Default settings are written before any task runs. With a valid session, registration
        // starts right away, so a returning user is registered without pressing the sign-in
        // button.
        final DigitsSession session = (DigitsSession) Digits.getSessionManager().getActiveSession();
        SettingPreference.setDefaultSettingPreferences(MyApplication.getInstance().getApplicationContext());
        if (session != null && session.isValidUser()) {
            runUserRegisterationTask();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode);
        Log.d(TAG, "onActivityResult: ->is null->" + (data == null));
        // A cancelled pick or camera capture returns without changing anything.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // The picked picture is kept as the own profile picture; it is uploaded once signed up.
        Bitmap picture = null;
        try {
            // Gallery results carry a content URI that is decoded from a stream. Camera thumbnail
            // results carry the Bitmap itself in the "data" extra.
            if (requestCode == Crop.REQUEST_PICK && data.getData() != null) {
                InputStream in = getContentResolver().openInputStream(data.getData());
                picture = BitmapFactory.decodeStream(in);
                in.close();
            } else if (requestCode == ImageTransferUtil.REQUEST_CAMERA_THUMBNAIL && data.getExtras() != null) {
                picture = (Bitmap) data.getExtras().get("data");
            }
        } catch (Exception e) {
            // On an error the message is shown as a toast, picture stays null, and nothing is
            // stored.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        if (picture != null) {
            // Saved to the fixed local path that the upload after sign-up reads from, then shown
            // on the button.
            ImageTransferUtil.storeBitmap(picture, ApplicationConstant.SELF_PROFILE_LOCAL_URL);
            ((ImageButton) findViewById(R.id.profile_image_button)).setImageBitmap(picture);
            mProfileImagePicked = true;
        }
    }

    private void attemptLogin() {
        // Repeated taps while a sign-in task is running are ignored.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mLoginUser.name = mLoginNameView.getText().toString().trim();
        mLoginNameView.setError(null);
        // Check for a valid Name, if the user entered one.
        boolean cancel = false;
        View focusView = null;

        // An empty name and a name failing isNameValid each put an error on the field and move
        // focus there instead of starting the task.
        if (TextUtils.isEmpty(mLoginUser.name)) {
            mLoginNameView.setError(getString(R.string.error_field_required));
            focusView = mLoginNameView;
            cancel = true;
        } else if (!isNameValid(mLoginUser.name)) {
            mLoginNameView.setError(getString(R.string.error_invalid_Name));
            focusView = mLoginNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to perform the user login attempt.

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // mDialog is hidden again in onPostExecute or onCancelled.
            mDialog = ApplicationUtil.showProgress(this, "Signing up");
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * The anchors make find require the whole name to match. Only letters of any script, spaces,
     * dots, apostrophes and hyphens are allowed. For example, "Anne-Marie O'Neil" passes and
     * "R2D2" fails on its digits.
     */
    private boolean isNameValid(String Name) {
        Pattern pattern = Pattern.compile("^[\\p{L} .'-]+$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(Name);
        return matcher.find();
    }

    /**
     * The extras tell MainActivity that it was opened by a completed sign-in. finish removes this
     * screen so Back does not return to it.
     */
    private void goToMainActivity() {
        Intent detailIntent = new Intent(getApplicationContext(), MainActivity.class);
        detailIntent.setAction(Intent.ACTION_MAIN);
        detailIntent.putExtra("from_login_activity", true);
        detailIntent.putExtra("SIGNED_IN", true);
        startActivity(detailIntent);
        finish();
    }

    /**
     * Registers only while no jabber id is known in this process and no registration is already
     * running.
     */
    private void runUserRegisterationTask() {
        Log.d(TAG, "runUserRegisterationTask: APP_CONFIG.my_jabber_id->" + APP_CONFIG.my_jabber_id);
        if (APP_CONFIG.my_jabber_id == null) {
            Log.d(TAG, "runUserRegisterationTask: mUserRegisterationTask->" + (mUserRegisterationTask == null));
            if (mUserRegisterationTask == null) {
                //Make sure to register it only once
                mUserRegisterationTask = new UserRegisterationTask();
                mUserRegisterationTask.execute();
            }
        }
    }

    /**
     * Sends the Digits-verified registration. On success it fills APP_CONFIG and starts the chat
     * sign-in. It also runs before the user has entered a name, so the connection can start early.
     */
    public class UserRegisterationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean user_registration_result = false;
            try {
                // With no active session the dereferences below throw, and the catch reports
                // false.
                DigitsSession session = (DigitsSession) Digits.getSessionManager().getActiveSession();
                Log.d(TAG, "authtoken present ->" + (session.getAuthToken() != null));
                Log.d(TAG, "id ->" + session.getId());
                Log.d(TAG, "ph ->" + session.getPhoneNumber());

                TwitterAuthConfig authConfig = Digits.getInstance().getAuthConfig();
                TwitterAuthToken authToken = (TwitterAuthToken) session.getAuthToken();
                DigitsOAuthSigning oauthSigning = new DigitsOAuthSigning(authConfig, authToken);

                // OAuth Echo headers for a verify-credentials call, copied as top-level keys of
                // the request body.
                final Map<String, String> authHeaders = oauthSigning.getOAuthEchoHeadersForVerifyCredentials();
                JSONObject jsonobjauth = new JSONObject();
                for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
                    Log.d(TAG, "---> Splash screen digits key " + entry.getKey());
                    jsonobjauth.put(entry.getKey(), entry.getValue());
                }
                // jsonObj is the same object as jsonobjauth, so the mobile number, token, domain
                // and app name sit beside the header entries.
                JSONObject jsonObj = jsonobjauth;
                jsonObj.put("mobile_number", mLoginUser.mobile);
                jsonObj.put("auth_token", mLoginUser.auth_token);
                jsonObj.put("domain", "chat.example");
                jsonObj.put("app_name", ApplicationConstant.APP_NAME_BACKEND);
                // A blocking network call, which is why it runs in doInBackground.
                User returnedUser = Factory.apiService.registerUserDigitsTOken(jsonObj);
                Log.d(TAG, "returnedData");
                Log.d(TAG, returnedUser.toString());

                String user_id = returnedUser.id;
                Log.d(TAG, "user-id is " + user_id);
                // Only a non-empty user id counts as success. The ids must be in APP_CONFIG before
                // setupConnectionConfig and tryToSignIn use them.
                if (user_id != null && user_id.length() > 0) {
                    user_registration_result = true;
                    APP_CONFIG.my_user_id = user_id;
                    APP_CONFIG.my_jabber_id = returnedUser.jabber_id;
                    APP_CONFIG.my_user_auth_token = mLoginUser.auth_token;
                    Factory.setupConnectionConfig(APP_CONFIG.my_jabber_id, APP_CONFIG.my_user_auth_token);
                    Factory.tryToSignIn();

                }
            } catch (Exception e) {
                Log.d(TAG, "error in attemptLogin :" + e.getMessage());
                user_registration_result = false;
            }
            return user_registration_result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Clears the guard so a later runUserRegisterationTask call can start a new request.
            // The Boolean result is not used here.
            mUserRegisterationTask = null;
        }
    }

    /**
     * Backs the sign-in button. If registration already produced a jabber id, it succeeds without
     * a network call. Otherwise it sends the same request as UserRegisterationTask, but does not
     * set up the chat connection itself.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        UserLoginTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            // An earlier UserRegisterationTask may already have set the jabber id, in which case
            // the request is skipped.
            if (APP_CONFIG.my_jabber_id != null) {
                success = true;

            } else {
                try {
                    DigitsSession session = (DigitsSession) Digits.getSessionManager().getActiveSession();
                    Log.d(TAG, "authtoken present ->" + (session.getAuthToken() != null));
                    Log.d(TAG, "id ->" + session.getId());
                    Log.d(TAG, "ph ->" + session.getPhoneNumber());

                    TwitterAuthConfig authConfig = Digits.getInstance().getAuthConfig();
                    TwitterAuthToken authToken = (TwitterAuthToken) session.getAuthToken();
                    DigitsOAuthSigning oauthSigning = new DigitsOAuthSigning(authConfig, authToken);

                    final Map<String, String> authHeaders = oauthSigning.getOAuthEchoHeadersForVerifyCredentials();
                    JSONObject jsonobjauth = new JSONObject();
                    for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
                        Log.d(TAG, "---> Splash screen digits key " + entry.getKey());
                        jsonobjauth.put(entry.getKey(), entry.getValue());
                    }

                    JSONObject jsonObj = jsonobjauth;
                    jsonObj.put("mobile_number", mLoginUser.mobile);
                    jsonObj.put("auth_token", mLoginUser.auth_token);
                    jsonObj.put("domain", "chat.example");
                    jsonObj.put("app_name", ApplicationConstant.APP_NAME_BACKEND);
                    User returnedUser = Factory.apiService.registerUserDigitsTOken(jsonObj);
                    Log.d(TAG, "returnedData");
                    Log.d(TAG, returnedUser.toString());
                    String user_id = returnedUser.id;
                    Log.d(TAG, "user-id is " + user_id);
                    // As in registration, an empty or null id leaves success false, and
                    // onPostExecute then shows the failure toast.
                    if (user_id != null && user_id.length() > 0) {
                        success = true;

                        APP_CONFIG.my_user_id = user_id;
                        APP_CONFIG.my_jabber_id = returnedUser.jabber_id;
                        APP_CONFIG.my_user_auth_token = mLoginUser.auth_token;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "error in attemptLogin :" + e.getMessage());
                    success = false;
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread. It clears the guard and the progress dialog whatever the
            // result was.
            mAuthTask = null;
            ApplicationUtil.hideProgress(mDialog);
            Log.d(TAG, " attemptLogin postExecute:" + success);
            if (success) {
                // Already on the UI thread here, so this runnable runs at once. It swaps the form
                // for the after-login progress view.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mDigitsButton.setVisibility(View.GONE);
                        mLoginFormView.setVisibility(View.GONE);
                        mAfterLoginView.setVisibility(View.VISIBLE);
                    }
                });
                //fill shared preferences
                DBHelper.savePref(SHARED_PREF_KEYS.USER_ID.toString(), APP_CONFIG.my_user_id);
                DBHelper.savePref(SHARED_PREF_KEYS.JABBER_ID.toString(), APP_CONFIG.my_jabber_id);
                DBHelper.savePref(SHARED_PREF_KEYS.USER_AUTH_TOKEN.toString(), APP_CONFIG.my_user_auth_token);


                // Looks up or creates the user row keyed by the jabber id, then overwrites it as
                // the SELF contact with the entered name and mobile. update writes these fields
                // back to that row.
                DB_User db_user = DatabaseUtil.instance.getORCreateDBUser(APP_CONFIG.my_jabber_id, false, false);
                db_user.setName(mLoginUser.name);
                db_user.setDisplay_name(mLoginUser.name);
                db_user.setMobile(mLoginUser.mobile);
                db_user.setStatus(ApplicationConstant.APP_DEFAULT_STATUS);
                db_user.setPic_localurl(null);
                db_user.setPic_url(null);
                db_user.setContact_type(DB_USER_CONTACT_TYPE.SELF.name());
                db_user.setIs_group(false);
                db_user.setRegistered(true);
                db_user.setIs_iphone(false);
                db_user.setThumbnail(null);
                db_user.setMedia_url(null);
                db_user.setNeed_to_update(false);
                db_user.setNeed_to_download_pic(false);
                db_user.setLastActive(new Date());
                db_user.setBlocked(true);
                db_user.setUnseen_count(0);
                db_user.setCansend(false);
                db_user.setShow_in_main_list(false);
                db_user.setLast_msg_timestamp(new Date());
                DBHelper.getDaoSession().getDB_UserDao().update(db_user);

                // Links the backend user id and mobile number to the local user row.
                // insertOrReplace lets a repeated sign-up overwrite rather than duplicate the
                // mapping.
                DB_MobileUser mobileUser = new DB_MobileUser();
                mobileUser.setMobile_id(APP_CONFIG.my_user_id);
                mobileUser.setMobile(mLoginUser.mobile);
                mobileUser.setDbuser_id(db_user.getId());
                DBHelper.getDaoSession().getDB_MobileUserDao().insertOrReplace(mobileUser);
                APP_CONFIG.selfId = 0L;
                APP_CONFIG.getSelf();

                Factory.do_successfull_loggedin();
                // The picture stored by onActivityResult is uploaded only if the user actually
                // picked one.
                if (mProfileImagePicked) {
                    UploadProfileImageTask.upload_self_profile_image(APP_CONFIG.my_jabber_id, ApplicationConstant.SELF_PROFILE_LOCAL_URL);
                }
                Log.d(TAG, "onPostExecute: Login was successful");
                Log.d(TAG, "onPostExecute: Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1->" + (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1));
                // The texts and a fresh rotation timer fill the 2-second wait. onDestroy cancels
                // this timer after finish.
                activity_login_status_view.setVisibility(View.VISIBLE);
                activity_login_about_view.setVisibility(View.VISIBLE);
                schedule_activity_login_about_view_timer();

                // Open the main screen after a short delay
                InitializingHandler.postDelayed(InitializingHandler_runnable, 2000);
            }
            else Toast.makeText(getApplicationContext(), "Login was unsuccessful", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and the progress dialog the same way onPostExecute does, so the
            // next tap can start a new attempt.
            mAuthTask = null;
            ApplicationUtil.hideProgress(mDialog);
        }
    }

    /**
     * Registered with EventBus instead of the activity itself. Message types other than the four
     * handled ones are ignored.
     */
    public class EventBusSubscriber {
        /**
         * Used as the context for starting RegistrationIntentService.
         */
        Activity mActivity;

        public EventBusSubscriber(Activity activity) {
            mActivity = activity;
        }

        public void onEventBackgroundThread(MyEventBusMessage eventBusMessage) {
            Log.d(TAG, "onEventBackgroundThread: " + eventBusMessage.type.name());
            MyEventBusMessage.event_type messageType = eventBusMessage.type;
            switch (messageType) {
                // Handlers run on a background thread, so view changes are posted to the UI
                // thread.
                case INTERNET_DISCONNECTED:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity_login_warning_view.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                case INTERNET_CONNECTED:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity_login_warning_view.setVisibility(View.GONE);
                        }
                    });
                    break;
                case UPDATE_CONTACT_IMAGE:
                    // Starts a download of the changed profile image for the contact given by the
                    // message uid.
                    MainActivity.startProfileImageDownloadService(getApplicationContext(), eventBusMessage.uid);
                    break;
                case XMPP_CONNECTED:
                    // Started each time an XMPP_CONNECTED message arrives while this screen is
                    // registered.
                    Intent registrationIntentService = new Intent(mActivity, RegistrationIntentService.class);
                    mActivity.startService(registrationIntentService);
                    break;
            }
        }
    }
}
