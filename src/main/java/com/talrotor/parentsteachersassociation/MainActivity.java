/*
 * Runs the sign-in screen, which shows either an ID and password form or, when the session says to
 * remember the user, a single "Login as" panel with the stored credentials already filled in. Both
 * paths reach login(). It posts the two fields through the shared Volley queue, cuts the XML
 * wrapper off the reply and parses its first JSON object, then saves the faculty and school fields
 * in the session before opening LoginActivity and finishing. onCreate and removeUser switch
 * between the form and the panel with the same list of visibility calls, so the two lists must
 * stay in step. A date picker rewrites DOB as text on each change.
 */
package com.talrotor.parentsteachersassociation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    Button login;
    EditText id, pass;
    TextView forget;
    SessionManager sessionManager;
    LinearLayout ll1, ll2, ll4;
    KProgressHUD kProgressHUD;
    /**
     * Stays empty until the user moves the date picker, then holds text such as 05-mar-2006.
     */
    String DOB = "";
    private DatePicker dateView;
    private int year, month, day;
    private Calendar calendar;
    Toolbar toolbar;
    ImageView help;
    TextView rememberLogin;
    TextView developed, remove, developed2;
    RelativeLayout relativeLayout;
    String hr;
    String desig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        overridePendingTransition(R.anim.enter_from_right,
                R.anim.exit_to_left);
        // One HUD is reused for every attempt. Because it is cancellable, the user can hide the
        // spinner, but the request keeps running and its listeners still fire.
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Verifying....")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        sessionManager = SessionManager.NewInstance(getApplicationContext());
        sessionManager.pref.edit().clear();

        ll1 = findViewById(R.id.ll1);

        ll2 = findViewById(R.id.ll2);
        ll4 = findViewById(R.id.ll4);
        id = findViewById(R.id.userId);
        pass = findViewById(R.id.pass);
        login = findViewById(R.id.login);
        login.setOnClickListener(this);
        forget = findViewById(R.id.forget_password);
        forget.setOnClickListener(this);
        dateView = findViewById(R.id.date);
        calendar = Calendar.getInstance();
        // The picker opens 18 years before today. Calendar months are 0-based, so month is passed
        // to the picker unchanged.
        year = calendar.get(Calendar.YEAR) - 18;
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // The listener fires only on a change, so DOB keeps its empty value if the user never
        // touches the picker.
        dateView.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int t_year, int m, int d) {
                String mm;
                String dd;

                // Turns the picker's 0-based month into a lower-case three-letter name. The picker
                // only gives 0 to 11, so the default branch is not reached from it.
                switch (m) {
                    case 0:
                        mm = "jan";
                        break;
                    case 1:
                        mm = "feb";
                        break;
                    case 2:
                        mm = "mar";
                        break;
                    case 3:
                        mm = "apr";
                        break;
                    case 4:
                        mm = "may";
                        break;
                    case 5:
                        mm = "jun";
                        break;
                    case 6:
                        mm = "jul";
                        break;
                    case 7:
                        mm = "aug";
                        break;
                    case 8:
                        mm = "sep";
                        break;
                    case 9:
                        mm = "oct";
                        break;
                    case 10:
                        mm = "nov";
                        break;
                    case 11:
                        mm = "dec";
                        break;
                    default:
                        mm = "jan";
                        break;
                }

                // Pads the day to two digits, so 5 becomes 05 while 12 stays 12.
                if (d < 10)
                    dd = "0" + Integer.toString(d);
                else
                    dd = Integer.toString(d);
                // For example, 5 March 2006 arrives as d=5, m=2, and builds "05-mar-2006".
                DOB = dd + "-" + mm + "-" + t_year;
            }
        });

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        help = toolbar.findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = new Dialog(MainActivity.this, R.style.DialogSlideAnim1);
                dialog.setContentView(R.layout.dialog_help);
                // The transparent background drops the default window frame, so only the dialog
                // layout's own drawing shows.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });


        rememberLogin = findViewById(R.id.loginRemember);
        remove = findViewById(R.id.remove);
        developed = findViewById(R.id.textView2);
        developed2 = findViewById(R.id.textView3);
        relativeLayout = findViewById(R.id.rl);
        // In remembered mode the form is hidden, but the fields are still filled, because
        // rememberLogin submits them unchanged.
        if (sessionManager.isRemember()) {
            id.setText(sessionManager.pref.getString("userid", ""));
            pass.setText(sessionManager.getPassword());
            ll1.setVisibility(View.GONE);
            ll2.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
            forget.setVisibility(View.GONE);
            developed.setVisibility(View.GONE);
            developed2.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.GONE);
            ll4.setVisibility(View.VISIBLE);
            // If no first name was stored, the label reads just "Login as ".
            rememberLogin.setText("Login as " + sessionManager.pref.getString("fname", ""));
        } else {
            ll1.setVisibility(View.VISIBLE);
            ll2.setVisibility(View.VISIBLE);
            login.setVisibility(View.VISIBLE);
            forget.setVisibility(View.VISIBLE);
            developed.setVisibility(View.VISIBLE);
            developed2.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);
            ll4.setVisibility(View.GONE);
        }

    }

    /**
     * Asks before leaving remembered mode. Only the remember flag is changed here; the other
     * stored login details are left in the session.
     */
    public void removeUser(View v) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Remove Account?");
        // Not cancelable, so the user must press Cancel or Yes.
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
                sessionManager.setRemember(false);
                ll1.setVisibility(View.VISIBLE);
                ll2.setVisibility(View.VISIBLE);
                login.setVisibility(View.VISIBLE);
                forget.setVisibility(View.VISIBLE);
                developed.setVisibility(View.VISIBLE);
                developed2.setVisibility(View.VISIBLE);
                relativeLayout.setVisibility(View.VISIBLE);
                ll4.setVisibility(View.GONE);
                // Blanking the fields stops the remembered credentials from being sent by the form
                // that is now visible.
                id.setText("");
                pass.setText("");
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    public void rememberLogin(View v) {
        // Goes through onClick so the empty-field and connectivity checks apply to remembered
        // logins as well.
        onClick(login);
    }

    public void login() {
        // Repeats onClick's empty check, so a direct call with a blank field also stops with a
        // toast.
        if (!id.getText().toString().equalsIgnoreCase("") && !pass.getText().toString().equalsIgnoreCase("")) {

            String tag_string_req = "string_req";
            String url = getResources().getString(R.string.urlLogin);
            // The label is set again before each show, so every attempt displays the same text.
            kProgressHUD.setLabel("Verifying....");
            kProgressHUD.show();
            StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The HUD is dismissed first, so it closes on both the success path and the
                    // parse-failure path below.
                    kProgressHUD.dismiss();
                    Log.d("TAG", response.toString());
                    try {

                        // The JSON array is wrapped in XML; cut out the text between the tags
                        int p1 = response.indexOf(">");
                        int p2 = response.lastIndexOf("<");
                        // For a reply like <?xml ...?><string ...>[{...}]</string>, p1 is the end
                        // of the declaration and p2 is the start of the closing tag, which leaves
                        // <string ...>[{...}].
                        String r = response.substring(p1 + 1, p2);
                        // A second cut drops the opening <string ...> tag. If no '>' is left,
                        // indexOf gives -1, the start becomes 0 and r stays whole.
                        r = r.substring(r.indexOf(">") + 1, r.length());
                        JSONArray jsonArray = new JSONArray(r);
                        // Only the first object is used. An empty array throws here and ends in
                        // the invalid-credentials toast.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        // The session is written before LoginActivity starts, so the next screen
                        // can read these details. Setting remember makes this screen open in
                        // remembered mode next time.
                        sessionManager.setLogin(true);
                        sessionManager.setRemember(true);
                        sessionManager.setLoginDetails(id.getText().toString(), pass.getText().toString(), jsonObject.getString("FacultyName"),
                                jsonObject.getString("FacultyInfoCode"), jsonObject.getString("SchoolName"),
                                jsonObject.getString("SchoolCode"),jsonObject.getString("UdiseCode"),
                                jsonObject.getString("LowestClassRange"),jsonObject.getString("HighestClassRange"));
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        overridePendingTransition(android.R.anim.slide_in_left,
                                android.R.anim.slide_out_right);
                        // Finishing removes this screen, so Back from LoginActivity does not
                        // return to it.
                        finish();


                    } catch (Exception e) {
                        // Any failure in parsing or in reading the keys, including a malformed
                        // reply, is reported to the user as a wrong user name or password.
                        Toast.makeText(getApplicationContext(), "Invalid UserName/Password", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("TAG", "Error: " + error.getMessage());
                    // Network and HTTP errors show Volley's raw error text instead of the
                    // credentials message.
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                    kProgressHUD.dismiss();
                }
            }) {

                // Adding the Parameter to send
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this when it builds the POST body, so it reads the field text
                    // as it is at send time and sends it form-encoded.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("UserID", id.getText().toString());
                    params.put("Password", pass.getText().toString());
                    return params;
                }
            };
            // Allows a 30 second timeout and one retry. A backoff multiplier of 1.0 doubles the
            // timeout to 60 seconds for the retry.
            strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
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
        // The about item opens the same help dialog as the toolbar icon.
        if (item.getItemId() == R.id.about) {
            Dialog dialog = new Dialog(this, R.style.DialogSlideAnim1);
            dialog.setContentView(R.layout.dialog_help);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
            return true;
        }


        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.login:
                if (id.getText().toString().equalsIgnoreCase("") || pass.getText().toString().equalsIgnoreCase(""))
                    Toast.makeText(getApplicationContext(), "Fill in mandatory fields", Toast.LENGTH_LONG).show();
                else {
                    // The connectivity check runs before any request is queued, so offline
                    // attempts never show the HUD.
                    if (sessionManager.isConnectingToInternet()) {
                        login();
                    } else
                        Toast.makeText(getApplicationContext(), "Cannot login in offline mode", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.forget_password:
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentForgetPassword fragmentForgetPassword = new FragmentForgetPassword();
                // The class name is the fragment tag for the forgot-password dialog.
                fragmentForgetPassword.show(fragmentManager, FragmentForgetPassword.class.getName());
                break;
        }
    }
}
