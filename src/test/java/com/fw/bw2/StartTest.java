/*
 * A single Robolectric test starts the app through Launcher.startApp and checks that the splash
 * screen ends on the Login activity. It also checks that the screen has its server, user name and
 * password fields and its login button, and that its TabHost holds the "tab_username" and
 * "tab_plate" tabs.
 */
package com.fw.bw2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;

import com.fw.bw2.activity.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOverToLoginWithItsFieldsAndTabs() {
        Activity login = Launcher.startApp();

        assertTrue(login instanceof Login);
        assertNotNull(login.findViewById(R.id.editText_Server));
        assertNotNull(login.findViewById(R.id.editText_UserName));
        assertNotNull(login.findViewById(R.id.editText_Password));
        assertNotNull(login.findViewById(R.id.button_login));
        TabHost tabs = ((TabActivity) login).getTabHost();
        // getSpecByTag looks up the tab by the tag it was added under, so a renamed tag fails this
        // check.
        assertNotNull(shadowOf(tabs).getSpecByTag("tab_username"));
        assertNotNull(shadowOf(tabs).getSpecByTag("tab_plate"));
    }
}
