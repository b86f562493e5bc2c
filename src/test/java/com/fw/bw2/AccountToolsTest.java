package com.fw.bw2;

import static com.fw.bw2.CommandTest.commands;
import static com.fw.bw2.CommandTest.open;
import static com.fw.bw2.CommandTest.str;
import static com.fw.bw2.CommandTest.waitToast;
import static com.fw.bw2.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.bw2.activity.Audio;
import com.fw.bw2.activity.DeviceInfo;
import com.fw.bw2.activity.Password;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screens SettingBW opens: device info, change password and long audio. */
@RunWith(RobolectricTestRunner.class)
public class AccountToolsTest {
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void deviceInfoShowsTheSelectedDevice() {
        // Selecting "Van 02" by name before opening the screen makes the info show that device,
        // not the login's default one.
        Activity info = screen(Launcher.login(Launcher.startApp(), server.address(), "dealer", "123456", 0, 2), "Van 02",
                R.string.deviceinfo);
        assertTrue(info instanceof DeviceInfo);
        assertEquals("Van 02", text(info, R.id.textView_deviceinfo_name));
        assertEquals("800000000012", text(info, R.id.textView_deviceinfo_sn));
        assertEquals("162", text(info, R.id.textView_deviceinfo_model));
        assertEquals(str(R.string.stationary), text(info, R.id.textView_deviceinfo_status));
    }

    /**
     * The Remember box is ticked before logging in so the changed password is what gets stored and
     * refilled on the next start.
     */
    @Test
    public void changedPasswordIsNeededAtTheNextLoginAndRemembered() throws Exception {
        Activity login = Launcher.startApp();
        ((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(true);
        Activity password = screen(Launcher.login(login, server.address(), "dealer", "123456", 0, 2), null,
                R.string.change_password);
        assertTrue(password instanceof Password);
        change(password, "123456", "654321", "654321");
        waitToast(R.string.password_changed);
        assertTrue(password.isFinishing());
        // Calls the server directly: state 1 for the old password and 0 for the new one show the
        // change reached the server.
        assertEquals(1, login("dealer", "123456", 0));
        assertEquals(0, login("dealer", "654321", 0));

        login = Launcher.startApp();
        // The second start refills the field with the new password, and clicking login must start
        // another activity.
        assertEquals("654321", ((EditText) login.findViewById(R.id.editText_Password)).getText().toString());
        login.findViewById(R.id.button_login).performClick();
        Launcher.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void passwordFormRefusesWrongOldEmptyAndMismatchedEntries() throws Exception {
        Activity password = screen(Launcher.login(Launcher.startApp(), server.address(), "dealer", "123456", 0, 2),
                null, R.string.change_password);
        // Each of the four bad entries shows its own toast, in the order the form checks them:
        // wrong old, empty new, empty confirmation, mismatch.
        change(password, "111111", "654321", "654321");
        assertEquals(str(R.string.old_password_error), ShadowToast.getTextOfLatestToast());
        change(password, "123456", "", "");
        assertEquals(str(R.string.password_cannot_be_null), ShadowToast.getTextOfLatestToast());
        change(password, "123456", "654321", "");
        assertEquals(str(R.string.confirm_pwd_ID_no_null), ShadowToast.getTextOfLatestToast());
        change(password, "123456", "654321", "654322");
        assertEquals(str(R.string.confirm_password_error), ShadowToast.getTextOfLatestToast());
        Launcher.settle();
        // After any queued replies finish, the original password still logs in, so none of the
        // refused forms changed it.
        assertEquals(0, login("dealer", "123456", 0));
    }

    @Test
    public void plateLoginChangesTheDevicePassword() throws Exception {
        // Login type 1 with the device number; the change password item is then reached through
        // Home's Command screen.
        Activity home = Launcher.login(Launcher.startApp(), server.address(), "800000000011", "123456", 1, 2);
        open(CommandTest.item(home, R.string.Command), R.string.change_password);
        Activity password = Launcher.next();
        change(password, "123456", "abcdef", "abcdef");
        waitToast(R.string.password_changed);
        // The device password changes while the dealer account's password is untouched.
        assertEquals(0, login("800000000011", "abcdef", 1));
        assertEquals(0, login("dealer", "123456", 0));
    }

    @Test
    public void recordedClipIsSentToTheDevice() throws Exception {
        // Granted first so the Audio screen can start recording; the first record click starts it
        // and the second stops it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity audio = screen(Launcher.login(Launcher.startApp(), server.address(), "taxi", "123456", 0, 2), null,
                R.string.long_audio);
        assertTrue(audio instanceof Audio);
        audio.findViewById(R.id.button_record).performClick();
        assertEquals(str(R.string.recording), text(audio, R.id.textView_audio_state));
        audio.findViewById(R.id.button_record).performClick();
        assertEquals(str(R.string.recorded), text(audio, R.id.textView_audio_state));
        // MediaRecorder writes no file under Robolectric: the clip's bytes go where it would write them.
        byte[] clip = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3};
        Files.write(new File(audio.getCacheDir(), "voice.amr").toPath(), clip);
        audio.findViewById(R.id.button_send_voice).performClick();
        waitToast(R.string.voice_sent);
        // The clip must reach server device 31 as its Base64 text without line breaks.
        assertEquals(Base64.encodeToString(clip, Base64.NO_WRAP), voice(31));
    }

    @Test
    public void sendingWithoutAClipShowsItsMessage() throws Exception {
        Activity audio = screen(Launcher.login(Launcher.startApp(), server.address(), "taxi", "123456", 0, 2), null,
                R.string.long_audio);
        audio.findViewById(R.id.button_send_voice).performClick();
        assertEquals(str(R.string.no_clip), ShadowToast.getTextOfLatestToast());
        Launcher.settle();
        // The server's voice field stays null: nothing was sent.
        assertNull(voice(31));
    }

    /** Opens Home's "Command" for the device, then the SettingBW item with that title. */
    private static Activity screen(Activity main, String device, int title) {
        open(commands(main, device), title);
        return Launcher.next();
    }

    /**
     * Fills old, new and confirmation fields, then clicks the change button; the result shows as a
     * toast.
     */
    private static void change(Activity password, String old, String fresh, String again) {
        ((EditText) password.findViewById(R.id.editText_old_password)).setText(old);
        ((EditText) password.findViewById(R.id.editText_new_password)).setText(fresh);
        ((EditText) password.findViewById(R.id.editText_confirm_password)).setText(again);
        password.findViewById(R.id.button_change_password).performClick();
    }

    /**
     * Returns the server's Login state directly, without going through the app.
     */
    private int login(String name, String pass, int type) throws Exception {
        return new JSONObject(server.server.call("Login", Map.of("Name", name, "Pass", pass,
                "LoginType", String.valueOf(type)))).getInt("state");
    }

    /**
     * Reads the voice field of one device in the server's devices map, which is keyed by device
     * id.
     */
    private String voice(int device) {
        Map<Integer, ?> devices = ReflectionHelpers.getField(server.server, "devices");
        return ReflectionHelpers.getField(devices.get(device), "voice");
    }
}
