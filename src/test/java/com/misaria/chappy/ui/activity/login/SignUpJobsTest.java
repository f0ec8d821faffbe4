/*
 * Drives the login screen under Robolectric through sign-up. It checks that the connectivity
 * warning follows EventBus messages, that the photo dialog offers gallery, camera and cancel, and
 * that verifying the phone shows the name form and signs in. It then checks name validation,
 * followed by storing the user, publishing name and photo to the test backend and opening the main
 * screen. Each test builds its own LoginActivity, but the connection reached through Factory is
 * shared, so the @After method disconnects it. Results that arrive from background work are
 * awaited with waitFor conditions rather than asserted at once.
 */
package com.misaria.chappy.ui.activity.login;

import static com.misaria.chappy.Jobs.enterName;
import static com.misaria.chappy.Jobs.idle;
import static com.misaria.chappy.Jobs.verifyPhone;
import static com.misaria.chappy.Jobs.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.misaria.chappy.config.APP_CONFIG;
import com.misaria.chappy.database.DB_MobileUser;
import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.model.MyEventBusMessage;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.ui.activity.main.pages.conversations.MainConversationsFragment;
import com.misaria.chappy.util.ApplicationConstant;
import com.misaria.chappy.util.DBHelper;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.R;
import com.misaria.pub.TestMyApplication;

import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendProbe;

