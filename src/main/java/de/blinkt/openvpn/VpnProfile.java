package de.blinkt.openvpn;

import android.content.Context;
import android.text.TextUtils;

import com.ixrono.vpn.R;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

/**
 * One imported OpenVPN configuration: its remote, its files (embedded as "[[INLINE]]" content),
 * the user's credentials and the apps that the tunnel covers.
 */
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String INLINE_TAG = "[[INLINE]]";

    public static final int TYPE_CERTIFICATES = 0;
    public static final int TYPE_PKCS12 = 1;
    public static final int TYPE_USERPASS = 3;
    public static final int TYPE_USERPASS_CERTIFICATES = 5;
    public static final int TYPE_USERPASS_PKCS12 = 6;

    private UUID mUuid;
    public String mName;
    public String mServerName = "";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public int mAuthenticationType = TYPE_CERTIFICATES;
    public String mUsername;
    public String mPassword;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public String mCrlFilename;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
    public long mLastUsed;

    public VpnProfile(String name) {
        mUuid = UUID.randomUUID();
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    public static boolean isEmbedded(String data) {
        return data != null && (data.startsWith(INLINE_TAG) || data.startsWith("[[NAME]]"));
    }

    public static String getEmbeddedContent(String data) {
        if (!data.contains(INLINE_TAG))
            return data;
        return data.substring(data.indexOf(INLINE_TAG) + INLINE_TAG.length());
    }

    private boolean usesUserPass() {
        return mAuthenticationType == TYPE_USERPASS || mAuthenticationType == TYPE_USERPASS_CERTIFICATES
                || mAuthenticationType == TYPE_USERPASS_PKCS12;
    }

    /**
     * A string resource that asks for what is missing, or 0 when the profile can start: a profile
     * with auth-user-pass needs a username and a password, stored or given for this start.
     */
    public int needUserPWInput(String transientCertOrPKCS12PW, String transientAuthPW) {
        if (usesUserPass() && (TextUtils.isEmpty(mUsername)
                || (TextUtils.isEmpty(mPassword) && TextUtils.isEmpty(transientAuthPW))))
            return R.string.password;
        return 0;
    }

    public int checkProfile(Context context) {
        if (TextUtils.isEmpty(mServerName))
            return R.string.no_remote_defined;
        return R.string.no_error_found;
    }
}
