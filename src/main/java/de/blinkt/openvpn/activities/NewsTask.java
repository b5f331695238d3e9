/*
 * Fetches news for the stored user in the background, with the application progress dialog shown
 * meanwhile. Afterwards it posts a notification for each unread item when the "notification"
 * preference is on. Each notification opens Act_News. Whatever the outcome, it ends by
 * incrementing connect.count and calling initNavigationDrawer.
 */
package de.blinkt.openvpn.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixrono.vpn.R;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.models.News;
import de.blinkt.openvpn.serverinterface.ServerInterface;

import java.util.ArrayList;

class NewsTask extends AsyncTask<Void,Void,Void>{

    final Act_Connect connect;

    /**
     * Stays null when the credentials are missing or the fetch returns null, and then no
     * notifications are posted.
     */
    private ArrayList<News> news;

    NewsTask(Act_Connect connect) {
        super();
        this.connect=connect;
    }

    @Override
    protected void onPreExecute() {
        ICSOpenVPNApplication.showProgressDialog(connect.mAct);

    }

    @Override
    protected Void doInBackground(Void... params) {

        // Retrieve the news from server:
        // Access shared preferences and get username and password
        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(connect.mAct);
        String username = prf.getString("username", "");
        String password = prf.getString("password", "");
        // The server is not contacted unless both username and password are non-empty.
        if (!username.isEmpty() && !password.isEmpty()) {
            news = ServerInterface.getNews(connect.mAct, username, password);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void input) {
        // The dialog is dismissed only while Act_Connect is alive, but the count and drawer steps
        // at the end run either way.
        if (!connect.mAct.isFinishing()) {
            ICSOpenVPNApplication.dismissProgressDialog(connect.mAct);
        }
        if (news!=null) {
            for (News item : news) {
                // The "notification" preference defaults to false, so nothing is posted unless the
                // user turned it on. Items already read are skipped.
                if (!item.isRead() && connect.prefs.getBoolean("notification", false)) {
                    try {
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(connect.mAct);
                        mBuilder.setContentTitle(item.getTitle())
                                .setContentText(item.getMsg())
                                .setSmallIcon(R.drawable.ic_notification)
                                .setAutoCancel(true)
                                .setTicker(item.getMsg())
                                .setVibrate(new long[]{300});
                        Intent resultIntent = new Intent(connect.mAct, Act_News.class);
                        // The news id goes to Act_News as the "id" extra and is also the request
                        // code and the notification id, so the same news id replaces its
                        // notification instead of adding another.
                        resultIntent.putExtra("id", item.getId());
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(connect.mAct, item.getId(), resultIntent, 0);
                        mBuilder.setContentIntent(resultPendingIntent);
                        NotificationManager mNotifyMgr = (NotificationManager)
                                connect.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (mNotifyMgr != null)
                            mNotifyMgr.notify(item.getId(), mBuilder.build());
                    } catch (Exception ee) {
                        Log.e("error notification", " " + ee.getMessage());
                    }
                }
            }
        }
        // This runs after every outcome, including missing credentials and a failed fetch.
        connect.count++;
        connect.initNavigationDrawer();
    }
}
