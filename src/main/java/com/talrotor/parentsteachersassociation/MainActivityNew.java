/*
 * Runs the login screen. It shows either the ID and password form or, when credentials were
 * remembered, a single "Login as" row, and it posts the credentials to the login URL with Volley.
 * A good reply is cut out of its surrounding markup and parsed as a JSON array. Its first object
 * is stored through SessionManager, and then LoginActivity replaces this screen; a session already
 * marked as logged in goes straight there. At start it also asks a version URL for the latest app
 * version and posts a store-page notification when the installed versionCode is lower.
 */
package com.talrotor.parentsteachersassociation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivityNew extends AppCompatActivity implements View.OnClickListener {
    /**
     * Row holding the remembered-login text; it is visible exactly when the form views are hidden,
     * and the two are always toggled together.
     */
    LinearLayout ll4;
    TextView login, forget, developed, developed2, remove, rememberLogin, help, helpRemember;
    RelativeLayout rl;
    EditText id, pass;
    /**
     * Spinner shared by login(); it is dismissed in the response listener, the error listener and
     * onStop, whichever comes first.
     */
    KProgressHUD kProgressHUD;
    /**
     * Assigned twice in onCreate; the second instance, built on the application context, is the
     * one every later method uses.
     */
    SessionManager sessionManager;
    ImageView titleLogo;
    /**
     * Started in onCreate and cancelled in onDestroy, so it lives exactly as long as the activity.
     */
    ObjectAnimator imageViewObjectAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        sessionManager = SessionManager.NewInstance(this);
        // A session already marked logged in skips this screen entirely by opening LoginActivity
        // and finishing this one.
        if (sessionManager.isLogin()) {
            startActivity(new Intent(MainActivityNew.this, LoginActivity.class));
            finish();
        }
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel("Verifying....");
        // Cancellable, so the user can hide the spinner with back while the request is still
        // queued; the listeners still run when it completes.
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        sessionManager = SessionManager.NewInstance(getApplicationContext());
        // The version check only runs when online; its reply arrives later, and every failure is
        // ignored.
        if (sessionManager.isConnectingToInternet()) {
            checkUpdation();
        }
        sessionManager.pref.edit().clear();
        ll4 = findViewById(R.id.ll4);
        titleLogo = findViewById(R.id.titleLogo);
        // One full turn every 500 ms, repeated forever; the accelerate interpolator makes each
        // turn start slow and end fast before restarting at 0.
        imageViewObjectAnimator = ObjectAnimator.ofFloat(titleLogo, "rotation",
                0f, 360f);
        imageViewObjectAnimator.setDuration(500);
        imageViewObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        imageViewObjectAnimator.setInterpolator(new AccelerateInterpolator());
        imageViewObjectAnimator.start();
        id = findViewById(R.id.userId);
        pass = findViewById(R.id.pass);
        login = findViewById(R.id.login);
        login.setOnClickListener(this);
        forget = findViewById(R.id.forget_password);
        forget.setOnClickListener(this);
        help = findViewById(R.id.help);
        help.setOnClickListener(this);
        helpRemember = findViewById(R.id.helpremember);
        helpRemember.setOnClickListener(this);

        rememberLogin = findViewById(R.id.loginRemember);
        remove = findViewById(R.id.remove);
        developed = findViewById(R.id.textView2);
        developed2 = findViewById(R.id.textView3);
        rl = findViewById(R.id.rl);
        // Remembered mode keeps the saved ID and password in the hidden fields, so rememberLogin
        // can reuse the normal login path unchanged.
        if (sessionManager.isRemember()) {
            id.setText(sessionManager.pref.getString("userid", ""));
            pass.setText(sessionManager.getPassword());
            id.setVisibility(View.GONE);
            pass.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
            forget.setVisibility(View.GONE);
            developed.setVisibility(View.GONE);
            developed2.setVisibility(View.GONE);
            rl.setVisibility(View.GONE);
            help.setVisibility(View.GONE);
            ll4.setVisibility(View.VISIBLE);
            // An empty saved first name yields just "Login as ".
            rememberLogin.setText("Login as " + sessionManager.pref.getString("fname", ""));
        } else {
            id.setVisibility(View.VISIBLE);
            pass.setVisibility(View.VISIBLE);
            login.setVisibility(View.VISIBLE);
            forget.setVisibility(View.VISIBLE);
            developed.setVisibility(View.VISIBLE);
            developed2.setVisibility(View.VISIBLE);
            rl.setVisibility(View.VISIBLE);
            help.setVisibility(View.VISIBLE);
            ll4.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the same transparent-background help dialog as the "about" menu item.
     */
    private void showHelp() {
        final Dialog d = new Dialog(this, R.style.DialogSlideAnim1);
        d.setContentView(R.layout.dialog_help);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.show();
    }

    /**
     * The dialog cannot be cancelled from outside, so the user must pick Cancel or Yes.
     */
    public void removeUser(View v) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Remove Account?");
        dialog.setCancelable(false);
        dialog.setMessage("You will need to enter login details the next time you log in.");
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the remember flag is cleared; emptying the fields below means the next
                // login must use typed values rather than the saved ones.
                sessionManager.setRemember(false);
                id.setVisibility(View.VISIBLE);
                pass.setVisibility(View.VISIBLE);
                login.setVisibility(View.VISIBLE);
                forget.setVisibility(View.VISIBLE);
                developed.setVisibility(View.VISIBLE);
                developed2.setVisibility(View.VISIBLE);
                rl.setVisibility(View.VISIBLE);
                help.setVisibility(View.VISIBLE);
                ll4.setVisibility(View.GONE);
                id.setText("");
                pass.setText("");
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Routes through onClick with the login view, so the keyboard hiding, empty-field check and
     * connectivity check all apply to the saved credentials.
     */
    public void rememberLogin(View v) {
        onClick(login);
    }

    public void login() {
        // Only exactly empty strings fail here; a field of spaces counts as filled. onClick
        // performs the same check, so this branch matters only when login() is called directly.
        if (!id.getText().toString().equalsIgnoreCase("") && !pass.getText().toString().equalsIgnoreCase("")) {
            String tag_string_req = "string_req";
            String url = getResources().getString(R.string.urlLogin);
            kProgressHUD.setLabel("Verifying....");
            kProgressHUD.show();
            // The credentials are sent as form parameters built in getParams, which reads the
            // fields when Volley builds the body rather than when the request is created.
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    kProgressHUD.dismiss();
                    Log.d("TAG", response.toString());
                    try {
                        // The reply is unwrapped by position: for a body like
                        // <?xml?><s>[{"x":1}]</s>, p1 is the ">" closing <?xml?>, p2 is the start
                        // of </s>, r becomes <s>[{"x":1}], and the next step drops through the ">"
                        // of <s>, leaving [{"x":1}].
                        int p1 = response.indexOf(">");
                        int p2 = response.lastIndexOf("<");
                        String r = response.substring(p1 + 1, p2);
                        r = r.substring(r.indexOf(">") + 1, r.length());
                        // Only the first array element is read; an empty array throws and is
                        // reported as bad credentials.
                        JSONObject jsonObject = new JSONArray(r).getJSONObject(0);
                        sessionManager.setLogin(true);
                        sessionManager.setRemember(true);
                        // The typed ID and password are stored with seven fields from the reply;
                        // any missing key throws a JSONException.
                        sessionManager.setLoginDetails(id.getText().toString(), pass.getText().toString(), jsonObject.getString("FacultyName"), jsonObject.getString("FacultyInfoCode"), jsonObject.getString("SchoolName"), jsonObject.getString("SchoolCode"), jsonObject.getString("UdiseCode"), jsonObject.getString("LowestClassRange"), jsonObject.getString("HighestClassRange"));
                        startActivity(new Intent(MainActivityNew.this, LoginActivity.class));
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Invalid UserName/Password", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("TAG", "Error: " + error.getMessage());
                    // Network and server errors show the raw VolleyError text rather than the
                    // credentials message.
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                    kProgressHUD.dismiss();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to login url
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("UserID", id.getText().toString());
                    params.put("Password", pass.getText().toString());
                    return params;
                }

            };
            AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
        } else {
            Toast.makeText(getApplicationContext(), "Fill in mandatory fields", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item falls through to the default handling.
        if (item.getItemId() == R.id.about) {
            final Dialog d = new Dialog(this, R.style.DialogSlideAnim1);
            d.setContentView(R.layout.dialog_help);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Runs before the switch, so every click handled here closes the soft keyboard.
        hideKeyboard();
        switch (v.getId()) {
            case R.id.login:
                if (!id.getText().toString().equalsIgnoreCase("") && !pass.getText().toString().equalsIgnoreCase("")) {
                    // Checked here and not in login(), so a direct call to login() skips the
                    // offline message.
                    if (sessionManager.isConnectingToInternet())
                        login();
                    else
                        Toast.makeText(getApplicationContext(), "Cannot login in offline mode", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(getApplicationContext(), "Fill in mandatory fields", Toast.LENGTH_LONG).show();
                break;
            case R.id.forget_password:
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentForgetPassword myFrag = new FragmentForgetPassword();
                // The fragment is shown with its class name as the tag.
                myFrag.show(fragmentManager, FragmentForgetPassword.class.getName());
                break;
            case R.id.helpremember:
                showHelp();
                break;
            case R.id.help:
                showHelp();
                break;
        }
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps the spinner from staying over a screen that is no longer visible.
        kProgressHUD.dismiss();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The logo turns without end; left running, it would keep this activity's views.
        imageViewObjectAnimator.cancel();
        super.onDestroy();
    }

    /**
     * Posts the app name to the version URL. The reply is unwrapped with the same markup cut used
     * in login(), and "AppVersion" in its first element is compared with the installed
     * versionCode.
     */
    void checkUpdation() {
        String tag_string_req = "string_req";
        String url = getResources().getString(R.string.urlCheckVersion);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    int p1 = response.indexOf(">");
                    int p2 = response.lastIndexOf("<");
                    String r = response.substring(p1 + 1, p2);
                    r = r.substring(r.indexOf(">") + 1, r.length());
                    JSONArray jsonArray = new JSONArray(r);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // "AppVersion" must be a plain integer string: with versionCode 5, "7"
                    // triggers the prompt, "5" does nothing, and a non-numeric value throws and is
                    // silently ignored.
                    int latestVersion = Integer.parseInt(jsonObject.getString("AppVersion"));
                    PackageManager manager = getApplicationContext().getPackageManager();
                    PackageInfo info = manager.getPackageInfo(
                            getApplicationContext().getPackageName(), 0);
                    int currentVersion = info.versionCode;
                    if (currentVersion < latestVersion) {
                        Toast.makeText(getApplicationContext(), "You need to update app from google playstore to use latest features", Toast.LENGTH_LONG).show();
                        String appPackageName = getApplicationContext().getPackageName(); // getPackageName() from Context or Activity object
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        // The cast keeps only the low 32 bits of the millisecond clock, so the
                        // value may be negative.
                        int requestID = (int) System.currentTimeMillis();
                        int flags = PendingIntent.FLAG_CANCEL_CURRENT; // cancel old intent and create new one
                        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), requestID, intent, flags);
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(getApplicationContext())
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle("epunjabsms2parents")
                                        .setContentIntent(pIntent).setAutoCancel(true)
                                        .setContentText("Update App");
                        NotificationManager mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The fixed notification id 1 makes a repeated check replace the earlier
                        // update notice instead of adding a second one.
                        mNotificationManager.notify(1, mBuilder.build());
                    }
                } catch (Exception e) {

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Only this fixed app name is sent; the reply decides which version is reported as
                // latest.
                params.put("AppName", "epunjabsmstoparents");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest, tag_string_req);
    }

    /**
     * With no focused view, getCurrentFocus returns null and the resulting exception is caught, so
     * the call does nothing.
     */
    void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(MainActivityNew.this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }
    }
}
