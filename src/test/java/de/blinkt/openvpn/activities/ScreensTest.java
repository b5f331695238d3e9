/*
 * Exercises the settings, split-tunneling, account, feedback and graph screens, plus the Wi-Fi
 * background task. The checks are mostly on the SharedPreferences values, clipboard, alarms and
 * toasts each screen produces. Each test first seeds shared state, such as the server list or an
 * installed package, then builds the activity with Robolectric and acts on its views. Selections
 * are stored as a string in which each entry is followed by ";;", and removing the last entry
 * leaves an empty string. The graph test counts drawn pixels of one color, which needs real
 * rendering.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.ixrono.vpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import de.blinkt.openvpn.AppTest;
import de.blinkt.openvpn.WifiConnectionListenerService;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.fragments.GraphFragment;
import de.blinkt.openvpn.models.Server;

/**
 * Native graphics mode makes views draw real pixels into bitmaps, which pixelsOf relies on to see
 * what the graph drew.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppTest {

    @Test
    public void settingsAreStoredForTheirReaders() {
        // A single server with id 7 is installed in the static server list before the activity is
        // built, so the timezone-server picker has an entry to add.
        Server server = new Server();
        server.setId(7);
        server.setShortName("Japan");
        server.setCountry("JP");
        ArrayList<Server> servers = new ArrayList<>();
        servers.add(server);
        ICSOpenVPNApplication.setServersList(servers);
        Act_Settings act = Robolectric.buildActivity(Act_Settings.class).setup().get();
        // Auto-update starts switched on. Each other control is written to preferences as soon as
        // it changes, with no separate save step.
        assertTrue(((SwitchCompat) act.findViewById(R.id.auto_update)).isChecked());
        ((SwitchCompat) act.findViewById(R.id.auto_redial)).setChecked(true);
        assertTrue(prefs.getBoolean("auto_redial", false));
        ((EditText) act.findViewById(R.id.dns1)).setText("127.0.0.53");
        assertEquals("127.0.0.53", prefs.getString("dns1", ""));
        ((SwitchCompat) act.findViewById(R.id.secure_wifi)).setChecked(true);
        // Turning on secure Wi-Fi must schedule exactly one alarm.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        act.findViewById(R.id.btn_add_timezone_server).performClick();
        // Adding stores the server id followed by ";;", so id 7 gives "7;;".
        assertEquals("7;;", prefs.getString("selected_timezone_servers", ""));
        RecyclerView zones = list(act, R.id.list_timezone_servers);
        assertEquals(1, zones.getAdapter().getItemCount());
        // A long press on the row removes the entry, leaving the stored list empty.
        zones.getChildAt(0).performLongClick();
        assertEquals("", prefs.getString("selected_timezone_servers", ""));

        act.findViewById(R.id.txt_secure_wifi).performClick();
        // The started Intent is reused to build Act_Secure_Wifi, so the options screen gets the
        // extras the settings screen sent.
        Intent secure = shadowOf(act).getNextStartedActivity();
        assertEquals(Act_Secure_Wifi.class.getName(), secure.getComponent().getClassName());
        Act_Secure_Wifi options = Robolectric.buildActivity(Act_Secure_Wifi.class, secure).setup().get();
        ((AppCompatCheckBox) options.findViewById(R.id.chk_secure_untrusted)).setChecked(true);
        assertTrue(prefs.getBoolean("secure_untrusted", false));
    }

    @Test
    public void splitTunnelingSelectsAndRemovesApps() {
        // A fake installed package labelled Browser gives the app list one known entry to search
        // for.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.nonLocalizedLabel = "Browser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        Act_Split_Tunneling act = Robolectric.buildActivity(Act_Split_Tunneling.class).setup().get();

        ((EditText) act.findViewById(R.id.et_search)).setText("brow");
        // The search result is awaited rather than checked at once after setText, until only the
        // matching app is left.
        waitFor("the search", () -> list(act, R.id.list_apps).getAdapter().getItemCount() == 1);
        list(act, R.id.list_apps).getChildAt(0).findViewById(R.id.app_selected).performClick();
        assertEquals("org.example.browser;;", prefs.getString("selected_apps", ""));
        RecyclerView selected = list(act, R.id.list_selected_apps);
        assertEquals(1, selected.getAdapter().getItemCount());

        // Removing from the selected list clears the preference and empties that list's adapter.
        selected.getChildAt(0).findViewById(R.id.txt_remove).performClick();
        assertEquals("", prefs.getString("selected_apps", ""));
        assertEquals(0, list(act, R.id.list_selected_apps).getAdapter().getItemCount());
        ((SwitchCompat) act.findViewById(R.id.apps_are_disallowed)).setChecked(true);
        assertTrue(prefs.getBoolean("apps_are_disallowed", false));
    }

    @Test
    public void accountShowsThePlanAndCopiesAllButThePassword() {
        // Preferences and the static premium and remaining-days values are set before the activity
        // is built, since the screen shows them when it starts.
        prefs.edit().putString("username", "demo").putString("password", "demo1234").putString("plan_current", "Free").commit();
        ICSOpenVPNApplication.setPremium(false);
        ICSOpenVPNApplication.setRemaining_days(30);
        Act_Account act = Robolectric.buildActivity(Act_Account.class).setup().get();
        assertEquals("Free", ((TextView) act.findViewById(R.id.txt_account_type)).getText().toString());
        // Thirty remaining days are shown as "30 days", and plan Free as the account type.
        assertEquals("30 days", ((TextView) act.findViewById(R.id.txt_duration)).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        act.findViewById(R.id.txt_username).performLongClick();
        assertEquals("demo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A long press on the password shows a refusal toast and leaves the clipboard holding the
        // username copied just before.
        act.findViewById(R.id.txt_password).performLongClick();
        assertEquals(act.getString(R.string.can_not_copy_password), ShadowToast.getTextOfLatestToast());
        assertEquals("demo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void feedbackIsSentOnce() {
        prefs.edit().putString("username", "demo").commit();
        Act_Feedback act = Robolectric.buildActivity(Act_Feedback.class).setup().get();
        // Submitting with no comment is refused with a toast.
        act.findViewById(R.id.btn_submit).performClick();
        assertEquals(act.getString(R.string.please_write_your_comment), ShadowToast.getTextOfLatestToast());
        ((AppCompatRadioButton) act.findViewById(R.id.q12)).setChecked(true);
        ((EditText) act.findViewById(R.id.et_comment)).setText("Fast");
        act.findViewById(R.id.btn_submit).performClick();
        // The activity finishing marks the send as done. The backend then holds the fields joined
        // by ";", ending with the comment text, and the local feedback flag is set.
        waitFor("the answer", act::isFinishing);
        assertEquals("2;5;Fast", backend.get("feedback.demo"));
        assertTrue(prefs.getBoolean("feedback", false));

        // A new feedback screen opened after a successful send is refused, even with a comment
        // filled in.
        Act_Feedback again = Robolectric.buildActivity(Act_Feedback.class).setup().get();
        ((EditText) again.findViewById(R.id.et_comment)).setText("Again");
        again.findViewById(R.id.btn_submit).performClick();
        waitFor("the refusal", () -> "You have already sent your feedback".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Draws the view into an ARGB_8888 bitmap of its own size and counts the pixels exactly equal
     * to color, alpha included. The view must already be laid out with a nonzero size, since
     * Bitmap.createBitmap rejects zero width or height.
     */
    private static int pixelsOf(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color)
                    count++;
        return count;
    }

    @Test
    public void graphsDrawTheByteCountsAndTheSmallOneOpensThem() {
        Act_Graph graphs = Robolectric.buildActivity(Act_Graph.class).setup().get();
        ViewPager pager = graphs.findViewById(R.id.viewpager);
        // The pager holds two pages. The first child is the one whose pixels are counted, once the
        // pager has created it.
        assertEquals(2, pager.getAdapter().getCount());
        waitFor("the pages", () -> pager.getChildCount() > 0);
        View speed = pager.getChildAt(0);
        int blue = 0xff0288d1;
        // Before any traffic the graph draws no blue pixels; after two byte-count updates it must
        // draw some.
        assertEquals(0, pixelsOf(speed, blue));
        VpnStatus.updateByteCount(1000, 200);
        VpnStatus.updateByteCount(5000, 900);
        assertTrue(pixelsOf(speed, blue) > 0);

        // A bare FragmentActivity hosts the small GraphFragment so its click can be checked on its
        // own; the click must start Act_Graph.
        FragmentActivity connect = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GraphFragment small = new GraphFragment();
        connect.getSupportFragmentManager().beginTransaction().add(android.R.id.content, small).commitNow();
        small.getView().performClick();
        assertEquals(Act_Graph.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiTaskAnswersEachTag() {
        // Only create is run on the service before each tag goes straight to onRunTask. The
        // one-off tag asks to reschedule, the periodic tag succeeds and an unknown tag fails.
        WifiConnectionListenerService service = Robolectric.buildService(WifiConnectionListenerService.class).create().get();
        assertEquals(GcmNetworkManager.RESULT_RESCHEDULE, service.onRunTask(new TaskParams("TAG_TASK_ONEOFF_LOG")));
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, service.onRunTask(new TaskParams("TAG_TASK_PERIODIC_LOG")));
        assertEquals(GcmNetworkManager.RESULT_FAILURE, service.onRunTask(new TaskParams("other")));
    }
}