@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

    /**
     * Calls Factory.disConnect after every test, since several tests sign in through Factory and
     * each later test starts again from a fresh login screen.
     */
    @After
    public void disconnect() {
        Factory.disConnect();
    }

    @Test
    public void warningFollowsTheInternetState() {
        // setup() takes the activity through its lifecycle to resumed, so the GONE check reads the
        // warning as the screen first shows it.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        View warning = controller.get().findViewById(R.id.activity_login_warning);
        assertEquals(View.GONE, warning.getVisibility());
        // The visibility change is awaited rather than asserted straight after posting, so the
        // test does not depend on the message being handled before post returns.
        EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.INTERNET_DISCONNECTED));
        waitFor("warning shown", () -> warning.getVisibility() == View.VISIBLE);
        assertEquals("Internet unavailable", ((TextView) warning).getText().toString());
        EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.INTERNET_CONNECTED));
        waitFor("warning hidden", () -> warning.getVisibility() == View.GONE);

        // turned, the screen is made anew: only the new one follows the internet state
        controller.recreate();
        View turned = controller.get().findViewById(R.id.activity_login_warning);
        EventBus.getDefault().post(new MyEventBusMessage(MyEventBusMessage.event_type.INTERNET_DISCONNECTED));
        waitFor("warning shown on the new screen", () -> turned.getVisibility() == View.VISIBLE);
        // The old warning was GONE after the reconnect. It must stay GONE once the looper has run
        // pending work, which shows the replaced screen ignores the new disconnect message.
        idle();
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void photoButtonOffersGalleryAndCameraPickersAndCancel() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.profile_image_button).performClick();
        // The same dialog instance is reused for the later clicks, so reopening through the image
        // button is expected to show this dialog again rather than a new one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.choseFromGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(login).getNextStartedActivityForResult();
        // The gallery pick is started for result under Crop.REQUEST_PICK, so the picked image
        // comes back on the crop flow's request code.
        assertEquals(Crop.REQUEST_PICK, gallery.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());

        login.findViewById(R.id.profile_image_button).performClick();
        dialog.findViewById(R.id.choseFromCamera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap shot = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        // Fakes the camera returning a Bitmap in the "data" extra. The button must show that very
        // object (assertSame, not an equal copy), and the shot must be written to
        // SELF_PROFILE_LOCAL_URL.
        shadowOf(login).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        assertSame(shot, ((BitmapDrawable) ((ImageButton) login.findViewById(R.id.profile_image_button)).getDrawable()).getBitmap());
        assertTrue(new File(ApplicationConstant.SELF_PROFILE_LOCAL_URL).isFile());

        login.findViewById(R.id.profile_image_button).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.choseFromCancel).performClick();
        assertTrue(!dialog.isShowing());
        // The gallery and camera intents were already taken by getNextStartedActivityForResult, so
        // null here shows that cancel only closes the dialog and starts nothing.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void verifyingThePhoneShowsTheNameFormAndSignsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The number is echoed back exactly as typed, spaces included. The jabber id checked below
        // is built from its digits only: "+1 555 0202" gives 15550202 before the domain.
        verifyPhone(login, "+1 555 0202");
        assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_form).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.activity_login_digits_auth_button).getVisibility());
        assertEquals("+1 555 0202", ((TextView) login.findViewById(R.id.activity_login_mobile_number)).getText().toString());
        // Sign-in happens in the background, so it is awaited before my_jabber_id is read.
        waitFor("sign-in", Factory::signed_in);
        assertEquals("15550202@chat.example", APP_CONFIG.my_jabber_id);
    }

    @Test
    public void nameFormChecksTheNameThenStoresTheUserPublishesAndOpensConversations() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        verifyPhone(login, "+1 555 0303");
        waitFor("sign-in", Factory::signed_in);
        // A real 200x200 PNG on disk acts as the gallery pick, giving the screen an actual image
        // to load and later upload.
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        login.findViewById(R.id.profile_image_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choseFromGallery).performClick();
        // getNextStartedActivity takes the gallery intent started by the dialog choice and answers
        // it with the PNG's file Uri.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        TextView name = login.findViewById(R.id.activity_login_name);

        // Validation is checked in three steps. Blanks only give the required-field error, "J0hn",
        // which contains a digit, gives the invalid-name error, and "Alice" clears the error and
        // lets sign-up go on.
        enterName(login, "  ");
        assertEquals(login.getString(R.string.error_field_required), name.getError().toString());
        enterName(login, "J0hn");
        assertEquals(login.getString(R.string.error_invalid_Name), name.getError().toString());
        enterName(login, "Alice");
        assertNull(name.getError());

        // peekNextStartedActivity leaves the started intent queued, so it can still be taken later
        // with getNextStartedActivity.
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The stored preferences must match the in-memory config. The auth token is checked only
        // by its prefix, the number's digits and a dash, and the assertion message shows the
        // actual value if it fails.
        assertEquals(APP_CONFIG.my_user_id, DBHelper.getPrefString("USER_ID"));
        assertEquals("15550303@chat.example", DBHelper.getPrefString("JABBER_ID"));
        assertTrue(DBHelper.getPrefString("USER_AUTH"), DBHelper.getPrefString("USER_AUTH").startsWith("token=15550303-"));
        DB_User self = APP_CONFIG.getSelf();
        assertEquals("Alice", self.getName());
        DB_MobileUser mobile = self.getDB_MobileUserList().get(0);
        assertEquals("+1 555 0303", mobile.getMobile());
        // Name and photo reach the backend asynchronously, and BackendProbe reads what the test
        // backend holds for this jabber id.
        waitFor("profile published", () -> "Alice".equals(BackendProbe.name(TestMyApplication.backend(), "15550303@chat.example")));
        waitFor("photo published", () -> BackendProbe.picUrl(TestMyApplication.backend(), "15550303@chat.example") != null);
        String picUrl = BackendProbe.picUrl(TestMyApplication.backend(), "15550303@chat.example");
        // refresh reloads the entity, so the pic_url written after the upload is seen instead of
        // the value loaded earlier.
        self.refresh();
        assertEquals(picUrl, self.getPic_url());
        // Downloads the published photo and compares it byte for byte with the local profile file.
        try (InputStream stored = new URL(picUrl).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(ApplicationConstant.SELF_PROFILE_LOCAL_URL).toPath()), stored.readAllBytes());
        }

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the exact intent the login screen started, and it must
        // open on the conversations fragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main_fragment) instanceof MainConversationsFragment);
    }
}
