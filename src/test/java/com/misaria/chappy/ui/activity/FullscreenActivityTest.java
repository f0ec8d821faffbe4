/*
 * Checks where the launcher activity sends the user. On a fresh install FullscreenActivity
 * finishes and starts LoginActivity, which shows the Digits button and hides the login form. Once
 * a user has signed up, it starts MainActivity instead, and that opens on the conversations
 * fragment. Each test builds the next activity from the intent the launcher started.
 */
package com.misaria.chappy.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.misaria.chappy.Jobs;
import com.misaria.chappy.ui.activity.login.LoginActivity;
import com.misaria.chappy.ui.activity.main.MainActivity;
import com.misaria.chappy.ui.activity.main.pages.conversations.MainConversationsFragment;
import com.misaria.chappy.util.Factory;
import com.misaria.pub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    @Test
    public void newInstallStartsOnLoginWithDigitsButton() {
        ActivityController<FullscreenActivity> launcher = Robolectric.buildActivity(FullscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        assertTrue(launcher.get().isFinishing());
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_digits_auth_button).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.activity_login_form).getVisibility());
    }

    @Test
    public void signedInUserStartsOnConversations() {
        // Ann is signed up and then disconnected, so the start screen is chosen from the stored
        // sign-up, not from a live connection.
        Jobs.signUp("+1 555 0111", "Ann");
        Factory.disConnect();
        ActivityController<FullscreenActivity> launcher = Robolectric.buildActivity(FullscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Robolectric records started activities instead of running them, so the intent is read
        // from the shadow and used to build MainActivity.
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main_fragment) instanceof MainConversationsFragment);
    }
}
