package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixrono.vpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import de.blinkt.openvpn.AppTest;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class ConnectTest extends AppTest {
    /**
     * Kept so that a test can drive the screen's lifecycle itself, as
     * aClosedScreenLetsGoOfTheStatesAndTheWaitDialog does.
     */
    private ActivityController<Act_Connect> controller;

    protected Act_Connect openConnectScreen(String username, String password) {
        // The credentials go both into the preferences and into the intent extras, with getData
        // set.
        prefs.edit().putString("username", username).putString("password", password).commit();
        Intent intent = new Intent(app, Act_Connect.class).putExtra("username", username)
                .putExtra("password", password).putExtra("getData", true);
        controller = Robolectric.buildActivity(Act_Connect.class, intent).setup();
        Act_Connect act = controller.get();
        // "Days Left" appears only once the login answer has reached the screen, so callers start
        // from a loaded account.
        waitFor("the login details", () -> text(act, R.id.txt_remaining_days).contains("Days Left"));
        return act;
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Taps connect, answers the VPN consent and starts the service the app asked for. */
    protected OpenVPNService connect(Act_Connect act, List<String> states) {
        // Registered before the tap, so the replay on registration records the current state first
        // and every later state is appended in order.
        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                states.add(state);
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }
        });
        // A non-null prepare result makes the app ask for VPN consent; the action string is what
        // identifies that request below.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        // Must come before the tap, so that the app's bindService reaches OpenVPNStatusService.
        offerStatusService();
        act.findViewById(R.id.img_connect).performClick();
        waitFor("the consent request", () -> shadowOf(act).peekNextStartedActivityForResult() != null
                && "android.net.vpn.CONSENT".equals(shadowOf(act).peekNextStartedActivityForResult().intent.getAction()));
        Intent consent = shadowOf(act).getNextStartedActivityForResult().intent;
        // RESULT_OK plays the user accepting the consent dialog.
        shadowOf(act).receiveResult(consent, Activity.RESULT_OK, null);
        // USER_VPN_PASSWORD marks that the app has handed on to the service, so the start request
        // is there to be picked up.
        waitFor("the service start", () -> states.contains("USER_VPN_PASSWORD"));
        OpenVPNService service = startRequestedVpnService();
        waitFor("the connection", () -> states.contains("CONNECTED"));
        return service;
    }

    @Test
    public void connectShowsConnectedServerTimerAndTraffic() {
        // The app list holds one package followed by separators; the assertion below expects the
        // empty entries dropped and the app's own package added.
        prefs.edit().putBoolean("split_tunneling", true).putString("selected_apps", "org.example.browser;;").commit();
        Act_Connect act = openConnectScreen("demo", "demo1234");
        List<String> states = new ArrayList<>();
        connect(act, states);
        // The app stores the UUID of the profile it built under "uuid".
        VpnProfile profile = ProfileManager.get(app, prefs.getString("uuid", ""));
        assertEquals(Set.of("org.example.browser", "com.ixrono.vpn"), profile.mAllowedAppsVpn);
        assertFalse(profile.mAllowedAppsVpnAreDisallowed);
        // containsAll checks only that these states happened, not their order.
        assertTrue(states.toString(), states.containsAll(List.of("USER_VPN_PERMISSION", "VPN_GENERATE_CONFIG", "WAIT", "AUTH", "CONNECTED")));
        // Drains every remaining request, so any second consent request fails the test.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(act).getNextStartedActivityForResult()) != null; )
            assertFalse("a second launch", "android.net.vpn.CONSENT".equals(next.intent.getAction()));
        // Each "ServiceStarted" broadcast must be limited to the app's own package.
        for (Intent answer : shadowOf(app).getBroadcastIntents())
            if ("ServiceStarted".equals(answer.getAction()))
                assertEquals(app.getPackageName(), answer.getPackage());
        // The download text contains "B" followed by a line break once traffic figures have been
        // shown.
        waitFor("the traffic figures", () -> text(act, R.id.txt_download).contains("B\n"));
        waitFor("the timer", () -> !text(act, R.id.txt_connection_time_free).isEmpty());
        waitFor("the new IP", () -> text(act, R.id.location_ip_remote).equals("127.0.0.1"));
        assertEquals("Netherlands", text(act, R.id.location_name_remote));
    }

    @Test
    public void connectButtonDisconnects() {
        Act_Connect act = openConnectScreen("demo", "demo1234");
        connect(act, new ArrayList<>());
        // R.id.txt is the logout control; while connected the tap is refused with this toast.
        act.findViewById(R.id.txt).performClick();
        assertEquals(act.getString(R.string.you_can_not_log_out_while_you_are_connected), ShadowToast.getTextOfLatestToast());
        // A second tap on the connect button while connected disconnects and sets
        // manually_disconnected.
        act.findViewById(R.id.img_connect).performClick();
        waitFor("the disconnect", () -> !VpnStatus.isVPNActive());
        assertTrue(prefs.getBoolean("manually_disconnected", false));
        assertFalse(VpnStatus.isVPNConnected());
    }

    @Test
    public void usedUpFreeQuotaStopsAndHidesConnect() {
        // A total quota so small that the connection's own traffic uses it up.
        backend.set("account.demo.quota_total", "0.00002");
        Act_Connect act = openConnectScreen("demo", "demo1234");
        connect(act, new ArrayList<>());
        // The default of 600 keeps the check false until the app has written 0.
        waitFor("the quota stop", () -> !VpnStatus.isVPNActive() && prefs.getFloat("remaining", 600) == 0);
        assertEquals(View.GONE, act.findViewById(R.id.img_connect).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.txt_free_finished).getVisibility());
    }

    @Test
    public void reopeningWhileLoggedInLoadsDetailsServersNewsAndLocation() {
        // With notification on, each news item is expected to raise a notification.
        prefs.edit().putString("username", "demo").putString("password", "demo1234").putBoolean("notification", true).commit();
        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();
        // With saved credentials the login screen forwards straight to Act_Connect.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Act_Connect.class.getName(), next.getComponent().getClassName());
        Act_Connect act = Robolectric.buildActivity(Act_Connect.class, next).setup().get();
        waitFor("the login details", () -> text(act, R.id.txt_remaining_days).equals("30\nDays Left"));
        // "DE" is the location before the VPN, "Netherlands" the server's.
        waitFor("the news and real location", () -> ICSOpenVPNApplication.getNews() != null && text(act, R.id.location_name).equals("DE"));
        assertEquals("10\nPoints", text(act, R.id.txt_points));
        assertEquals("Netherlands", text(act, R.id.location_name_remote));
        assertEquals(2, ICSOpenVPNApplication.getNews().size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the news notifications", () -> shadowOf(nm).getAllNotifications().size() == 2);
        // Notifications 1 and 2 each carry their own id as the "id" extra of their content intent.
        for (int id : new int[]{1, 2})
            assertEquals(id, shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent().getIntExtra("id", 0));
    }

    @Test
    public void aFreeUserWithOnlyPremiumServersKeepsTheScreen() {
        backend.set("server.1.premium", "true");
        backend.set("server.2.premium", "true");
        // Auto select is off and the user is free, so no premium server may be picked for them.
        prefs.edit().putBoolean("auto_select", false).commit();
        ICSOpenVPNApplication.setPremium(false);
        Act_Connect act = openConnectScreen("demo", "demo1234");
        // The pick is over once the list has loaded and the wait dialog is gone; then no server is
        // set and the screen stays open.
        waitFor("the server pick", () -> ICSOpenVPNApplication.getServersList() != null && !ICSOpenVPNApplication.isProgressDialogShowing());
        assertNull(ICSOpenVPNApplication.getServer());
        assertFalse(act.isFinishing());
    }

    @Test
    public void aClosedScreenLetsGoOfTheStatesAndTheWaitDialog() throws Exception {
        Act_Connect act = openConnectScreen("demo", "demo1234");
        ICSOpenVPNApplication.showProgressDialog(act);
        controller.pause().stop().destroy();
        // Dismissing after destroy must still clear the static dialog field, and the destroyed
        // screen must be in neither listener list.
        ICSOpenVPNApplication.dismissProgressDialog(act);
        assertNull(field(ICSOpenVPNApplication.class, "mProgressDialog").get(null));
        assertFalse(((Collection<?>) field(VpnStatus.class, "stateListeners").get(null)).contains(act));
        assertFalse(((Collection<?>) field(VpnStatus.class, "byteCountListeners").get(null)).contains(act));
    }

    @Test
    public void aNewerVersionOpensTheStorePage() {
        backend.set("version", "3.1");
        Act_Connect act = openConnectScreen("demo", "demo1234");
        Intent store;
        // Skips the other activities started on opening until the first ACTION_VIEW, which the
        // newer version 3.1 brings about.
        while ((store = shadowOf(act).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(store.getAction()))
            ;
        assertEquals("https://play.google.com/store/apps/details?id=com.ixrono.vpn", store.getDataString());
    }

    @Test
    public void logOutForgetsTheAccount() {
        Act_Connect act = openConnectScreen("demo", "demo1234");
        // Logout removes the stored password, finishes the screen and starts Act_Login.
        act.findViewById(R.id.txt).performClick();
        assertFalse(prefs.contains("password"));
        assertTrue(act.isFinishing());
        assertEquals(Act_Login.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
