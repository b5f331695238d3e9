/*
 * Calls the VPN backend's HTTP endpoints and a few public IP lookup services, then pushes the
 * parsed results into static state on ICSOpenVPNApplication and into the default
 * SharedPreferences. Each backend call builds its URL from ICSOpenVPNApplication.getServerPath()
 * and sends form parameters through WebService.readUrl. For servers, update, news and login, a
 * null response makes the method ask the application for an active server path and call itself
 * again through retry. retry's thread-local counter caps that recursion so each server path is
 * tried once. All methods block while they wait for the network, so callers must run them off the
 * main thread.
 */
package de.blinkt.openvpn.serverinterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.Config;
import de.blinkt.openvpn.models.News;
import de.blinkt.openvpn.models.Server;
import de.blinkt.openvpn.tools.MD5Encrypt;
import de.blinkt.openvpn.tools.Network;
import de.blinkt.openvpn.webservice.WebService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerInterface {
	private static final String URL_Servers = "user/servers";
	private static final String URL_DETAILS = "user/details";
	private static final String URL_AUTO_UPDATE = "app/version";
	private static final String URL_NEWS = "user/news";
	private static final String URL_NEWS_READ = "newsReadReport";

	private static final String URL_IP_INFO = "http://ipinfo.io/json";
	private static final String URL_IP_API = "http://ip-api.com/json";
	private static final String URL_IPIFY = "https://api.ipify.org/?format=json";

	// Retries under way on this thread; a request is tried once on each server path.
	private static final ThreadLocal<Integer> retries = new ThreadLocal<>();

	/** Runs the request again on the next server path, or gives null once every path has failed. */
	private static <T> T retry(Callable<T> request) throws Exception {
		// Counts attempts already made. With three server paths, the top-level call plus retries
		// at done=0 and done=1 make three attempts in total. At done=2, 3 >= 3, so the request is
		// not run again and null comes back.
		int done = retries.get() == null ? 0 : retries.get();
		if (done + 1 >= ICSOpenVPNApplication.getContext().getResources().getStringArray(R.array.server_paths).length)
			return null;
		// The count is raised before the nested call so that any retry inside it sees the higher
		// value. The finally block lowers it again, so once the recursion unwinds the thread is
		// back at zero for its next top-level request.
		retries.set(done + 1);
		try {
			return request.call();
		} finally {
			retries.set(done);
		}
	}

	private static String normalize(String s) {
		if (s.endsWith("/"))
			return s.substring(0, s.length() - 1);
		else
			return s;
	}

	/**
	 * Returns the raw JSON body when "response" is true and "not ok" when it is false. It returns
	 * null when there is no server path, when retries run out, or on any exception, including a
	 * JSON parse error or a missing required key in a server entry.
	 */
	public static String getServers(Context context, String username, String md5key) {
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("servers", "openvpn"));
		// The key is sent as its MD5 hash, never as given; getNews and login hash it the same way.
		params.add(new BasicNameValuePair("key", MD5Encrypt.convertStringToMD5(md5key)));

		try {

			String url = ICSOpenVPNApplication.getServerPath();
			if (url == null) {
				return null;
			}
			String result = WebService.readUrl(url + URL_Servers, params, context);
            if (result == null) {
                ICSOpenVPNApplication.fetchActiveServerPath();
                return retry(() -> getServers(context, username, md5key));
            } else {
                // log the response in chunks of 1000 characters
                for (int chunk = 0; chunk <= result.length() / 1000; chunk++) {
                    // Splits the log output into 1000-character slices. A body of 2500 characters
                    // gives slices 0–1000, 1000–2000 and 2000–2500. A body of exactly 2000
                    // characters adds one empty slice at 2000–2000.
                    int start = chunk * 1000;
                    int end = (chunk + 1) * 1000;
                    if (end > result.length())
                        end = result.length();


                    Log.e("result getServers interface", result.substring(start, end) + " ");
                }
            }
            JSONObject o = new JSONObject(result);

            if (o.getBoolean("response")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String pref_config = prefs.getString("default_protocol", "");
                String fav_servers = prefs.getString("fav_servers", "");
                JSONArray array = o.getJSONArray("servers");
                ArrayList<Server> vpnArrays = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    Server vpn = new Server();
                    JSONObject in = array.getJSONObject(i);
                    vpn.setShortName(in.getString("shortname"));
                    // A server without an "ip" gets the placeholder 0.0.0.0. That placeholder
                    // later skips pinging and keeps the server out of the ping count.
                    if (!in.has("ip"))
                        vpn.setIp("0.0.0.0");
                    else
                        vpn.setIp(in.getString("ip"));
                    vpn.setId(in.getInt("id"));

                    // favourite ids are stored as a ";;"-separated list
                    if (fav_servers.startsWith(vpn.getId() + ";;") || fav_servers.contains(";;" + vpn.getId() + ";;")) {
                        vpn.setFav(true);
                    } else
                        vpn.setFav(false);

                    vpn.setCountry(in.getString("country"));
                    vpn.setTimeZone(in.getString("timezone"));

                    if (in.has("speedtest_download_url"))
                        vpn.setSpeed_test_url(in.getString("speedtest_download_url"));
                    else
                        vpn.setSpeed_test_url("");
                    vpn.setPremium(in.getBoolean("premium"));
                    vpn.setImage(in.getString("image"));
                    ArrayList<Config> configs = new ArrayList<>();
                    // Configs are built only when the entry has both "openvpn" and "ip". Otherwise
                    // setConfigs is never called for this server.
                    if (in.has("openvpn") && in.has("ip")) {
                        JSONArray open_array = in.getJSONArray("openvpn");

                        boolean port_selected = false;
                        for (int j = 0; j < open_array.length(); j++) {
                            Config config = new Config();
                            JSONObject in_o = open_array.getJSONObject(j);
                            config.setName(in_o.getString("name"));
                            config.setConfig(in_o.getString("config"));

                            // A port saved for this server id ("port-<id>") takes precedence.
                            // Failing that, a config whose name contains the default protocol is
                            // selected. The loop does not stop at the first hit, so several
                            // configs can end up selected.
                            if (prefs.getString("port-" + vpn.getId(), "").equals(config.getName())) {
                                config.setSelected(true);
                                port_selected = true;
                            } else {
                                if (!pref_config.isEmpty() && config.getName().contains(pref_config)) {
                                    config.setSelected(true);
                                    port_selected = true;
                                } else
                                    config.setSelected(false);
                            }

                            configs.add(config);
                        }

                        // Falls back to the first config when nothing matched. For example, with
                        // no saved port and an empty default_protocol, the first entry is
                        // selected.
                        if (!port_selected && !configs.isEmpty())
                            configs.get(0).setSelected(true);

                        Log.e(vpn.getIp(), "" + configs.size());
                        vpn.setConfigs(configs);

                    }

                    vpnArrays.add(vpn);

                }

                // The list is published before pinging. The ping threads then set ping times on
                // these same Server objects, so readers of the list can see the times fill in.
                ICSOpenVPNApplication.setServersList(vpnArrays);

                final AtomicInteger counter = new AtomicInteger();
                // Counts only servers with a real IP, because only their threads increment
                // counter. The wait loop below compares against exactly this number.
                int ping_counter = 0;
                for (Server server : vpnArrays) {

                    if (!server.getIp().equalsIgnoreCase("0.0.0.0"))
                        ping_counter++;
                }
                for (Server server : vpnArrays) {
                    // Starts one thread per server so the pings run in parallel instead of one
                    // after another.
                    new Thread(() -> {

                        if (server.getIp().equalsIgnoreCase("0.0.0.0"))
                            server.setPing_time(Integer.MAX_VALUE);
                        else {
                            String pingReq = Network.ping(server.getIp());
                            // Takes the number after "time=" and up to the next space, then
                            // truncates it. For "... time=23.7 ms", this gives "23.7" and a ping
                            // time of 23. Output with no "time=" or an unparsable number becomes
                            // Integer.MAX_VALUE.
                            String[] result_array = pingReq.split("time=");
                            if (result_array.length > 1) {
                                try {
                                    server.setPing_time((int) Float.parseFloat(result_array[1].split(" ")[0]));
                                } catch (Exception e) {
                                    server.setPing_time(Integer.MAX_VALUE);
                                }
                            } else
                                server.setPing_time(Integer.MAX_VALUE);
                            counter.getAndIncrement();
                        }
                    }).start();
                }
                // wait until every pingable server has been pinged
                while (counter.get() < ping_counter) {
                    SystemClock.sleep(30);
                }
                try {
                    Gson gson = new Gson();

                    Type type = new TypeToken<ArrayList<Server>>() {
                    }.getType();
                    // Serialized after the wait, so the stored "serversJson" includes the ping
                    // times. commit writes synchronously before the method returns.
                    String j = gson.toJson(vpnArrays, type);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("serversJson", j);
                    editor.commit();

                    Log.e("serversJson", j + " ");
                } catch (Exception e) {
                    Log.e("t err", " " + e.getMessage());
                }
                Log.e("pinging", "finished");

                return result;
            } else {
                return "not ok";
            }
        } catch (Exception e) {
            Log.e("error getServers", " " + e.getMessage());
        }
        return null;
    }

    /**
     * Fetches the given URL and returns its body, or null when readUrl throws.
     */
    public static String getCountryCode(Context context, String url) {


        try {

            String result = WebService.readUrl(url, context);
            return result;
        } catch (Exception e) {
            Log.e("getCountryCode error", " " + e.getMessage());
            return null;


        }


    }


    /**
     * Tries ipinfo.io, then ip-api.com, then ipify, and uses the first non-null body. If all three
     * fail, nothing is changed.
     */
    public static void getCountryCode(Context context) {

        try {


            String result = getCountryCode(context, URL_IP_INFO);
            Log.e("getCountryCode ip info", " " + result);
            if (result == null) {
                result = getCountryCode(context, URL_IP_API);
                Log.e("getCountryCode ip info", " " + result);
                if (result == null) {
                    result = getCountryCode(context, URL_IPIFY);
                    Log.e("getCountryCode ip info", " " + result);

                    if (result == null)
                        return;
                }
            }
            JSONObject o = new JSONObject(result);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // When the reply has no "ip", both the in-memory IP and the stored "myIp" are cleared,
            // so stale values do not survive.
            if (o.has("ip")){
                ICSOpenVPNApplication.setMyIP(o.getString("ip"));
                editor.putString("myIp", ICSOpenVPNApplication.getMyIP());
                editor.apply();
            }
            else{
                ICSOpenVPNApplication.setMyIP(null);
                editor.remove("myIp");
                editor.apply();
            }
            // "country_code" is preferred over "country". If neither is present, location_code
            // keeps its earlier value, and that value is what gets written to "myLocationCode".
            if (o.has("country_code"))
                ICSOpenVPNApplication.location_code = (o.getString("country_code"));
            else if (o.has("country"))
                ICSOpenVPNApplication.location_code = (o.getString("country"));
            editor.putString("myLocationCode", ICSOpenVPNApplication.location_code);
            editor.apply();
        } catch (Exception e) {
            Log.e("getCountryCode error", " " + e.getMessage());

        }

    }

	public static ArrayList<String> getGift(Context context, String username) {

		return null;
	}

    /**
     * Returns the update endpoint's raw body. It returns null when there is no server path or
     * retries are exhausted, and "nok" if an exception is thrown.
     */
    public static String getUpdate(Context context) {
        try {
            String url = ICSOpenVPNApplication.getServerPath();
            if (url == null) {
                return null;
            }
            String result = WebService.readUrl(url + URL_AUTO_UPDATE, context);

            Log.e("getUpdate", " " + result);
            if (result == null) {

                ICSOpenVPNApplication.fetchActiveServerPath();

                return retry(() -> getUpdate(context));

            } else {
                return result;
            }

        } catch (Exception e) {
            Log.e("getCountryCode error", " " + e.getMessage());
            return "nok";
        }


    }


    /**
     * Returns an empty list when the server answers "response": false. It returns null when there
     * is no "news" key, no server path, exhausted retries or an exception. Only a successful parse
     * replaces the application's news list.
     */
    public static ArrayList<News> getNews(Context context, String username, String md5key) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("key", MD5Encrypt.convertStringToMD5(md5key)));

        try {
            String url = ICSOpenVPNApplication.getServerPath();
            if (url == null) {
                return null;
            }

            String result = WebService.readUrl(url + URL_NEWS, params, context);
            Log.e("result getNews", " " + result);
            if (result == null) {
                ICSOpenVPNApplication.fetchActiveServerPath();
                return retry(() -> getNews(context, username, md5key));
            } else {
                JSONObject o = new JSONObject(result);
                if (o.has("response") && !o.getBoolean("response")) {
                    return new ArrayList<>();
                }
                if (o.has("news")) {

                    JSONArray array = o.getJSONArray("news");
                    ArrayList<News> newses = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject in = array.getJSONObject(i);

                        News news = new News();
                        news.setId(in.getInt("id"));
                        news.setDate_time(in.getString("created_at"));
                        news.setMsg(in.getString("content"));
                        news.setTitle(in.getString("title") );
                        // The read flag is true only for the exact string "1"; any other value
                        // counts as unread.
                        news.setRead(in.getString("read").equals("1"));

                        newses.add(news);

                    }
                    ICSOpenVPNApplication.setNews(newses);

                    return newses;
                }
            }
        } catch (Exception e) {
            Log.e("getNews", " " + e.getMessage());
        }
        return null;
    }

	/**
	 * Turns the builder's query parameters into form parameters and sends them to the server path
	 * plus action, using the application context. For example, appendQueryParameter("id", "7") is
	 * sent as id=7. A repeated name keeps only its first value, because names are iterated as a
	 * set. There is no retry here: a null response is returned as is.
	 */
	public static String get(String action, Uri.Builder builder) {
		Uri uri = builder.build();
		ArrayList<NameValuePair> params = new ArrayList<>();
		for (String name : uri.getQueryParameterNames())
			params.add(new BasicNameValuePair(name, uri.getQueryParameter(name)));

		try {
			String url = ICSOpenVPNApplication.getServerPath();
			if (url == null) {
				return null;
			}
			String result = WebService.readUrl(url + action, params, ICSOpenVPNApplication.getContext());
			Log.e("result " + action, " " + result);
			return result;
		} catch (Exception e) {
			Log.e("error " + action, " " + e.getMessage());
		}
		return null;
	}

	/**
	 * Reports a news item as read. Unlike the other user calls, it sends no key and makes no retry
	 * on a null response.
	 */
	public static String newsRead(Context context, String username,int id) {
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("id", ""+id));

		try {
			String url = ICSOpenVPNApplication.getServerPath();
			if (url == null) {
				return null;
			}

			String result = WebService.readUrl(url + URL_NEWS_READ, params, context);
            Log.e("result newsRead", " " + result);
			return result;

		} catch (Exception e) {
            Log.e("error newsRead", " " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the raw body both when "response" is false and when it is true. It returns null when
	 * there is no server path, on exhausted retries or on an exception. getServerPath is called
	 * outside the try, so an exception thrown there reaches the caller.
	 */
	public static String login(Context context, String username, String md5key, boolean checkUsedTraffic) {
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("key", MD5Encrypt.convertStringToMD5(md5key)));

		String url = ICSOpenVPNApplication.getServerPath();
		if (url == null) {
			return null;
		}
        Log.e("url", url + URL_DETAILS + " ");
        Log.e("username", username + " ");

		try {

			String result = WebService.readUrl(url + URL_DETAILS, params, context);

            Log.e("result login", " " + result);
			if (result == null) {
                ICSOpenVPNApplication.fetchActiveServerPath();

				return retry(() -> login(context, username, md5key, checkUsedTraffic));
            } else {
                JSONObject o = new JSONObject(result);
                if (!o.getBoolean("response")) {

					return result;

                } else {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The detail fields are written to one editor and applied only at the end. If
                    // a later getString or parseInt throws, none of these preferences are saved,
                    // but application values set earlier, such as the expiration date, stay
                    // changed.
                    JSONObject detail = o.getJSONObject("details");
                    editor.putString("email", detail.getString("email"));
                    editor.putString("status", detail.getString("status"));
                    editor.putString("plan_current", detail.getString("plan_current"));
                    editor.putString("paymethod_current", detail.getString("paymethod_current"));
                    editor.putString("paymethod_last_batch", detail.getString("paymethod_last_batch"));
                    ICSOpenVPNApplication.setExpiration_date((detail.getString("expiration_date")));
                    ICSOpenVPNApplication.setSym_connections(Integer.parseInt(detail.getString("sym_connections")));
                    editor.putString("ports_forwarded", detail.getString("ports_forwarded"));
                    ICSOpenVPNApplication.setAwarded_points(Integer.parseInt(detail.getString("awarded_points")));
                    editor.putString("awarded_stars", detail.getString("awarded_stars"));
                    float quota_total = -1;
                    try {
                        // Only the first space-separated token is kept, so "50 GB" parses as 50. A
                        // negative value is scaled by 10^9, so "-2" becomes -2.0E9. Any parse
                        // failure leaves the value at -1.
                        String s = detail.getString("quota_total");

                        s = s.split(" ")[0];
                        float quota_t = Float.parseFloat(s);
                        if (quota_t < 0)
                            quota_total = (float) (quota_t * Math.pow(10, 9));
                        else
                            quota_total = Float.parseFloat(s);
                    } catch (Exception e) {
                    }
                    float quota_remaining = -1;
                    try {
                        // Parsed the same way as the total but never scaled. It stays at -1 on
                        // failure.
                        quota_remaining = Float.parseFloat(detail.getString("quota_remaining").split(" ")[0]);
                    } catch (Exception e) {
                    }
                    editor.putString("quota_remaining", "" + quota_remaining);
                    // With checkUsedTraffic set, used traffic can only go up to total minus
                    // remaining. For a total of 50 and 20 remaining, a value of 10 becomes 30,
                    // while 35 stays 35. Without the flag, the stored "used_traffic" is loaded
                    // only when the in-memory value is still zero.
                    if (checkUsedTraffic) {
                        if (ICSOpenVPNApplication.used_traffic < (quota_total - quota_remaining)) {
                            ICSOpenVPNApplication.used_traffic = quota_total - quota_remaining;
                        }
                    } else {
                        if (ICSOpenVPNApplication.used_traffic == 0)
                            ICSOpenVPNApplication.used_traffic = prefs.getFloat("used_traffic", 0);
                    }

                    // Quotas are stored as float strings, so 50 is saved as "50.0" and a failed
                    // parse as "-1.0".
                    editor.putString("quota_total", "" + quota_total);
                    ICSOpenVPNApplication.setPremium(!detail.getBoolean("is_free_plan"));
                    editor.putBoolean("is_free_plan", detail.getBoolean("is_free_plan"));
                    // When the reply has no "remaining_days", both the in-memory and the stored
                    // value are reset to 0 instead of keeping an older count.
                    if (detail.has("remaining_days")) {
                        ICSOpenVPNApplication.setRemaining_days(detail.getInt("remaining_days"));
                        editor.putInt("remaining_days", ICSOpenVPNApplication.getRemaining_days());
                    } else {
                        ICSOpenVPNApplication.setRemaining_days(0);
                        editor.putInt("remaining_days", 0);
                    }


                    editor.apply();
                    return result;
                }
            }
        } catch (Exception e) {
            Log.e("err login", " " + e.getMessage());
        }
        return null;
    }

	}
