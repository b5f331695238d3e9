package de.blinkt.openvpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import backend.Backend;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNStatusService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Plays the phone's part for the app under Robolectric: a device fingerprint and the
 * application's onCreate, the backend stand-in on this machine, and the system services that
 * Robolectric does not run by itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Backend backend;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        resetStatics();
        // The connect button's hover animation restarts itself for ever: frames come only as waitFor moves the clock.
        ShadowChoreographer.setPaused(true);
        backend = new Backend(tmp.newFolder("backend").toPath(), Paths.get("stubs/backend/data.properties"));
        backend.start();
        ShadowBuild.setFingerprint("generic/phone/phone:15/AP3A/1:user/release-keys");
        app = RuntimeEnvironment.getApplication();
        app.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopHost() {
        backend.stop();
    }

    /** The app's statics outlive a test under Robolectric; a phone starts each run without them. */
    private static void resetStatics() throws Exception {
        for (String name : new String[]{"stateListeners", "byteCountListeners"})
            ((Collection<?>) field(VpnStatus.class, name).get(null)).clear();
        VpnStatus.updateStateString("NOPROCESS", "No process running", com.ixrono.vpn.R.string.state_noprocess,
                de.blinkt.openvpn.core.ConnectionStatus.LEVEL_NOTCONNECTED);
        VpnStatus.setConnectedVPN(null);
        field(ProfileManager.class, "instance").set(null, null);
        field(OnBootReceiver.class, "manually_disconnected").set(null, false);
        field(OnBootReceiver.class, "traffic_finished").set(null, false);
        field(ICSOpenVPNApplication.class, "mProgressDialog").set(null, null);
        field(ICSOpenVPNApplication.class, "dialog_request_count").set(null, 0);
        ICSOpenVPNApplication.setServersList(null);
        ICSOpenVPNApplication.setServer(null);
        ICSOpenVPNApplication.setNews(null);
        ICSOpenVPNApplication.setPremium(true);
        ICSOpenVPNApplication.used_traffic = 0;
    }

    protected static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds, for at most 30 seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The next activity the app started of the given class, passing over the others; null when none. */
    protected Intent nextStarted(Class<?> activity) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName()))
                return next;
        return null;
    }

    /** A list of the screen, laid out so that its rows exist. */
    protected static RecyclerView list(Activity act, int id) {
        RecyclerView list = act.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Lets bindService reach the status service, as the system would. */
    protected void offerStatusService() {
        Intent intent = new Intent(app, OpenVPNStatusService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(OpenVPNStatusService.class).create().get().onBind(intent));
    }

    /** Starts the OpenVPNService that the app asked for, as the system would. */
    protected OpenVPNService startRequestedVpnService() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(OpenVPNService.class.getName())) {
                ServiceController<OpenVPNService> controller = Robolectric.buildService(OpenVPNService.class, started).create().startCommand(0, 1);
                Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, OpenVPNService.class),
                        controller.get().onBind(bind));
                return controller.get();
            }
        }
        fail("the app started no OpenVPNService");
        return null;
    }
}
