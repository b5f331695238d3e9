/*
 * Tests the server list, server details, protocol choice and news screens against the test
 * backend. Before each test the Picasso provider is set up and the servers are fetched with the
 * demo account, so the application's static list holds servers 1 to 3. The tests then check what
 * each choice leaves in preferences and in that static list. They wait wherever a probe, search,
 * download or read report finishes later. Rows are reached by position, so order matters: row
 * index 1 is server 2, and config index 1 is UDP 8194.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrono.vpn.R;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import de.blinkt.openvpn.AppTest;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.Config;
import de.blinkt.openvpn.models.Server;
import de.blinkt.openvpn.serverinterface.ServerInterface;
import de.blinkt.openvpn.tools.DownloadConfig;

public class ServerScreensTest extends AppTest {

    @Before
    public void loadServers() {
        // Picasso takes its context from this provider, which a Robolectric run does not create by
        // itself, so image loading in the list rows needs it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ServerInterface.getServers(app, "demo", "demo1234");
    }

    @Test
    public void serverListSearchFavouriteAndPick() {
        Act_Servers act = Robolectric.buildActivity(Act_Servers.class).setup().get();
        waitFor("the server pages", () -> act.findViewById(R.id.list_main) != null);
        ((SwitchCompat) act.findViewById(R.id.sw_auto)).setChecked(false);
        assertFalse(prefs.getBoolean("auto_select", true));
        RecyclerView servers = list(act, R.id.list_main);
        assertEquals(3, servers.getAdapter().getItemCount());

        ((EditText) act.findViewById(R.id.et_search)).setText("ger");
        waitFor("the search", () -> servers.getAdapter().getItemCount() == 1);
        ((EditText) act.findViewById(R.id.et_search)).setText("");
        waitFor("the whole list", () -> servers.getAdapter().getItemCount() == 3);

        list(act, R.id.list_main).getChildAt(1).findViewById(R.id.img_fav).performClick();
        // Favouriting the second row stores server id 2 followed by ";;" and marks that server
        // object as a favourite.
        assertEquals("2;;", prefs.getString("fav_servers", ""));
        assertTrue(ICSOpenVPNApplication.getServer(2).isFav());

        list(act, R.id.list_main).getChildAt(0).findViewById(R.id.txt_server_name).performClick();
        // Picking a row makes that exact server object the current one, stores its id under
        // server-id and closes the list.
        assertSame(ICSOpenVPNApplication.getServer(1), ICSOpenVPNApplication.getServer());
        assertEquals(1, prefs.getInt("server-id", -1));
        assertTrue(act.isFinishing());
    }

    @Test
    public void serverDetailsPingPortsSpeedAndConnect() {
        Server server = ICSOpenVPNApplication.getServer(1);
        // A config named TCP 1 is added to server 1 with nothing else set, giving the port probe
        // one entry it must report as not open.
        Config closed = new Config();
        closed.setName("TCP 1");
        server.getConfigs().add(closed);
        Act_Server_Details act = Robolectric.buildActivity(Act_Server_Details.class,
                new Intent(app, Act_Server_Details.class).putExtra("server", 1)).setup().get();
        // The port list's adapter is set only after the probe has run, so its presence is the
        // signal to check isOpen on each config.
        waitFor("the port probe", () -> ((RecyclerView) act.findViewById(R.id.list_servers)).getAdapter() != null);
        assertTrue(server.getConfigs().get(0).isOpen());
        assertFalse(closed.isOpen());
        assertTrue(((TextView) act.findViewById(R.id.txt_ping_time)).getText().toString().endsWith(" ms"));

        RecyclerView ports = list(act, R.id.list_servers);
        // Row index 2 is the added closed config, and selecting it is refused with a toast. Row 1
        // is then stored per server, under port-1 for server 1.
        ports.getChildAt(2).findViewById(R.id.img_selected).performClick();
        assertEquals(act.getString(R.string.port_not_open), ShadowToast.getTextOfLatestToast());
        ports.getChildAt(1).findViewById(R.id.img_selected).performClick();
        assertEquals("UDP 8194", prefs.getString("port-1", ""));

        act.findViewById(R.id.txt_speed_test).performClick();
        Dialog speed = ShadowDialog.getLatestDialog();
        speed.findViewById(R.id.btn_start).performClick();
        // The download label ending in "/s" shows the speed test has finished and written a rate.
        waitFor("the speed test", () -> ((TextView) speed.findViewById(R.id.txt_download)).getText().toString().endsWith("/s"));

        act.findViewById(R.id.fab_connect).performClick();
        assertTrue(prefs.getBoolean("connect", false));
        assertEquals(1, prefs.getInt("server-id", -1));
    }

    @Test
    public void theChosenProtocolIsSelectedAndDownloaded() throws Exception {
        ICSOpenVPNApplication.setServer(ICSOpenVPNApplication.getServer(1));
        Act_Protocol_Settings act = Robolectric.buildActivity(Act_Protocol_Settings.class).setup().get();
        // Choosing config row 1 stores its name as the default protocol.
        list(act, R.id.list_configs).getChildAt(1).findViewById(R.id.img_selected).performClick();
        assertEquals("UDP 8194", prefs.getString("default_protocol", ""));

        // Fetching the servers again must mark the stored default as selected on the fresh config
        // objects, and only that one.
        ServerInterface.getServers(app, "demo", "demo1234");
        assertTrue(ICSOpenVPNApplication.getServer(1).getConfigs().get(1).isSelected());
        assertFalse(ICSOpenVPNApplication.getServer(1).getConfigs().get(0).isSelected());

        ICSOpenVPNApplication.setServer(ICSOpenVPNApplication.getServer(1));
        boolean[] done = new boolean[1];
        // Overriding onPostExecute records the task's result, so waitFor can see when the download
        // has ended and whether it succeeded.
        new DownloadConfig(app) {
            @Override
            protected void onPostExecute(Boolean ok) {
                done[0] = ok;
            }
        }.execute();
        waitFor("the download", () -> done[0]);
        // The downloaded profile is read from config.ovpn in the cache directory. The assertion
        // message prints the whole file if the proto and remote lines are missing.
        String config = new String(Files.readAllBytes(new File(app.getCacheDir(), "config.ovpn").toPath()));
        assertTrue(config, config.contains("proto udp\nremote 127.0.0.2 8194"));
    }

    @Test
    public void aServerWithoutConfigsKeepsTheWholeList() {
        // Emptying server 3's configs at the backend must not drop that server from the fetched
        // list.
        backend.set("server.3.configs", "");
        assertNotNull(ServerInterface.getServers(app, "demo", "demo1234"));
        // Clearing the static list first forces the reload to come from the copy kept in
        // SharedPreferences: all three servers return, and server 3 has no configs.
        ICSOpenVPNApplication.setServersList(null);
        ICSOpenVPNApplication.fetchServersFromSharedPreferences(app);
        assertEquals(3, ICSOpenVPNApplication.getServersList().size());
        assertTrue(ICSOpenVPNApplication.getServer(3).getConfigs().isEmpty());
    }

    @Test
    public void newsOpensAndIsMarkedRead() {
        // News is fetched before the username is stored; that username is what the backend records
        // as the reader.
        ServerInterface.getNews(app, "demo", "demo1234");
        prefs.edit().putString("username", "demo").commit();
        Act_News act = Robolectric.buildActivity(Act_News.class).setup().get();
        RecyclerView news = list(act, R.id.list_news);
        assertEquals(2, news.getAdapter().getItemCount());
        // Opening the first item shows its title in a dialog, reports it read as demo and marks
        // the local news item read.
        news.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        waitFor("the read report", () -> backend.get("news.1.read").equals("demo"));
        assertTrue(ICSOpenVPNApplication.getNews().get(0).isRead());
    }
}
