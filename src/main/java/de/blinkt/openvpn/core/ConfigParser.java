/*
 * Parses in two steps. parseConfig collects every option line and inline block into a map keyed by
 * lower-cased name. convertProfile then reads the first occurrence of each option it needs into a
 * new VpnProfile, ignoring later duplicates. After parsing, getAuthUserPassFile and
 * useEmbbedUserAuth let a caller take credentials from an inline auth-user-pass block.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads an OpenVPN config file into a VpnProfile. Inline blocks such as &lt;ca&gt;...&lt;/ca&gt; become the
 * option's argument as "[[INLINE]]" plus the block's content.
 */
public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String msg) {
            super(msg);
        }
    }

    /**
     * Maps an option name to each of its occurrences in file order; each occurrence is its
     * argument list, with the name at index 0.
     */
    private final HashMap<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            List<String> args = new ArrayList<>();
            for (String arg : line.split("\\s+"))
                args.add(arg.replaceAll("^\"|\"$", ""));
            // Names are lower-cased, so REMOTE and remote share one key.
            String name = args.get(0).toLowerCase(Locale.ENGLISH);
            // A line such as <ca> opens an inline block; the lines that follow, up to </ca>
            // matched case-insensitively after trimming, become its content.
            if (name.startsWith("<") && name.endsWith(">")) {
                name = name.substring(1, name.length() - 1);
                StringBuilder content = new StringBuilder(VpnProfile.INLINE_TAG);
                while (true) {
                    line = br.readLine();
                    if (line == null)
                        throw new ConfigParseError("No closing tag found for <" + name + ">");
                    if (line.trim().equalsIgnoreCase("</" + name + ">"))
                        break;
                    // Lines are kept untrimmed, each ending in a newline, so the content is the
                    // block as written after the INLINE_TAG prefix.
                    content.append(line).append('\n');
                }
                args.clear();
                args.add(name);
                args.add(content.toString());
            }
            if (!options.containsKey(name))
                options.put(name, new ArrayList<>());
            options.get(name).add(args);
        }
    }

    private List<String> getOption(String name) {
        List<List<String>> all = options.get(name);
        // Only the first occurrence counts; null when the option never appeared.
        return all == null ? null : all.get(0);
    }

    private String getArgument(String name) {
        List<String> option = getOption(name);
        // Also null when the option has no argument, as with a bare auth-user-pass line.
        return option == null || option.size() < 2 ? null : option.get(1);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile np = new VpnProfile("converted Profile");
        List<String> remote = getOption("remote");
        if (remote == null || remote.size() < 2)
            throw new ConfigParseError("No remote defined in the config");
        np.mServerName = remote.get(1);
        // Port and protocol on the remote line take priority over separate port and proto options,
        // e.g. "remote host 443 tcp" gives port 443 and TCP whatever proto says.
        String port = remote.size() > 2 ? remote.get(2) : getArgument("port");
        if (port != null)
            np.mServerPort = port;
        String proto = remote.size() > 3 ? remote.get(3) : getArgument("proto");
        if (proto != null)
            np.mUseUdp = !proto.toLowerCase(Locale.ENGLISH).startsWith("tcp");

        np.mCaFilename = getArgument("ca");
        np.mClientCertFilename = getArgument("cert");
        np.mClientKeyFilename = getArgument("key");
        np.mTLSAuthFilename = getArgument("tls-auth");
        np.mPKCS12Filename = getArgument("pkcs12");
        np.mCrlFilename = getArgument("crl-verify");

        boolean pkcs12 = np.mPKCS12Filename != null;
        // auth-user-pass selects a user/password type, refined by PKCS12 first and then a client
        // cert, e.g. pkcs12 plus cert plus auth-user-pass gives TYPE_USERPASS_PKCS12.
        if (getOption("auth-user-pass") != null)
            np.mAuthenticationType = pkcs12 ? VpnProfile.TYPE_USERPASS_PKCS12
                    : np.mClientCertFilename != null ? VpnProfile.TYPE_USERPASS_CERTIFICATES : VpnProfile.TYPE_USERPASS;
        else
            np.mAuthenticationType = pkcs12 ? VpnProfile.TYPE_PKCS12 : VpnProfile.TYPE_CERTIFICATES;
        return np;
    }

    /**
     * The file (or inline block) that auth-user-pass names, or null when it names none.
     */
    public String getAuthUserPassFile() {
        return getArgument("auth-user-pass");
    }

    /**
     * Takes the username from the first line and the password from the second line of an
     * embedded auth-user-pass file.
     */
    public static void useEmbbedUserAuth(VpnProfile np, String inlinedata) {
        String[] lines = VpnProfile.getEmbeddedContent(inlinedata).split("\n");
        // A block with fewer than two lines leaves the profile's credentials unchanged.
        if (lines.length >= 2) {
            np.mUsername = lines[0].trim();
            np.mPassword = lines[1].trim();
        }
    }
}
