/*
 * Feeds OpenVPN config text to ConfigParser and checks the VpnProfile it converts to, along with
 * OpenVPNService's byte-count formatting. Every config goes through one parse-then-convert helper.
 * Credential checks then go through needUserPWInput, where 0 means nothing more has to be asked.
 */
package de.blinkt.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrono.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

import de.blinkt.openvpn.VpnProfile;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    /**
     * parseConfig must run before convertProfile, which builds the profile from what was parsed. A
     * refused config surfaces as ConfigParseError from this helper.
     */
    private static VpnProfile parse(ConfigParser cp, String config) throws Exception {
        cp.parseConfig(new StringReader(config));
        return cp.convertProfile();
    }

    @Test
    public void inlineBlocksAndAuthUserPass() throws Exception {
        ConfigParser cp = new ConfigParser();
        // The third remote token sets the protocol, so tcp leaves mUseUdp false. The inline ca
        // block is kept as embedded content with its lines intact.
        VpnProfile p = parse(cp, "client\n# comment\nremote 127.0.0.2 8443 tcp\nauth-user-pass\n"
                + "<ca>\n-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n</ca>\n");
        assertEquals("127.0.0.2", p.mServerName);
        assertEquals("8443", p.mServerPort);
        assertFalse(p.mUseUdp);
        assertTrue(VpnProfile.isEmbedded(p.mCaFilename));
        assertEquals("-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n", VpnProfile.getEmbeddedContent(p.mCaFilename));
        assertEquals(VpnProfile.TYPE_USERPASS, p.mAuthenticationType);
        assertEquals(R.string.no_error_found, p.checkProfile(RuntimeEnvironment.getApplication()));

        // Credentials are missing until both a username and a password are known.
        assertNotEquals(0, p.needUserPWInput(null, null));
        p.mUsername = "demo";
        assertNotEquals(0, p.needUserPWInput(null, null));
        // The second argument supplies the password, so with mUsername set nothing is missing.
        assertEquals(0, p.needUserPWInput(null, "demo1234"));
    }

    @Test
    public void inlineAuthUserPassFillsTheCredentials() throws Exception {
        ConfigParser cp = new ConfigParser();
        VpnProfile p = parse(cp, "remote 127.0.0.2\nproto udp\nport 8194\n<auth-user-pass>\ndemo\ndemo1234\n</auth-user-pass>\n");
        assertTrue(p.mUseUdp);
        assertEquals("8194", p.mServerPort);
        // The parser keeps the inline auth-user-pass block, and this separate call fills the
        // username and password from its two lines.
        ConfigParser.useEmbbedUserAuth(p, cp.getAuthUserPassFile());
        assertEquals("demo", p.mUsername);
        assertEquals("demo1234", p.mPassword);
        assertEquals(0, p.needUserPWInput(null, null));
    }

    @Test
    public void configsItCannotUseAreRefused() throws Exception {
        // The first config has no remote line and the second opens a ca block that never closes;
        // each must throw ConfigParseError.
        for (String config : new String[]{"client\nproto tcp\nauth-user-pass\n", "remote 127.0.0.2\n<ca>\nno end\n"}) {
            try {
                parse(new ConfigParser(), config);
                fail("accepted " + config);
            } catch (ConfigParser.ConfigParseError expected) {
                // refused
            }
        }
        // A profile created with only a name fails its check for lacking a remote.
        assertEquals(R.string.no_remote_defined, new VpnProfile("empty").checkProfile(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void byteCountsInEachUnit() {
        // Each unit step divides by 1024, so 1536 gives 1.5 KB, and values under 1024 stay whole
        // bytes. GB is the largest unit, so 2048 GB is not scaled further, and passing true
        // appends "/s".
        assertEquals("512 B", OpenVPNService.humanReadableByteCount(512, false, null));
        assertEquals("1.5 KB", OpenVPNService.humanReadableByteCount(1536, false, null));
        assertEquals("5.0 MB", OpenVPNService.humanReadableByteCount(5L * 1024 * 1024, false, null));
        assertEquals("3.0 GB", OpenVPNService.humanReadableByteCount(3L * 1024 * 1024 * 1024, false, null));
        assertEquals("2048.0 GB", OpenVPNService.humanReadableByteCount(2048L * 1024 * 1024 * 1024, false, null));
        assertEquals("2.0 KB/s", OpenVPNService.humanReadableByteCount(2048, true, null));
    }
}
