/*
 * Dialog that takes a user id, checks it is non-empty and that a network is up, then posts it as
 * "UserID" to the URL in R.string.urlForgetPassword. The reply is unwrapped from its XML element
 * and parsed as a JSON array. Column1 of the first object is shown as a toast and the dialog
 * closes. Any parse failure shows "Invalid User ID" and leaves the dialog open so the id can be
 * changed.
 */
package com.talrotor.parentsteachersassociation;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Asks for a user id and sends it to the forgot password service, then shows the service's answer.
 */
public class FragmentForgetPassword extends DialogFragment implements View.OnClickListener {

    EditText userId;
    Button submit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forget_password, container, false);
        userId = v.findViewById(R.id.userId);
        submit = v.findViewById(R.id.submit);
        submit.setOnClickListener(this);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(Html.fromHtml("<font color='#ffffff'>Forgot Password</font>"));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationForget;
        dialog.getWindow().setBackgroundDrawableResource(R.color.homebg);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Checks for emptiness only: an id made of spaces is not empty, so it goes on to the
        // network check and is sent.
        if (userId.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getActivity(), "Fill in user id", Toast.LENGTH_SHORT).show();
        } else if (Constants.isConnectingToInternet(getActivity())) {
            forgetPassword();
        } else {
            Toast.makeText(getActivity(), "Internet Disconnected", Toast.LENGTH_SHORT).show();
        }
    }

    void forgetPassword() {
        String url = getResources().getString(R.string.urlForgetPassword);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The JSON payload is wrapped in an XML element; strip the outer tags
                    int p1 = response.indexOf(">");
                    // For "<?xml ...?><string ...>[...]</string>", p1 ends the declaration and p2
                    // starts the closing tag. The next line then cuts off the remaining opening
                    // tag. With no declaration, the inner text has no '>', indexOf gives -1, and
                    // the second cut keeps the whole string.
                    int p2 = response.lastIndexOf("<");
                    String r = response.substring(p1 + 1, p2);
                    r = r.substring(r.indexOf(">") + 1, r.length());
                    // A missing Column1, an empty array or a reply with no '<' throws here and
                    // ends in the catch below.
                    String status = new JSONArray(r).getJSONObject(0).getString("Column1");
                    Toast.makeText(getActivity(), status, Toast.LENGTH_LONG).show();
                    // Closes only on success, so after a failure the entered id stays in place for
                    // another try.
                    dismiss();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Invalid User ID", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors show Volley's error text and keep the dialog open.
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls this when it builds the POST body, so it sends the field's text as
                // it is at that moment.
                params.put("UserID", userId.getText().toString());
                return params;
            }
        };
        // PostQuesFragment uses the same tag, so its onStop also cancels a forgot password request
        // that is still pending.
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }
}
