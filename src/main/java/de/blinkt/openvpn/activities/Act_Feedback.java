/*
 * Collects two 1–5 ratings and a required comment, then sends them with the stored username to the
 * "feedback" action through WebHttpConnection. The radio-button listeners write the ratings into
 * the fields q1 and q2, and the submit handler reads them when it builds the request. A
 * non-cancelable wait dialog stays up from onPreExecute until onPostExecute. A true "response" in
 * the reply stores a "feedback" flag and closes the screen; any other reply shows a toast and
 * keeps the screen open.
 */
package de.blinkt.openvpn.activities;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.ixrono.vpn.R;
import com.rey.material.app.Dialog;

import de.blinkt.openvpn.webconnection.WebHttpConnection;

import org.json.JSONObject;

public class Act_Feedback extends AppCompatActivity {
    private Act_Feedback mAct;
    /**
     * Both ratings start at 5, so a user who submits without touching the radio buttons sends 5
     * for both.
     */
    private int q1 = 5, q2 = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__feedback);

        mAct = this;

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(view -> {
            finish();
        });
        // The arrays are filled from the highest choice down: index 0 holds the q15/q25 button, so
        // a button's rating is 5 minus its index.
        AppCompatRadioButton[] q1s = new AppCompatRadioButton[5];
        q1s[0] = (AppCompatRadioButton) findViewById(R.id.q15);
        q1s[1] = (AppCompatRadioButton) findViewById(R.id.q14);
        q1s[2] = (AppCompatRadioButton) findViewById(R.id.q13);
        q1s[3] = (AppCompatRadioButton) findViewById(R.id.q12);
        q1s[4] = (AppCompatRadioButton) findViewById(R.id.q11);
        AppCompatRadioButton[] q2s = new AppCompatRadioButton[5];
        q2s[0] = (AppCompatRadioButton) findViewById(R.id.q25);
        q2s[1] = (AppCompatRadioButton) findViewById(R.id.q24);
        q2s[2] = (AppCompatRadioButton) findViewById(R.id.q23);
        q2s[3] = (AppCompatRadioButton) findViewById(R.id.q22);
        q2s[4] = (AppCompatRadioButton) findViewById(R.id.q21);
        for (int i = 0; i < 5; i++) {
            // The loop index is copied into a final local because the lambdas cannot capture i,
            // which the loop keeps changing.
            final int finalI = i;
            q1s[finalI].setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // For example, checking q12 (index 3) sets q1 to 5 - 3 = 2.
                    q1 = (5 - finalI);
                }
            });

            q2s[finalI].setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    q2 = (5 - finalI);
                }
            });
        }
        final AppCompatEditText et_comment = (AppCompatEditText) findViewById(R.id.et_comment);
        final AppCompatButton btn_submit = (AppCompatButton) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The press animation plays on every tap, including taps rejected by the
                // empty-comment check.
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
                btn_submit.startAnimation(anim);
                // Only a completely empty comment is rejected; a comment of only whitespace is
                // sent.
                if (et_comment.getText().toString().isEmpty()) {
                    Toast.makeText(mAct, R.string.please_write_your_comment, Toast.LENGTH_SHORT).show();
                    et_comment.requestFocus();
                    return;
                }
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAct);
                // The builder carries only query parameters, with no scheme or path;
                // WebHttpConnection receives it together with the action name "feedback".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("q1", "" + q1)
                        .appendQueryParameter("q2", "" + q2)
                        .appendQueryParameter("comments", et_comment.getText().toString())
                        .appendQueryParameter("username", preferences.getString("username", ""))
                        ;
                Log.e("builder",builder.toString());
                new WebHttpConnection("feedback", builder) {
                    // Created in onPreExecute and dismissed in onPostExecute, so it exists only
                    // while this one request is running.
                    private Dialog waitDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        waitDialog = new Dialog(mAct);
                        View layout = getLayoutInflater().inflate(R.layout.dialog_please_wait, null);
                        waitDialog.setContentView(layout);
                        // Being non-cancelable stops outside taps from closing the dialog. The key
                        // listener below instead handles Back by finishing the activity and
                        // calling System.exit(0), which ends the whole process rather than just
                        // the dialog.
                        waitDialog.setCancelable(false);
                        waitDialog.setOnKeyListener((arg0, keyCode, event) -> {
                            boolean result = false;
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                mAct.finish();
                                System.exit(0);
                                result = true;
                            }
                            return result;
                        });

                        waitDialog.show();

                    }

                    @Override
                    protected void onPostExecute(String result) {
                        Log.e("result", " " + result);
                        waitDialog.dismiss();
                        // A null result is treated as no connection, and the screen stays open so
                        // the user can submit again.
                        if (result == null) {
                            Toast.makeText(mAct, R.string.check_net, Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // The reply must be JSON with a boolean "response". When it is
                                // false, the server's "message" text is shown. Unparseable text or
                                // a missing key lands in the catch and shows the generic
                                // server-error toast.
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getBoolean("response")) {
                                    Toast.makeText(mAct, R.string.thanks_for_your_feedback, Toast.LENGTH_SHORT).show();
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Marks that feedback was sent. apply() updates the in-memory
                                    // preferences at once and writes to disk in the background.
                                    editor.putBoolean("feedback", true);
                                    editor.apply();
                                    finish();
                                } else {
                                    Toast.makeText(mAct, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                Toast.makeText(mAct, R.string.error_connecting_to_server, Toast.LENGTH_SHORT).show();
                                Log.e("error", " " + e.getMessage());
                            }
                        }
                    }
                }.execute();


            }
        });

        setStatusBarColor();
    }

    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }
}
