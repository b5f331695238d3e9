/*
 * Drives the login screen through Robolectric against the backend inherited from AppTest. It
 * checks what each login outcome leaves behind: the Intent for Act_Connect, stored preferences,
 * toasts, field errors and mailed text. Most tests build Act_Login, type into its fields and
 * click, then hand a condition to waitFor, because the login and mail requests finish after the
 * click returns. Conditions that must keep a result write it into a one-element array, since a
 * lambda can only capture effectively final locals. The sign-up and password-reset tests find each
 * dialog by the view it holds and read activation codes out of the backend's mail text.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrono.vpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.blinkt.openvpn.AppTest;
import de.blinkt.openvpn.views.Flicker;

public class LoginTest extends AppTest {

    /**
     * Builds a fresh Act_Login through setup, fills both fields and clicks login. The caller still
     * has to wait for any result that needs the backend; only the empty-username check can be
     * asserted at once.
     */
    private Act_Login login(String username, String password) {
        Act_Login act = Robolectric.buildActivity(Act_Login.class).setup().get();
        ((EditText) act.findViewById(R.id.usernameEdit)).setText(username);
        ((EditText) act.findViewById(R.id.passwordEdit)).setText(password);
        act.findViewById(R.id.loginButton).performClick();
        return act;
    }

    @Test
    public void goodLoginOpensTheConnectScreenWithThePlan() {
        Act_Login act = login("demo", "demo1234");
        Intent[] next = new Intent[1];
        waitFor("the connect screen", () -> (next[0] = nextStarted(Act_Connect.class)) != null);
        assertEquals("demo", next[0].getStringExtra("username"));
        // Plan and quota are stored as strings, and the quota keeps its decimal form, 500.0 rather
        // than 500.
        assertEquals("Free", prefs.getString("plan_current", ""));
        assertEquals("500.0", prefs.getString("quota_total", ""));
        assertEquals("demo1234", prefs.getString("password", ""));
    }

    @Test
    public void loginWithoutRememberMeStillHandsOnTheAccount() {
        // Builds the activity by hand instead of through login, so the remember-me box can be
        // cleared before the click.
        Act_Login act = Robolectric.buildActivity(Act_Login.class).setup().get();
        ((CompoundButton) act.findViewById(R.id.chk_remember)).setChecked(false);
        ((EditText) act.findViewById(R.id.usernameEdit)).setText("demo");
        ((EditText) act.findViewById(R.id.passwordEdit)).setText("demo1234");
        act.findViewById(R.id.loginButton).performClick();
        Intent[] next = new Intent[1];
        waitFor("the connect screen", () -> (next[0] = nextStarted(Act_Connect.class)) != null);
        assertEquals("demo", next[0].getStringExtra("username"));
        // With remember-me off, the username and password still travel to Act_Connect as Intent
        // extras.
        assertEquals("demo1234", next[0].getStringExtra("password"));

        // A second login screen must neither jump straight to Act_Connect nor refill the fields,
        // which shows the first login left nothing for a later screen to reuse.
        Act_Login again = Robolectric.buildActivity(Act_Login.class).setup().get();
        assertNull(nextStarted(Act_Connect.class));
        assertEquals("", ((EditText) again.findViewById(R.id.usernameEdit)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.passwordEdit)).getText().toString());
    }

    @Test
    public void aServerThatIsDownIsReported() {
        // Stopping the backend before the click makes the request fail; either of the two error
        // toasts counts as a report.
        backend.stop();
        Act_Login act = login("demo", "demo1234");
        waitFor("the error", () -> act.getString(R.string.error_connecting_to_server).equals(ShadowToast.getTextOfLatestToast())
                || act.getString(R.string.check_net).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted(Act_Connect.class));
    }

    @Test
    public void theClosedLoginScreenStopsItsFlicker() throws Exception {
        ActivityController<Act_Login> controller = Robolectric.buildActivity(Act_Login.class).setup();
        Flicker flicker = controller.get().findViewById(R.id.flicker);
        // Lets the flicker run for 100 ms of main-looper time first, so the animation has had a
        // chance to advance before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.pause().stop().destroy();
        // Reads the private time field by reflection after destroy. After three more seconds of
        // looper time it must be exactly equal, delta 0, so no frame ran once the screen closed.
        float time = (float) field(Flicker.class, "time").get(flicker);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(time, (float) field(Flicker.class, "time").get(flicker), 0);
    }

    @Test
    public void badLoginsAreRefused() {
        Act_Login act = login("", "demo1234");
        // An empty username is caught on the field itself right after the click, with no waiting.
        assertEquals(act.getString(R.string.enter_username), ((EditText) act.findViewById(R.id.usernameEdit)).getError().toString());

        act = login("demo", "wrong");
        String notValid = act.getString(R.string.user_pass_not_valid);
        waitFor("the refusal", () -> notValid.equals(ShadowToast.getTextOfLatestToast()));

        act = login("sleeper", "sleep1234");
        String inactive = act.getString(R.string.account_inactive);
        waitFor("the refusal", () -> inactive.equals(ShadowToast.getTextOfLatestToast()));
        // act is reassigned above, so the lambda needs this effectively final copy.
        Act_Login last = act;
        // Waiting for the wait dialog to close makes sure the inactive-account login has fully
        // ended before checking that Act_Connect never started. Checking earlier could pass before
        // a late start.
        waitFor("the login to end", () -> !last.waitDialog.isShowing());
        assertNull(nextStarted(Act_Connect.class));
    }

    /**
     * Waits until the newest dialog is showing and contains the given view, so a closing dialog or
     * an earlier one in the flow is not picked, then returns it.
     */
    private static Dialog dialogWith(int id) {
        Dialog[] dialog = new Dialog[1];
        waitFor("a dialog", () -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing()
                && dialog[0].findViewById(id) != null);
        return dialog[0];
    }

    private String code() throws Exception {
        // Scans the whole mail text and keeps the digits after the last "activation code: ", so it
        // returns the newest code, or null when no mail has one.
        Matcher m = Pattern.compile("activation code: (\\d+)").matcher(backend.mail());
        String code = null;
        while (m.find())
            code = m.group(1);
        return code;
    }

    @Test
    public void signUpWithTheMailedCodeThenLogIn() throws Exception {
        Act_Login act = Robolectric.buildActivity(Act_Login.class).setup().get();
        act.findViewById(R.id.txt_free).performClick();
        Dialog email = dialogWith(R.id.et_email);
        ((EditText) email.findViewById(R.id.et_email)).setText("new.user@example.com");
        email.findViewById(R.id.txt_submit).performClick();
        Dialog verify = dialogWith(R.id.et_activation_code);
        // Read right after the first mail, so this is the first code. It is typed in only after a
        // second code has been sent, and it must still be accepted.
        String first = code();
        assertTrue(backend.mail().contains("To: new.user@example.com"));

        // Advances the main looper 61 seconds so the dialog's countdown has run out and the timer
        // shows the resend label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TextView timer = verify.findViewById(R.id.txt_timer);
        assertEquals(act.getString(R.string.resend), timer.getText().toString());
        timer.performClick();
        // Two codes split the mail text into three pieces, because text follows each occurrence.
        // For example, "A activation code: 1 B activation code: 2" gives three parts.
        waitFor("the second mail", () -> backend.mail().split("activation code").length == 3);

        ((EditText) verify.findViewById(R.id.et_activation_code)).setText(first);
        verify.findViewById(R.id.txt_ok).performClick();
        waitFor("the connect screen", () -> nextStarted(Act_Connect.class) != null);
        assertEquals("newuser", prefs.getString("username", ""));
        assertEquals("active", backend.get("account.newuser.status"));
    }

    @Test
    public void accountDetailsAreMailed() throws Exception {
        Act_Login act = Robolectric.buildActivity(Act_Login.class).setup().get();
        act.findViewById(R.id.txt_forgot_pass).performClick();
        Dialog email = dialogWith(R.id.et_email);
        ((EditText) email.findViewById(R.id.et_email)).setText("demo@example.com");
        email.findViewById(R.id.txt_submit).performClick();
        waitFor("the answer", () -> "Your account details were sent to demo@example.com".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.mail().contains("Username: demo\nPassword: demo1234"));
    }
}
