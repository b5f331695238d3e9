package de.blinkt.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.StringReader;
import java.util.Collection;
import java.util.TimeZone;

import de.blinkt.openvpn.AppTest;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.OnBootReceiver;
import de.blinkt.openvpn.SecureWifiService;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.models.Server;

public class VpnServiceTest extends AppTest {

    /** A profile saved as Act_Connect saves an import, with the logged-in user's settings. */
    private VpnProfile savedProfile(String remote) throws Exception {
        ConfigParser cp = new ConfigParser();
        cp.parseConfig(new StringReader("remote " + remote + "\nauth-user-pass\n"));
        VpnProfile profile = cp.convertProfile();
        ProfileManager pm = ProfileManager.getInstance(app);
        pm.addProfile(profile);
        pm.saveProfile(app, profile);
        pm.saveProfileList(app);
        prefs.edit().putString("uuid", profile.getUUIDString()).putString("username", "demo")
                .putString("password", "demo1234").commit();
        return profile;
    }

    private OpenVPNService launch(VpnProfile profile) {
        return launch(new Intent(app, LaunchVPN.class).putExtra(LaunchVPN.EXTRA_KEY, profile.getUUIDString()));
    }

    /** Opens LaunchVPN as the system would, and gives the VPN consent that it asks for. */
    private OpenVPNService launch(Intent intent) {
        LaunchVPN act = Robolectric.buildActivity(LaunchVPN.class, intent).setup().get();
        Intent consent = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(consent, Activity.RESULT_OK, null);
        return startRequestedVpnService();
    }

    @Test
    public void aRemoteThatRefusesEndsNotConnectedWithAnError() throws Exception {
        launch(savedProfile("127.0.0.2 1 tcp"));
        waitFor("the failure", () -> !VpnStatus.isVPNActive());
        assertTrue(VpnStatus.getLastCleanLogMessage(app).toLowerCase().contains("refused"));
    }

    @Test
    public void theAnswersToUsedTrafficReachTheTunnelAndTheClock() throws Exception {
        Server server = new Server();
        server.setId(2);
        server.setTimeZone("Asia/Tokyo");
        de.blinkt.openvpn.core.ICSOpenVPNApplication.setServer(server);
        prefs.edit().putBoolean("dns_leak", true).putString("dns1", "127.0.0.53").putBoolean("kill_switch", true)
                .putBoolean("time_zone", true).putBoolean("time_zone_all", false).putString("selected_timezone_servers", "1;;2;;").commit();
        OpenVPNService service = launch(savedProfile("127.0.0.2 8443 tcp"));
        waitFor("the connection", VpnStatus::isVPNConnected);
        Tunnel tunnel = (Tunnel) field(OpenVPNService.class, "mTunnel").get(service);
        assertEquals("127.0.0.53", tunnel.getDns()[0]);
        assertTrue(tunnel.isKillSwitch());
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }

    @Test
    public void aFreeQuotaUsedUpStopsTheTunnel() throws Exception {
        ICSOpenVPNApplication.setPremium(false);
        ICSOpenVPNApplication.used_traffic = 0.99999f;
        prefs.edit().putString("quota_total", "1").commit();
        launch(savedProfile("127.0.0.2 8194 udp"));
        waitFor("the stop", () -> prefs.getFloat("remaining", 600) == 0 && !VpnStatus.isVPNActive());
    }

    /** Boots with auto connect and auto redial on, and connects the profile that the boot launched. */
    private void connectAtBoot() throws Exception {
        VpnProfile profile = savedProfile("127.0.0.2 8443 tcp");
        prefs.edit().putBoolean("auto_connect", true).putBoolean("auto_redial", true).commit();
        field(ProfileManager.class, "instance").set(null, null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent[] boot = new Intent[1];
        waitFor("the boot launch", () -> (boot[0] = nextStarted(LaunchVPN.class)) != null);
        assertEquals(profile.getUUIDString(), boot[0].getStringExtra(LaunchVPN.EXTRA_KEY));

        launch(boot[0]);
        waitFor("the connection", VpnStatus::isVPNConnected);
    }

    @Test
    public void bootConnectsTheSavedProfileAndADropRedials() throws Exception {
        connectAtBoot();
        backend.dropSessions();
        waitFor("the redial", () -> nextStarted(LaunchVPN.class) != null);
        assertFalse(VpnStatus.isVPNConnected());
    }

    @Test
    public void aManualDisconnectStopsTheBootRedial() throws Exception {
        connectAtBoot();
        // A phone hands each broadcast to a new receiver, not to the one that boot registered.
        new OnBootReceiver().onReceive(app, new Intent("disconnectReceiver"));
        backend.dropSessions();
        waitFor("the drop", () -> !VpnStatus.isVPNActive());
        assertNull(nextStarted(LaunchVPN.class));
    }

    @Test
    public void secureWifiConnectsWhenTheNetworkAnswers() throws Exception {
        savedProfile("127.0.0.2 8443 tcp");
        prefs.edit().putBoolean("secure_wifi", true).commit();
        ServiceController<SecureWifiService> service = Robolectric.buildService(SecureWifiService.class).create().startCommand(0, 1);
        waitFor("the launch", () -> nextStarted(LaunchVPN.class) != null);
        assertTrue(prefs.getBoolean("secure_wifi_connected", false));

        app.sendBroadcast(new Intent("UsedTraffic").setPackage(app.getPackageName()));
        waitFor("the answers", () -> shadowOf(app).getBroadcastIntents().stream().filter(i -> "ServiceStarted".equals(i.getAction())).count() == 2);
        for (Intent answer : shadowOf(app).getBroadcastIntents())
            if ("ServiceStarted".equals(answer.getAction()))
                assertEquals(app.getPackageName(), answer.getPackage());
        service.destroy();
        assertFalse(((Collection<?>) field(VpnStatus.class, "stateListeners").get(null)).contains(service.get()));
    }

    @Test
    public void secureWifiWaitsWhileTheNetworkIsDown() throws Exception {
        savedProfile("127.0.0.2 8443 tcp");
        prefs.edit().putBoolean("secure_wifi", true).commit();
        backend.stop();
        Robolectric.buildService(SecureWifiService.class).create().startCommand(0, 1);
        waitFor("the lookup", () -> prefs.contains("secure_wifi_connected"));
        assertFalse(prefs.getBoolean("secure_wifi_connected", true));
        assertNull(nextStarted(LaunchVPN.class));
    }
}
