/*
 * Shows a login screen that either asks for a user ID and password or, when the session is marked
 * remembered, hides that form and offers a one-tap login as the stored user. Every click goes
 * through onClick, which hides the keyboard, checks the fields and connectivity, and then calls
 * login to POST the credentials with Volley. A successful reply has its XML wrapper cut away and
 * is parsed as a JSON array. Its first object is saved through SessionManager, and FragmentLogin
 * then replaces this screen. onViewCreated creates the session manager, progress HUD and logo
 * animator that later callbacks and lifecycle methods rely on, so it must run before any click or
 * teardown.
 */
package com.talrotor.parentsteachersassociation;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * One onClick serves all clickable views, and each of them registers this fragment as its listener
 * in onViewCreated.
 */
public class HomeFragment extends Fragment implements View.OnClickListener{

    /**
     * These are not read once. login checks them, getParams reads them again for the POST body,
     * and the success callback reads them a third time to store them.
     */
    EditText id,pass;
    TextView login, forget;

    SessionManager sessionManager;

    TextView developed, developed2;
    RelativeLayout relativeLayout;

    KProgressHUD kProgressHUD;

    TextView help;

    /**
     * Visible only in the remembered state, opposite to the form views. onViewCreated and
     * removeUser switch between the two states.
     */
    LinearLayout ll4;
    TextView rememberLogin;
    ImageView titleLogo;
    /**
     * Started in onViewCreated and cancelled in onDestroyView.
     */
    ObjectAnimator animator;
    TextView remove;
    TextView helpRemember;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The cast means the host activity must be a LoginActivity, otherwise a ClassCastException
        // is thrown here.
        sessionManager = SessionManager.NewInstance(getActivity());
        ((LoginActivity)getActivity()).hideFloating();
        // A single HUD is built here and reused by every login attempt. Making it cancellable lets
        // the user close it, but that does not cancel the running request.
        kProgressHUD = KProgressHUD.create(getActivity());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel("Verifying....");
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);

        sessionManager.pref.edit().clear();

        //LL4 layout de clarations
        ll4 = view.findViewById(R.id.ll4);
        titleLogo = view.findViewById(R.id.titleLogo);

        // One full turn takes 500 ms and repeats forever. The interpolator applies per cycle, so
        // each turn starts slowly and speeds up.
        animator = ObjectAnimator.ofFloat(titleLogo, "rotation", 0f, 360f);
        animator.setDuration(500);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.start();




        id = view.findViewById(R.id.userId);
        pass = view.findViewById(R.id.pass);


        login = view.findViewById(R.id.login);
        login.setOnClickListener(this);

        forget = view.findViewById(R.id.forget_password);
        forget.setOnClickListener(this);

        help = view.findViewById(R.id.help);
        help.setOnClickListener(this);

        helpRemember = view.findViewById(R.id.helpremember);
        helpRemember.setOnClickListener(this);

        rememberLogin = view.findViewById(R.id.loginRemember);
        rememberLogin.setOnClickListener(this);

        remove = view.findViewById(R.id.remove);
        remove.setOnClickListener(this);

        developed = view.findViewById(R.id.textView2);
        developed2 = view.findViewById(R.id.textView3);
        relativeLayout = view.findViewById(R.id.rl);


        // The stored ID and password are put into the hidden fields, so the one-tap path can reuse
        // the empty-field check in onClick. If no first name is stored, the label reads just
        // "Login as ".
        if(sessionManager.isRemember()){
            id.setText(sessionManager.pref.getString("userid", ""));
            pass.setText(sessionManager.getPassword());
            id.setVisibility(View.GONE);
            pass.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
            forget.setVisibility(View.GONE);
            developed.setVisibility(View.GONE);
            developed2.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.GONE);
            help.setVisibility(View.GONE);

            ll4.setVisibility(View.VISIBLE);
            rememberLogin.setText("Login as " + sessionManager.pref.getString("fname", ""));

        } else {
            id.setVisibility(View.VISIBLE);
            pass.setVisibility(View.VISIBLE);
            login.setVisibility(View.VISIBLE);
            forget.setVisibility(View.VISIBLE);
            developed.setVisibility(View.VISIBLE);
            developed2.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);
            help.setVisibility(View.VISIBLE);

            ll4.setVisibility(View.GONE);


        }


    }

    /**
     * Shows the same transparent-background dialog that the About menu item opens.
     */
    private void showHelp() {
        Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim1);
        dialog.setContentView(R.layout.dialog_help);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing Back, so the user must choose
     * Cancel or Yes.
     */
    public void removeUser(View view){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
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
                // Clearing the flag makes the next onViewCreated open in form mode, and the lines
                // below switch the current screen to that state right away.
                sessionManager.setRemember(false);
                id.setVisibility(View.VISIBLE);
                pass.setVisibility(View.VISIBLE);
                login.setVisibility(View.VISIBLE);
                forget.setVisibility(View.VISIBLE);
                developed.setVisibility(View.VISIBLE);
                developed2.setVisibility(View.VISIBLE);
                relativeLayout.setVisibility(View.VISIBLE);
                help.setVisibility(View.VISIBLE);

                ll4.setVisibility(View.GONE);

                // Emptying the fields stops a later form login from silently sending the stored
                // credentials that were loaded into them.
                id.setText("");
                pass.setText("");

                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Delegates to onClick with the login view, so the one-tap path gets the same field and
     * connectivity checks as the button.
     */
    public void rememberLogin(View view){
        onClick(login);
    }

    /**
     * Repeats the empty-field check, so a direct call that bypasses onClick still refuses blank
     * input.
     */
    public void login(){
                if (id.getText().toString().equalsIgnoreCase("") || pass.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(getActivity(), "Fill in mandatory fields", Toast.LENGTH_LONG).show();
                } else {
                    // This tag must match the one onDestroy cancels, or a pending login would
                    // survive the fragment.
                    final String tag_string_req = "string_req";
                    String url = getResources().getString(R.string.urlLogin);
                    kProgressHUD.setLabel("Verifying....");
                    kProgressHUD.show();
                    StringRequest strReq = new StringRequest(Request.Method.POST,
                            url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // Dismissed first, so the HUD closes on success and on a reply that
                            // fails to parse alike.
                            kProgressHUD.dismiss();
                            Log.d("TAG", response.toString());
                            try {
                                // The JSON sits inside XML. For a reply like <?xml ...?><string
                                // ...>[{...}]</string>, the text between the first ">" and the
                                // last "<" is <string ...>[{...}], and the next line drops
                                // everything up to its ">", leaving [{...}]. If either marker is
                                // missing, substring throws and the catch runs.
                                int start = response.indexOf(">");
                                int end = response.lastIndexOf("<");
                                String tempString = response.substring(start + 1, end);
                                tempString = tempString.substring(tempString.indexOf(">") + 1, tempString.length());
                                // Non-array text, an empty array or any missing key throws, and
                                // every such case ends in the same "Invalid UserName/Password"
                                // toast.
                                JSONArray jsonArray = new JSONArray(tempString);

                                JSONObject jsonObject = jsonArray.getJSONObject(0);

                                // Both flags are set, so the next time this screen is created it
                                // opens in the remembered state.
                                sessionManager.setLogin(true);
                                sessionManager.setRemember(true);
                                sessionManager.setLoginDetails(id.getText().toString(), pass.getText().toString(), jsonObject.getString("FacultyName"), jsonObject.getString("FacultyInfoCode"), jsonObject.getString("SchoolName"), jsonObject.getString("SchoolCode"), jsonObject.getString("UdiseCode"), jsonObject.getString("LowestClassRange"), jsonObject.getString("HighestClassRange"));
                                // FragmentLogin replaces the contents of R.id.parent. Adding the
                                // transaction to the back stack lets Back return to this screen.
                                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                                fragmentTransaction.replace(R.id.parent, new FragmentLogin(), FragmentLogin.class.getName());
                                fragmentTransaction.addToBackStack(FragmentLogin.class.getName());
                                fragmentTransaction.commit();

                            } catch (Exception e) {
                                Toast.makeText(getActivity(), "Invalid UserName/Password", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures land here. The raw error text is shown and
                            // the HUD is closed.
                            VolleyLog.d("TAG", "Error: " + error.getMessage());
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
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

// Adding request to request queue
                    AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
                }

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // About is consumed by returning true. Every other item is passed to the superclass.
        if (item.getItemId() == R.id.about) {
        /*Custom Dialog*/
            Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim1);
            dialog.setContentView(R.layout.dialog_help);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Runs before the switch, so the keyboard is hidden for every click, even from views the
        // switch ignores.
        hideKeyboard();
        switch (view.getId()){
            case R.id.login:
                if (id.getText().toString().equalsIgnoreCase("") || pass.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(getActivity(), "Fill in mandatory fields", Toast.LENGTH_LONG).show();
                } else {
                    // A request is never sent while offline. The user sees a toast instead.
                    if (sessionManager.isConnectingToInternet()){
                        login();
                    }else {
                        Toast.makeText(getActivity(), "Cannot login in offline mode", Toast.LENGTH_LONG).show();
                    }

                }
                break;
            case R.id.forget_password:
                //Show the forgot password dialog
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentForgetPassword fragmentForgetPassword = new FragmentForgetPassword();
                fragmentForgetPassword.show(fragmentManager,FragmentForgetPassword.class.getName());

                break;
            case R.id.help:
                showHelp();
                break;
            case R.id.helpremember:
                showHelp();
                break;
            case R.id.loginRemember:
                rememberLogin(view);
                break;
            case R.id.remove:
                removeUser(view);
                break;
            default:
                // Clicks from any other view are ignored.
                return;
        }
    }

    @Override
    public void onStop() {
        // Closes the HUD so it does not stay open after the screen stops. A late reply calls
        // dismiss again.
        kProgressHUD.dismiss();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The logo turns without end; left running, it would keep the destroyed view.
        animator.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A login reply that came after this screen is gone would have no activity to use.
        AppController.getInstance().cancelPendingRequests("string_req");
        super.onDestroy();
    }

    /**
     * When nothing has focus, getCurrentFocus returns null. The exception that follows, like any
     * other here, is swallowed, and the keyboard is left as it is.
     */
    void hideKeyboard(){
        try {
            InputMethodManager imn = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imn.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){

        }
    }
}
