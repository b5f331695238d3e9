/*
 * A WebHttpConnection that reports back to Act_Connect. It shows the progress dialog before the
 * request. A null result, while Act_Connect is still open, brings up a non-cancelable retry dialog
 * that reruns connect.runnable. A JSON reply with a true "response" stores remaining_days when
 * present, increments connect.count and calls connect.go().
 */
package de.blinkt.openvpn.activities;

import android.net.Uri;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.ixrono.vpn.R;
import com.rey.material.app.Dialog;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.webconnection.WebHttpConnection;

import org.json.JSONObject;

class DetailsConnection extends WebHttpConnection {
    final Act_Connect connect;

    DetailsConnection(final Act_Connect connect, String actionName, Uri.Builder builder) {
        super(actionName, builder);
        this.connect = connect;
    }

    @Override
    protected void onPreExecute() {
        ICSOpenVPNApplication.showProgressDialog(connect.mAct);
    }

    @Override
    protected void onPostExecute(String result) {

        // When Act_Connect is finishing, the dialog is left alone and the retry dialog is skipped.
        // Control falls through to the parsing below even with a null result; that ends in the
        // catch and is only logged.
        if (!connect.mAct.isFinishing()) {
            ICSOpenVPNApplication.dismissProgressDialog(connect.mAct);
            if (result == null) {
                Toast.makeText(connect.mAct, R.string.check_net, Toast.LENGTH_SHORT).show();
                // we need to show retry dialog and retry this request
                final Dialog retry_dialog = new Dialog(connect.mAct);
                View contentView = connect.getLayoutInflater().inflate(R.layout.dialog_retry, null);
                final AppCompatButton btn_retry = (AppCompatButton) contentView.findViewById(R.id.btn_retry);
                btn_retry.setOnClickListener(v -> {
                    // Each retry runs connect.runnable on a fresh thread, and the dialog closes as
                    // soon as that thread starts.
                    Thread thread = new Thread(connect.runnable);
                    thread.start();
                    retry_dialog.dismiss();
                });

                // Because the dialog cannot be cancelled, Back is handled here and closes
                // Act_Connect rather than only the dialog.
                retry_dialog.setOnKeyListener((arg0, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // To dismiss the fragment when the back-button is pressed.
                        connect.finish();
                        return true;
                    }
                    return false;
                });
                retry_dialog.setCancelable(false);
                retry_dialog.setContentView(contentView);
                retry_dialog.show();
                return;
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getBoolean("response")) {
                // remaining_days is optional in the reply. When present, it is saved both in the
                // static application field and in preferences so the two agree.
                if(jsonObject.has("remaining_days"))
                {
                    ICSOpenVPNApplication.setRemaining_days(jsonObject.getInt("remaining_days"));
                    connect.mEditor.putInt("remaining_days",ICSOpenVPNApplication.getRemaining_days());
                    connect.mEditor.apply();
                }
                // count advances only on a true response. A false response or a parse failure
                // leaves count unchanged, skips go() and shows the user nothing.
                connect.count++;
                connect.go();
            }
        } catch (Exception e) {
            Log.e("details error", " " + e.getMessage());
        }
    }
}
