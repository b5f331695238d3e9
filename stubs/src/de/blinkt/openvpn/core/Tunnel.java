// Stand-in for the openvpn binary and the phone's tun device, which are not rebuilt here: it opens a TCP or UDP
// connection to the config's remote, sends the credentials, counts the bytes it really sends and receives over
// it, and fails when nothing answers there. The tunnel settings are kept, not applied to any device.
package de.blinkt.openvpn.core;

import com.ixrono.vpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Run reports WAIT, sends the credentials line and waits for a reply, then reports AUTH and
 * CONNECTED together and sends a numbered PING each second, passing the byte totals after each
 * reply. An error or an AUTH_FAILED reply ends the loop and reports NOPROCESS unless stop() was
 * called first; stop() closes the socket so that a blocked read fails.
 */
public class Tunnel implements Runnable {

    public interface Listener {
        void onState(String state, String message, int resId, ConnectionStatus level);

        void onBytes(long in, long out);
    }

    private static final int TIMEOUT = 5000;
    private final String host;
    private final int port;
    private final boolean udp;
    private final String username, password;
    private final Listener listener;
    private volatile boolean stopped;
    private Socket tcp;
    private DatagramSocket datagram;
    private long in, out;
    private String dns1, dns2;
    private boolean killSwitch;
    private Collection<String> apps;
    private boolean appsDisallowed;

    public Tunnel(String host, int port, boolean udp, String username, String password, Listener listener) {
        this.host = host;
        this.port = port;
        this.udp = udp;
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    public void setDns(String dns1, String dns2) {
        this.dns1 = dns1;
        this.dns2 = dns2;
    }

    public String[] getDns() {
        return new String[]{dns1, dns2};
    }

    public void setKillSwitch(boolean killSwitch) {
        this.killSwitch = killSwitch;
    }

    public boolean isKillSwitch() {
        return killSwitch;
    }

    public void setApps(Collection<String> apps, boolean disallowed) {
        this.apps = apps;
        this.appsDisallowed = disallowed;
    }

    public void stop() {
        stopped = true;
        try {
            if (tcp != null)
                tcp.close();
            if (datagram != null)
                datagram.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        try {
            listener.onState("WAIT", "", R.string.state_wait, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            // OpenVPN sends credentials inside its TLS control channel; here they go out as one
            // plain text line.
            byte[] hello = ("AUTH " + username + " " + password + "\n").getBytes(StandardCharsets.UTF_8);
            if (udp) {
                datagram = new DatagramSocket();
                datagram.connect(new InetSocketAddress(host, port));
                datagram.setSoTimeout(TIMEOUT);
                exchange(hello);
            } else {
                tcp = new Socket();
                tcp.connect(new InetSocketAddress(host, port), TIMEOUT);
                tcp.setSoTimeout(TIMEOUT);
                exchange(hello);
            }
            listener.onState("AUTH", "", R.string.state_auth, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            listener.onState("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
            listener.onBytes(in, out);
            for (int seq = 0; !stopped; seq++) {
                Thread.sleep(1000);
                exchange(("PING " + seq + "\n").getBytes(StandardCharsets.UTF_8));
                listener.onBytes(in, out);
            }
        } catch (Exception e) {
            if (!stopped) {
                VpnStatus.logException("Tunnel to " + host + ":" + port, e);
                listener.onState("NOPROCESS", e.getMessage() == null ? e.toString() : e.getMessage(),
                        R.string.state_connection_failed, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        } finally {
            stop();
        }
    }

    /**
     * Sends one message and waits for the remote's answer; a remote that closes the connection or
     * stays silent for the timeout ends the tunnel.
     */
    private void exchange(byte[] message) throws IOException {
        byte[] buffer = new byte[2048];
        int read;
        if (udp) {
            datagram.send(new DatagramPacket(message, message.length));
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            datagram.receive(reply);
            read = reply.getLength();
        } else {
            OutputStream os = tcp.getOutputStream();
            os.write(message);
            os.flush();
            InputStream is = tcp.getInputStream();
            read = is.read(buffer);
            if (read < 0)
                throw new IOException("Connection closed by the remote");
        }
        out += message.length;
        in += read;
        if (new String(buffer, 0, read, StandardCharsets.UTF_8).startsWith("AUTH_FAILED"))
            throw new IOException("Authentication failed");
    }
}
