/*
 * Runs the sign-in screen of the VPN client. On launch it either forwards at once to Act_Connect,
 * when a password is stored and "remember" is on, or shows the username and password form. A login
 * press starts five asynchronous requests: AttemptLogin, GetLocation, getServers, GetNews and a
 * user/details call. Those that report back raise the shared count and call go(), which dismisses
 * the shared wait dialog and forwards when AttemptLogin has set can_login. Email dialogs drive
 * password recovery and new-account activation. The VPN state listener can also forward once
 * connected, and the gone_to_connect flag lets only the first forwarding call start Act_Connect.
 */
package de.blinkt.openvpn.activities;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixrono.vpn.R;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.models.News;
import de.blinkt.openvpn.models.Server;
import de.blinkt.openvpn.serverinterface.ServerInterface;
import de.blinkt.openvpn.tools.MD5Encrypt;
import de.blinkt.openvpn.views.Flicker;
import de.blinkt.openvpn.webconnection.WebHttpConnection;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class Act_Login extends AppCompatActivity implements VpnStatus.StateListener {

    /**
     * Static, so it outlives the activity instance; onDestroy resets it to null.
     */
    private static String buy;
    EditText et_username, et_pass;
    /**
     * Not read or written in the methods shown here.
     */
    private boolean received_data = false;
    private CountDownTimer timer;
    SharedPreferences.Editor mEditor;
    /**
     * Last VPN level passed to updateState; stays null until the first state arrives. AttemptLogin
     * and getServers read it.
     */
    private ConnectionStatus level;
    private boolean paused;
    private Server server;
    private SharedPreferences prefs;
    private String email;
    private Dialog dialog;
    private View.OnClickListener listener_resend;
    Act_Login mAct;
    /**
     * Appended to the email (and other parts) before MD5 hashing to build the "key" parameter of
     * each account request; the server must use the same value.
     */
    private String secretKey = "YOUR_SECRET_KEY";
    /**
     * Number of reports go() waits for. Each login press resets it to 3, so the initial 4 applies
     * only before the first press.
     */
    private int max = 4;
    /**
     * Reports received since the last login press, raised by each background task just before it
     * calls go().
     */
    int count = 0;
    /**
     * Set only by AttemptLogin: true when the server accepted the login and the stored status is
     * not "inactive".
     */
    private boolean can_login = false;
    /**
     * Set when the activity was opened with the "exit" extra, so that updateState ignores later
     * VPN states from this closing instance.
     */
    private boolean finish = false;
    /**
     * Latch for goToActConnect, because the automatic path, updateState, go() and getServers can
     * each try to forward.
     */
    private boolean gone_to_connect = false;
    /**
     * Created in AttemptLogin.onPreExecute or Gift.onPreExecute and dismissed by go(),
     * goToActConnect or the user/details callback.
     */
    com.rey.material.app.Dialog waitDialog;

    public static String integerToStringIP(int ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static Long StringToIntIP(String add) {
        String[] str = add.split("\\.");
        double value = 0;
        // Fewer than four parts are read as the high-order octets, so "10.1" gives 10 * 256^3 + 1
        // * 256^2.
        for (int i = 0; i < str.length; i++) {
            value += ((Integer.parseInt(str[i]))) % 256
                    * Math.pow(256, 3 - i);
        }
        return (long) value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces English as the default locale and resource configuration before setContentView,
        // so the layout's strings resolve in English whatever the device language.
        Locale myLocale = new Locale("en");
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.act__login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mAct = this;
        Fabric.with(this, new Crashlytics());
        prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
        mEditor = prefs.edit();

        // An "exit" extra closes the screen straight away, before the state listener is registered
        // or any UI is built.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("exit", false)) {
                finish = true;
                finish();
                return;
            }
        }
        // Registered before the auto-forward check so that VPN state changes reach updateState as
        // soon as possible; onPause removes it again.
        VpnStatus.addStateListener(mAct);
        // "remember" defaults to true, so a stored non-empty password alone is enough to skip the
        // form. getData=true tells Act_Connect to fetch the data this screen would otherwise have
        // loaded.
        if (prefs.getBoolean("remember", true) && !prefs.getString("password", "").isEmpty()) {
            goToActConnect(true, null);
            return;
        }

        final TextView loginButton = (TextView) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha));
                String s = et_username.getText().toString();
                // An empty username shows an error and stops the press. The watcher added here
                // clears the error on the next edit; each failed press adds another watcher.
                if (s.equals("")) {
                    et_username.setError(getString(R.string.enter_username));
                    et_username.requestFocus();
                    et_username.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            et_username.setError(null);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    return;
                }
                // Looks up the same view as the et_pass assignment further down in onCreate; the
                // click can only happen after that assignment has run.
                et_pass = (EditText) findViewById(R.id.passwordEdit);
                String p = et_pass.getText().toString();
                if (p.equals("")) {
                    et_pass.setError(getString(R.string.enter_pass));
                    et_pass.requestFocus();
                    et_pass.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            et_pass.setError(null);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    return;
                }
                // Resets the go() gate for this attempt. The five requests below can each report
                // once, and go() acts after the third report.
                count = 0;
                max = 3;
                Log.e("123", "321");
                // AttemptLogin goes first because its onPreExecute runs synchronously inside
                // execute() and creates waitDialog. By the time any task's onPostExecute calls
                // go(), the dialog it dismisses already exists.
                new AttemptLogin(s, p).execute();
                new GetLocation().execute();
                new getServers(s, p).execute();
                new GetNews(s, p).execute();

                // user/details is sent with the MD5 of the password as its key rather than the
                // plain password.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("username", s)
                        .appendQueryParameter("key", MD5Encrypt.convertStringToMD5(p));
                new WebHttpConnection("user/details", builder) {
                    @Override
                    protected void onPostExecute(String result) {
                        // A null result means the request failed. The wait dialog is closed here,
                        // because this path never raises count and would otherwise leave go()
                        // waiting.
                        if (result == null) {
                            Toast.makeText(mAct, R.string.check_net, Toast.LENGTH_SHORT).show();
                            if (waitDialog != null && waitDialog.isShowing())
                                waitDialog.dismiss();
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(result);
                            // Only a true "response" counts toward the go() gate. remaining_days
                            // is kept both in the application singleton and in preferences.
                            if (object.getBoolean("response")) {
                                if (object.has("remaining_days")) {
                                    ICSOpenVPNApplication.setRemaining_days(object.getInt("remaining_days"));
                                    mEditor.putInt("remaining_days", ICSOpenVPNApplication.getRemaining_days());
                                    mEditor.apply();
                                }
                                count++;
                                go();
                            }
                        } catch (Exception e) {
                            Log.e("details error", " " + e.getMessage());
                        }
                    }
                }.execute();
            }
        });
        et_username = (EditText) findViewById(R.id.usernameEdit);
        et_pass = (EditText) findViewById(R.id.passwordEdit);
        AppCompatCheckBox chk_remember = (AppCompatCheckBox) findViewById(R.id.chk_remember);
        chk_remember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, so the flag is stored before the auto-forward
                // check on the next launch.
                mEditor.putBoolean("remember", isChecked);
                mEditor.commit();
            }
        });
        // Prefills the form from the credentials AttemptLogin saved after the last successful
        // login.
        if (prefs.getBoolean("remember", true)) {
            chk_remember.setChecked(true);

            et_username.setText(prefs.getString("username", ""));
            // Places the cursor after the prefilled username.
            et_username.setSelection(prefs.getString("username", "").length());

            et_pass.setText(prefs.getString("password", ""));
        } else {
            chk_remember.setChecked(false);
        }

        final TextView txt_display_pass = (TextView) findViewById(R.id.txt_display_pass);
        final AppCompatCheckBox chk_display_pass = (AppCompatCheckBox) findViewById(R.id.chk_display_pass);
        txt_display_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chk_display_pass.setChecked(!chk_display_pass.isChecked());
            }
        });
        chk_display_pass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // HideReturnsTransformationMethod shows the characters in plain form, and
                // PasswordTransformationMethod masks them again.
                if (isChecked)
                    et_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    et_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                et_pass.setSelection(et_pass.getText().length());
            }
        });

        TextView txt_free = (TextView) findViewById(R.id.txt_free);
        txt_free.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_free.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha));
                // false selects the activation flow of getEmail, which leads to createNewAccount.
                getEmail(false);
            }
        });

        final Flicker flicker = (Flicker) findViewById(R.id.flicker);
        ViewTreeObserver observer = flicker.getViewTreeObserver();
        // Waits for the first layout pass so that the Flicker's measured width and height are
        // known before they are handed to it.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes the listener first so the setup runs only once. Older platforms only
                // have the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    flicker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    flicker.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                flicker.setTotalX(flicker.getWidth());
                flicker.setTotalY(flicker.getHeight());
                flicker.setPoint(0);
                // A 2000 ms countdown ticking every 1 ms feeds the remaining time to the Flicker.
                // In practice ticks arrive no faster than the main looper delivers them.
                timer = new CountDownTimer(2000, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        flicker.setTime(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        // Picks a point index in 0..length-1. For example, with 7 points and
                        // Math.random() at 0.53, (int)53 % 7 gives index 4.
                        int index = (int) (Math.random() * 100) % (flicker.points.length);
                        flicker.setPoint(index);
                        // Restarting from onFinish repeats the animation until onDestroy cancels
                        // the timer.
                        timer.start();
                    }
                };
                timer.start();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //this will set statusbar color
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.secondary_dark));
        }

        // true selects the password-recovery flow of getEmail (account/password).
        TextView txt_forgot_pass = (TextView) findViewById(R.id.txt_forgot_pass);
        txt_forgot_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEmail(true);
            }
        });
    }

    /**
     * Builds the email dialog for both flows. code=true sends the address to account/password;
     * code=false validates it and calls createNewAccount. The dialog is kept in the field so that
     * the request callbacks can dismiss it.
     */
    private void getEmail(final boolean code) {
        dialog = new Dialog(mAct);
        dialog.setCancelable(false);
        // The dialog is not cancelable, so this listener is the only way to close it with the back
        // key.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        View v = getLayoutInflater().inflate(R.layout.dialog_get_email, null);
        final EditText et_email = (EditText) v.findViewById(R.id.et_email);
        AppCompatButton txt_submit = (AppCompatButton) (v.findViewById(R.id.txt_submit));
        TextView txt_Enter_mail = (TextView) v.findViewById(R.id.txt_Enter_mail);
        if (code) {
            txt_Enter_mail.setText(R.string.enter_email_for_account_details);
            txt_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    email = et_email.getText().toString().trim();
                    if (email.isEmpty() || !(isValidEmail(email.trim()))) {
                        et_email.requestFocus();
                        et_email.setError(getString(R.string.email_not_valid));
                        return;
                    }
                    // Key is MD5 of the trimmed email followed by secretKey; the server must
                    // compute the same value.
                    String key = (MD5Encrypt.convertStringToMD5((email.trim() + secretKey).trim())).trim();
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("email", email.trim())
                            .appendQueryParameter("key", key);
                    new WebHttpConnection("account/password", builder) {
                        private com.rey.material.app.Dialog waitDialog;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            waitDialog = new com.rey.material.app.Dialog(mAct);
                            View v = getLayoutInflater().inflate(R.layout.dialog_please_wait, null);
                            waitDialog.setContentView(v);
                            waitDialog.setCancelable(false);
                            // Back on the wait dialog closes the activity and ends the whole
                            // process with System.exit(0).
                            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        mAct.finish();
                                        System.exit(0);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            waitDialog.show();
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            waitDialog.dismiss();
                            if (result == null) {
                                Toast.makeText(mAct, R.string.check_net, Toast.LENGTH_LONG).show();
                                return;
                            }
                            try {
                                // The email dialog closes after any reply that parses as JSON
                                // carrying a "message", whatever the "response" flag says. Parse
                                // failures fall through to the generic error toast.
                                JSONObject object = new JSONObject(result);
                                dialog.dismiss();
                                Toast.makeText(mAct, object.getString("message"), Toast.LENGTH_LONG).show();

                            } catch (Exception e) {
                                Toast.makeText(mAct, R.string.error_connecting_to_server, Toast.LENGTH_LONG).show();
                                Log.e("error", " " + e.getMessage());
                            }
                        }
                    }.execute();
                }
            });

        } else {
            txt_Enter_mail.setText(R.string.enter_email_for_activation);
            txt_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    email = et_email.getText().toString().trim();
                    // Empty and malformed addresses get separate error messages here, unlike the
                    // recovery branch.
                    if (email.isEmpty()) {
                        et_email.requestFocus();
                        et_email.setError(getString(R.string.enter_email));
                        return;
                    }
                    if (!(isValidEmail(email.trim()))) {
                        et_email.requestFocus();
                        et_email.setError(getString(R.string.email_not_valid));
                        return;
                    }
                    createNewAccount();
                }
            });
        }
        // The transparent window background lets the inflated layout's own shape show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(v);
        dialog.show();

    }

    /**
     * Registers a new account for the email held in the field, tied to the device's ANDROID_ID.
     * The key is MD5 of email + ANDROID_ID + secretKey. A successful reply moves on to the
     * activation-code dialog.
     */
    private void createNewAccount() {
        String uuid = Settings.Secure.getString(mAct.getContentResolver(), Settings.Secure.ANDROID_ID);
        String key = (MD5Encrypt.convertStringToMD5((email + uuid + secretKey).trim())).trim();
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("email", email.trim())
                .appendQueryParameter("uuid", uuid)
                .appendQueryParameter("key", key);
        // A password typed into the login form is sent along when present, so the new account can
        // use it.
        String p = et_pass.getText().toString();
        if (!p.isEmpty())
            builder.appendQueryParameter("password", p);
        new WebHttpConnection("account/new", builder) {
            private com.rey.material.app.Dialog waitDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                waitDialog = new com.rey.material.app.Dialog(mAct);
                View v = getLayoutInflater().inflate(R.layout.dialog_please_wait, null);
                waitDialog.setContentView(v);
                waitDialog.setCancelable(false);
                waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            mAct.finish();
                            System.exit(0);
                            return true;
                        }
                        return false;
                    }
                });
                // Skips showing the dialog when the activity is already finishing, since showing a
                // dialog on a finishing activity's window can throw.
                if (!mAct.isFinishing())
                    waitDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                Log.e("result account/new", " " + result);
                if (!mAct.isFinishing())
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                if (result == null) {
                    Toast.makeText(mAct, R.string.check_net, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    JSONObject object = new JSONObject(result);
                    // Only a true "response" closes the email dialog and opens the code dialog,
                    // but the server's message is shown in both cases.
                    if (object.getBoolean("response")) {
                        dialog.dismiss();
                        getActivationCode();
                    }
                    Toast.makeText(mAct, object.getString("message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(mAct, R.string.error_connecting_to_server, Toast.LENGTH_LONG).show();
                    Log.e("error", " " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Requires a full match of the platform's EMAIL_ADDRESS pattern; null or empty input is
     * rejected first.
     */
    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Shows the activation-code dialog for the email entered earlier. A correct code fills the
     * login form with the returned credentials and presses login. A resend link becomes usable
     * after a 60 s countdown, and after each resend it is blocked again for 5 minutes.
     */
    private void getActivationCode() {
        // This local dialog shadows the field, so dismissing it leaves the email dialog untouched.
        final Dialog dialog = new Dialog(mAct);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        View v = getLayoutInflater().inflate(R.layout.dialog_verification_code, null);
        final EditText et_activation_code = (EditText) v.findViewById(R.id.et_activation_code);
        final TextView txt_ok = (TextView) v.findViewById(R.id.txt_ok);
        et_activation_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Colours the OK text blue once any code is typed and black when the field is
                // empty.
                if (!s.toString().isEmpty())
                    txt_ok.setTextColor(getResources().getColor(R.color.light_blue));
                else
                    txt_ok.setTextColor(getResources().getColor(R.color.black));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final TextView txt_timer = (TextView) v.findViewById(R.id.txt_timer);
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = et_activation_code.getText().toString();
                if (code.isEmpty()) {
                    et_activation_code.setError(getString(R.string.enter_activation_code));
                    et_activation_code.requestFocus();
                    return;
                }
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("email", email)
                        .appendQueryParameter("code", code);
                // Unlike the other keys, this one lowercases and trims email, secretKey and code
                // before hashing them together in that order.
                String key = (MD5Encrypt.convertStringToMD5((email.toLowerCase().trim() +
                        secretKey.toLowerCase().trim() + code.toLowerCase().trim()).trim()));
                builder.appendQueryParameter("key", key);
                new WebHttpConnection("account/verify", builder) {
                    private com.rey.material.app.Dialog waitDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        waitDialog = new com.rey.material.app.Dialog(mAct);
                        View v = getLayoutInflater().inflate(R.layout.dialog_please_wait, null);
                        waitDialog.setContentView(v);
                        waitDialog.setCancelable(false);
                        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    mAct.finish();
                                    System.exit(0);
                                    return true;
                                }
                                return false;
                            }
                        });
                        waitDialog.show();
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        waitDialog.dismiss();
                        if (result == null) {
                            Toast.makeText(mAct, R.string.check_net, Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(result);
                            if (object.getBoolean("response")) {
                                // The credentials come from the "subscriber" object of the reply.
                                // Clicking the login button then runs the normal flow, which saves
                                // them once AttemptLogin succeeds.
                                et_username.setText(object.getJSONObject("subscriber").getString("username"));
                                et_pass.setText(object.getJSONObject("subscriber").getString("password"));
                                if (!mAct.isFinishing())
                                    dialog.dismiss();
                                ((TextView) findViewById(R.id.loginButton)).performClick();
                            }
                            Toast.makeText(mAct, object.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Log.e("error verify", " " + e.getMessage());
                            Toast.makeText(mAct, R.string.error_connecting_to_server, Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        });
        // Stored in a field so that both countdowns' onFinish can reattach it after the wait ends.
        listener_resend = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("email", email);
                // The resend key hashes email + secretKey without trimming or lowercasing.
                String key = MD5Encrypt.convertStringToMD5(email + secretKey);
                builder.appendQueryParameter("key", key);
                new WebHttpConnection("account/resend_activation", builder) {
                    private com.rey.material.app.Dialog waitDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        waitDialog = new com.rey.material.app.Dialog(mAct);
                        View v = getLayoutInflater().inflate(R.layout.dialog_please_wait, null);
                        waitDialog.setContentView(v);
                        waitDialog.setCancelable(false);
                        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    mAct.finish();
                                    System.exit(0);
                                    return true;
                                }
                                return false;
                            }
                        });
                        waitDialog.show();
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        waitDialog.dismiss();
                        Log.e("resend result", "" + result);
                        if (result == null) {
                            Toast.makeText(mAct, R.string.check_net, Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(result);
                            Toast.makeText(mAct, object.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Log.e("error verify", " " + e.getMessage());
                            Toast.makeText(mAct, R.string.error_connecting_to_server, Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();


                // Blocks the link for 5 minutes after a resend. For example, 125000 ms left gives
                // sec=125, then min=2 and sec=5, shown as "2:5", because seconds are not
                // zero-padded.
                txt_timer.setEnabled(false);
                new CountDownTimer(5 * 60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        int sec = (int) (millisUntilFinished / 1000);
                        int min = sec / 60;
                        sec = sec % 60;
                        txt_timer.setText(min + ":" + sec);
                        txt_timer.setTextColor(getResources().getColor(R.color.grey));
                    }

                    @Override
                    public void onFinish() {
                        txt_timer.setEnabled(true);
                        txt_timer.setText(R.string.resend);
                        txt_timer.setTextColor(getResources().getColor(R.color.light_blue));
                        txt_timer.setOnClickListener(listener_resend);
                    }
                }.start();
            }
        };


        // First wait after the dialog opens: 60 s counted down in whole seconds before resending
        // is offered.
        new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int sec = (int) (millisUntilFinished / 1000);
                txt_timer.setText(sec + "");
                txt_timer.setTextColor(getResources().getColor(R.color.grey));
            }

            @Override
            public void onFinish() {
                txt_timer.setEnabled(true);
                txt_timer.setText(R.string.resend);
                txt_timer.setTextColor(getResources().getColor(R.color.light_blue));
                txt_timer.setOnClickListener(listener_resend);
            }
        }.start();

        // The view starts disabled and has no click listener until a countdown's onFinish attaches
        // listener_resend.
        txt_timer.setEnabled(false);
        // The dialog is only filled and shown when it has a window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(v);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    // Continues only once enough of the startup requests have reported back
    final void go() {
        // Acts only once at least max reports have arrived since the last login press. With max=3,
        // later reports (count 4 and 5) pass this check too and call dismiss and the forwarding
        // step again.
        if (count < max)
            return;
        waitDialog.dismiss();
        // When the login was rejected or the account is inactive, only the dialog closes and the
        // form stays.
        if (can_login)
            goToActConnect(false, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Flicker timer stops the loop that restarts it from onFinish.
        buy = null;
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId,
                            ConnectionStatus level) {
        Log.e("state", " " + state + " , level: " + level + " , logmessage: " + logmessage);
        // Ignored in the instance that was opened only to exit.
        if (finish)
            return;
        this.level = level;
        // A connected VPN skips the form entirely and tells Act_Connect the current state.
        if (level == ConnectionStatus.LEVEL_CONNECTED) {
            goToActConnect(true, "connected");
        }
    }

    private void goToActConnect(boolean getData, String state) {
        // First caller wins; later calls from go(), updateState or getServers return here.
        if (gone_to_connect == true)
            return;
        gone_to_connect = true;
        if (waitDialog != null && waitDialog.isShowing())
            waitDialog.dismiss();
        Intent intent = new Intent(mAct, Act_Connect.class);
        if (state != null && !state.isEmpty())
            intent.putExtra("state", state);
        intent.putExtra("getData", getData);
        // Credentials come from preferences, which AttemptLogin fills on success, not from the
        // text fields.
        intent.putExtra("username", prefs.getString("username", ""));
        intent.putExtra("password", prefs.getString("password", ""));
        // Falls back to the application-wide server when getServers has not chosen one on this
        // screen.
        if (server == null)
            server = ICSOpenVPNApplication.getServer();
        if (server != null)
            intent.putExtra("server", server.getId());
        // "is_free_plan" defaults to true, so a missing value counts as non-premium.
        ICSOpenVPNApplication.setPremium(!(prefs.getBoolean("is_free_plan", true)));
        startActivity(intent);
        // Finishing removes the login screen from the back stack once Act_Connect starts.
        finish();
    }

    /**
     * Runs ServerInterface.getCountryCode off the main thread, then stores the application's
     * location code and IP in preferences as the real country values.
     */
    private class GetLocation extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            ServerInterface.getCountryCode(mAct);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mEditor.putString("real_country_code", ICSOpenVPNApplication.location_code);
            mEditor.putString("real_country_ip", ICSOpenVPNApplication.getMyIP());
            mEditor.apply();
            // Always reports to the go() gate, whatever the lookup produced.
            count++;
            go();
        }
    }

    /**
     * Fetches news for the given credentials and posts a notification for each unread item, but
     * only when the "notification" preference is on (default off).
     */
    private class GetNews extends AsyncTask<Void, Void, Void> {
        String username, password;
        private ArrayList<News> news;

        public GetNews(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            PreferenceManager.getDefaultSharedPreferences(mAct);
            // Empty credentials skip the request, leaving news null so only the gate report
            // happens.
            if (!username.isEmpty() && !password.isEmpty())
                news = ServerInterface.getNews(mAct, username, password);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (news != null)
                for (News n : news) {
                    if (!(n.isRead()) && prefs.getBoolean("notification", false)) {
                        try {
                            NotificationCompat.Builder builder = new
                                    NotificationCompat.Builder(mAct);
                            builder
                                    .setContentTitle(n.getTitle())
                                    .setContentText(n.getMsg())
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setAutoCancel(true)
                                    .setTicker(n.getMsg())
                                    .setVibrate(new long[]{300});
                            Intent intent = new Intent(mAct, Act_News.class);
                            intent.putExtra("id", n.getId());
                            // The news id is both the PendingIntent request code and the
                            // notification id. Different items therefore get separate intents, and
                            // a repeated id replaces the earlier notification.
                            PendingIntent resultPendingIntent =
                                    PendingIntent.getActivity(mAct, n.getId(), intent, 0
                                    );
                            builder.setContentIntent(resultPendingIntent);
                            NotificationManager notif = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
                            if (notif != null)
                                notif.notify(n.getId(), builder.build());
                        } catch (Exception e) {
                            Log.e("error notification", " " + e.getMessage());
                        }
                    }
                }
            // Reports to the gate whether or not news arrived.
            count++;
            go();
        }
    }

    /**
     * Sends the login request. On success it saves the credentials and decides can_login from the
     * stored account status. Its onPreExecute also creates the shared wait dialog that go()
     * closes.
     */
    private class AttemptLogin extends AsyncTask<Void, Void, Void> {
        private String result;
        private String username, password;

        AttemptLogin(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            waitDialog = new com.rey.material.app.Dialog(mAct);
            View v = getLayoutInflater().inflate(R.layout.dialog_please_wait, null);
            waitDialog.setContentView(v);
            waitDialog.setCancelable(false);
            // Returning true swallows every key. Back finishes the activity, and the dialog itself
            // is not cancelable.
            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                        finish();
                    return true;
                }
            });
            waitDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The last argument is true only when a NOTCONNECTED state has been reported. While
            // level is still null it is false.
            result = ServerInterface.login(mAct, username, password, level == ConnectionStatus.LEVEL_NOTCONNECTED);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // A failed request still reports to the gate, so go() is not left waiting on this
                // task.
                if (result == null) {
                    Toast.makeText(mAct, R.string.error_connecting_to_server, Toast.LENGTH_LONG).show();
                    count++;
                    go();
                    return;
                }
                JSONObject object = new JSONObject(result);
                if (object.getBoolean("response")) {
                    // commit() writes synchronously, so goToActConnect reads the new credentials
                    // from preferences afterwards.
                    mEditor.putString("username", username);
                    mEditor.putString("password", password);
                    mEditor.commit();
                    // The status is read from preferences, and a missing value counts as
                    // "inactive", which blocks forwarding and shows a notice.
                    if (prefs.getString("status", "inactive").equalsIgnoreCase("inactive")) {
                        Toast.makeText(mAct, R.string.account_inactive, Toast.LENGTH_SHORT).show();
                        can_login = false;
                    } else can_login = true;
                } else {
                    Toast.makeText(mAct, R.string.user_pass_not_valid, Toast.LENGTH_LONG).show();
                }
                count++;
                go();
            } catch (Exception e) {
                Log.e("error", " " + e.getMessage());
                can_login = false;
                count++;
                go();
            }
        }
    }

    @Override
    public void setConnectedVPN(String s) {

    }

    /**
     * Registration happens only in onCreate, so after a pause this activity no longer receives VPN
     * states.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VpnStatus.removeStateListener(mAct);
    }

    /**
     * Finds the server with this id in the application's list, makes it current and stores its id
     * under "server-id". No match changes nothing.
     */
    private void getServer(int serverId) {
        ArrayList<Server> servers = ICSOpenVPNApplication.getServersList();
        for (Server s : servers) {
            if (s.getId() == serverId) {
                ICSOpenVPNApplication.setServer(s);
                mEditor.putInt("server-id", serverId);
                mEditor.apply();
                return;
            }
        }
    }

    /**
     * Loads the server list, then chooses a server. With "auto_select" on (the default) it takes
     * the fastest one chosen by the application. Otherwise it takes the first server, or for
     * non-premium users the first non-premium server.
     */
    private class getServers extends AsyncTask<Void, Void, Void> {
        private String username, password;
        private String result;

        getServers(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The returned string is only used to tell a network failure apart; the chosen servers
            // are read back from ICSOpenVPNApplication.
            result = ServerInterface.getServers(mAct, username, password);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (ICSOpenVPNApplication.getServersList() != null) {
                if (!prefs.getBoolean("auto_select", true)) {
                    // Premium users take the first server in the list. Others skip premium
                    // servers, so with no free server none is chosen here.
                    for (int i = 0; i < ICSOpenVPNApplication.getServersList().size(); i++) {
                        Server s = ICSOpenVPNApplication.getServersList().get(i);
                        if (ICSOpenVPNApplication.isPremium()) {
                            server = s;
                            break;
                        } else {
                            if (!ICSOpenVPNApplication.isPremium() && !s.isPremium()) {
                                server = s;
                                break;
                            }
                        }
                    }
                } else {
                    ICSOpenVPNApplication.selectFastestServer(mAct);
                    server = ICSOpenVPNApplication.getServer();
                }
                // The choice is made current for the whole application and persisted under
                // "server-id".
                if (server != null) {
                    ICSOpenVPNApplication.setServer(server);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("server-id", server.getId());
                    editor.apply();
                }
                // When already connected it forwards immediately and returns without reporting to
                // the gate.
                if (level == ConnectionStatus.LEVEL_CONNECTED) {
                    if (server != null)
                        getServer(server.getId());
                    goToActConnect(false, null);
                    return;
                }
            } else if (result == null)
                Toast.makeText(mAct, R.string.error_connecting_to_server, Toast.LENGTH_LONG).show();
            count++;
            go();
        }
    }

    /**
     * Requests a free gift account keyed by the device's Wi-Fi MAC address. A "1" status fills the
     * login form and stores the gift credentials.
     */
    private class Gift extends AsyncTask<Void, Void, Void> {
        ArrayList<String> result;

        /**
         * Returns "" when the Wi-Fi service is missing, the lookup throws, or the platform reports
         * no address.
         */
        private String getMacAddress() {
            String macAddress;
            try {
                WifiManager wifiMan = (WifiManager) Act_Login.this.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiMan != null) {
                    macAddress = wifiMan.getConnectionInfo().getMacAddress();
                } else
                    return "";
            } catch (Exception e) {
                return "";
            }
            if (macAddress == null)
                return "";
            return macAddress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            waitDialog = new com.rey.material.app.Dialog(mAct);
            View v = getLayoutInflater().inflate(R.layout.dialog_please_wait, null);
            waitDialog.setContentView(v);
            waitDialog.setCancelable(false);
            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                        finish();
                    return true;
                }
            });
            waitDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            result = ServerInterface.getGift(mAct, getMacAddress());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            waitDialog.dismiss();
            if (result == null) {
                Toast.makeText(mAct, R.string.error_connecting_to_server, Toast.LENGTH_LONG).show();
                return;
            }
            // The result list holds a status at index 0. For "1", indexes 1 to 3 hold username,
            // password and time. "0" means no free account, and any other value is treated as the
            // free account being used up.
            if (result.get(0).equals("1")) {
                et_username.setText(result.get(1));
                et_pass.setText(result.get(2));
                mEditor.putString("gift_username", result.get(1));
                mEditor.putString("gift_password", result.get(2));
                mEditor.putString("gift_time", result.get(3));
                mEditor.commit();
            } else if (result.get(0).equals("0")) {
                Toast.makeText(mAct, R.string.no_free_account, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mAct, R.string.free_account_finished, Toast.LENGTH_LONG).show();
            }
        }
    }
}
