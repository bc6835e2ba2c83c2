/*
 * Shows a dialog for changing a student's mobile number, taking the student's id, name and current
 * number from the "id", "name" and "mobile" arguments. onClick validates the typed number and
 * checks connectivity before updateMobile posts StudentID and MobileNo to the urlUpdateStudent
 * address through the app-wide Volley queue. The reply is cut down to a JSON array, and its status
 * decides whether the matching row in AbsentFragment's or ContactsFragment's static list gets the
 * new number. While the request runs, the static LoginActivity.kProgressHUD is shown; it is hidden
 * on response, error, pause and stop, and onStop also cancels requests with this class's tag.
 */
package com.talrotor.parentsteachersassociation;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class UpdateMobileFragment extends DialogFragment implements View.OnClickListener {

    EditText mobile;
    Button submit;
    TextView name, oldNumber;
    /**
     * Assigned in onClick before validation; updateMobile is reached only after it passes, and
     * getParams and the success branch read it later.
     */
    String newNumber = "";

    @Override
    public void onClick(View v) {
        if (mobile.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getActivity(), "Fill in mobile number", Toast.LENGTH_SHORT).show();
        } else {
            newNumber = mobile.getText().toString();
            // Accepts exactly ten characters, all digits, not starting with 0: 9876543210 passes,
            // 0987654321 fails on the leading zero and 987654321 on length.
            if (newNumber.length() == 10 && TextUtils.isDigitsOnly(newNumber) && !newNumber.substring(0, 1).equalsIgnoreCase("0")) {
                // An unchanged number gets a message and sends no request.
                if (newNumber.equalsIgnoreCase(getArguments().getString("mobile"))) {
                    Toast.makeText(getActivity(), "Mobile number same as previous", Toast.LENGTH_SHORT).show();
                } else {
                    if (Constants.isConnectingToInternet(getActivity())) {
                        updateMobile();
                    } else {
                        Toast.makeText(getActivity(), "Internet Disconnected", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(getActivity(), "Invalid Mobile Number Format", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        // The progress indicator is a static on LoginActivity, not owned by this dialog, so it is
        // hidden here to keep it from staying up once the dialog is paused.
        LoginActivity.kProgressHUD.dismiss();
        super.onPause();
    }

    void updateMobile() {
        // Must match the tag onStop cancels, or a stopped dialog would still receive this
        // request's callbacks.
        String tag_string_req = "string_req";
        String url = getResources().getString(R.string.urlUpdateStudent);
        LoginActivity.kProgressHUD.setLabel("Updating Contact...");
        LoginActivity.kProgressHUD.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("TAG", response.toString());
                try {
                    LoginActivity.kProgressHUD.dismiss();
                    // Strip the XML wrapper around the JSON payload
                    int i = response.indexOf(">");
                    // The outer cut keeps the text between the first '>' and the last '<'; a reply
                    // with neither throws here and lands in the catch below.
                    int j = response.lastIndexOf("<");
                    String s = response.substring(i + 1, j);
                    // The second cut drops the remaining opening tag: for <?xml
                    // ...?><string>[{...}]</string> the first pass leaves <string>[{...}] and this
                    // one leaves [{...}].
                    i = s.indexOf(">");
                    s = s.substring(i + 1, s.length());
                    JSONArray array = new JSONArray(s);
                    // Only this exact status text, ignoring case, counts as success; any other
                    // value shows "Error" and closes the dialog.
                    String status = array.getJSONObject(0).getString("Column1");
                    if (status.equalsIgnoreCase("Update Successfully !!!")) {
                        Toast.makeText(getActivity(), "Mobile Number Updated", Toast.LENGTH_LONG).show();
                        // Updates the shared list in place so the screen it was opened from, the
                        // contacts or the absent students, shows the new number without reloading.
                        // That screen's pos must still point at the student being edited.
                        boolean absent = getFragmentManager().findFragmentById(R.id.parent) instanceof AbsentFragment;
                        (absent ? AbsentFragment.arrayList.get(AbsentFragment.pos) : ContactsFragment.arrayList.get(ContactsFragment.pos)).setSmobileno(newNumber);
                        (absent ? AbsentFragment.studentListAdapter : ContactsFragment.studentListAdapter).notifyDataSetChanged();
                        getDialog().dismiss();
                    } else {
                        Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                        getDialog().dismiss();
                    }
                } catch (Exception e) {
                    // Parsing or list-update failures close the dialog and show the exception text
                    // instead of crashing.
                    Log.v("hahaha", "h");
                    getDialog().dismiss();
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs only once the request has failed after its retry.
                LoginActivity.kProgressHUD.dismiss();
                VolleyLog.d("TAG", "Error: " + error.getMessage());
                Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
                getDialog().dismiss();
            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls this when building the POST body, so the values are read at send
                // time, not when the request was created.
                params.put("StudentID", getArguments().getString("id"));
                params.put("MobileNo", newNumber);
                return params;
            }

        };
        // Waits 30 seconds and retries once. The 1.0 multiplier doubles the retry's wait to 60 seconds.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The header shows the student's name and current number from the same arguments onClick
        // compares against.
        View v = inflater.inflate(R.layout.fragment_update_mobile, container, false);
        mobile = v.findViewById(R.id.mobile);
        oldNumber = v.findViewById(R.id.old_mobile);
        oldNumber.setText(getArguments().getString("mobile"));
        name = v.findViewById(R.id.name);
        name.setText(getArguments().getString("name"));
        submit = v.findViewById(R.id.submit);
        submit.setOnClickListener(this);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // This empty layout is only a placeholder; DialogFragment later sets the view returned by
        // onCreateView as the dialog's content.
        RelativeLayout root = new RelativeLayout(this.getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        Dialog dialog = new Dialog(this.getActivity());
        dialog.setTitle(Html.fromHtml("<font color='#ffffff'>Update Contact</font>"));

        dialog.setContentView(root);
        // Applied after setContentView so the dialog spans the screen width and sizes its height
        // to the form.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationForget;
        dialog.getWindow().setBackgroundDrawableResource(R.color.homebg);
        return dialog;

    }

    @Override
    public void onStop() {
        // Cancelling by tag stops any pending request with it from delivering a response after the
        // dialog has stopped.
        AppController.getInstance().cancelPendingRequests("string_req");
        LoginActivity.kProgressHUD.dismiss();
        super.onStop();
    }
}
