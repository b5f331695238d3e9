/*
 * Holds the imported VPN profiles in one in-memory map keyed by UUID, which every caller shares
 * through the static instance and which is filled from disk the first time getInstance runs. Each
 * profile is written by Java serialization to its own file, while the set of UUIDs lives in a
 * private preferences file; loading walks that set and reads each file in turn. addProfile only
 * changes the map, so a new profile outlasts the process only after saveProfile writes its file
 * and saveProfileList writes the set. removeProfile deletes the file and rewrites the set at once.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Keeps the imported profiles: each one in the file "&lt;uuid&gt;.vp" of the app's files, and the list
 * of their UUIDs in the preferences "VPNList", so that a profile outlasts the process.
 */
public class ProfileManager {
    private static final String PREFS_NAME = "VPNList";
    private static final String LIST_KEY = "vpnlist";
    private static ProfileManager instance;

    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    /**
     * Synchronized so that two first calls cannot both build and load an instance. The list is
     * read from disk only on that first call, so later edits to the preferences file are not seen.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadVPNList(context);
        }
        return instance;
    }

    public static VpnProfile get(Context context, String profileUUID) {
        return getInstance(context).profiles.get(profileUUID);
    }

    private void loadVPNList(Context context) {
        SharedPreferences list = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (String uuid : list.getStringSet(LIST_KEY, new HashSet<>())) {
            // A file that is missing or fails to deserialize is logged and skipped, so one bad
            // profile leaves the rest loaded. The map key comes from the profile read, not from
            // the UUID in the list.
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(profile.getUUIDString(), profile);
            } catch (Exception e) {
                VpnStatus.logException("Loading VPN profile " + uuid, e);
            }
        }
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name))
                return profile;
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        context.deleteFile(profile.getUUIDString() + ".vp");
        saveProfileList(context);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUIDString() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (Exception e) {
            VpnStatus.logException("Saving VPN profile", e);
        }
    }

    /**
     * Writes a copy of the current keys, so later changes to the map do not reach the set handed
     * to the editor; apply() writes in the background.
     */
    public void saveProfileList(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(LIST_KEY, new HashSet<>(profiles.keySet())).apply();
    }

    /**
     * Records when the profile was last used.
     */
    public static void updateLRU(Context context, VpnProfile profile) {
        // Stamps the time in milliseconds and rewrites the whole profile file; the UUID list is
        // left as it is.
        profile.mLastUsed = System.currentTimeMillis();
        getInstance(context).saveProfile(context, profile);
    }

    /**
     * The user ended the connection: no profile counts as the connected one any more.
     */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        Log.i("ProfileManager", "disconnecting " + VpnStatus.getLastConnectedVPNProfile());
        // Clearing the UUID also passes null to every registered state listener.
        VpnStatus.setConnectedVPN(null);
    }
}
