/*
 * Screen for posting a question. On creation it fills the class and section spinners from two
 * service calls, keeping each list's codes as the spinner's tag. A click checks the message and
 * both selections, then posts school, faculty, class and section codes with the message and shows
 * LoginActivity's HUD until the reply. Replies are XML-wrapped JSON arrays, unwrapped the same way
 * as in FragmentForgetPassword. All requests share the "string_req" tag, which onStop cancels.
 */
package com.talrotor.parentsteachersassociation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a question to the chosen class and section of the teacher's school.
 */
public class PostQuesFragment extends Fragment implements View.OnClickListener {
    Spinner Class, section;
    EditText message;
    Button send;
    SessionManager sessionManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_post_question, container, false);
        // Also refreshes SessionManager's static preferences, which this fragment reads directly
        // as sessionManager.pref.
        sessionManager = SessionManager.NewInstance(getActivity());
        Class = v.findViewById(R.id.spin_class);
        section = v.findViewById(R.id.spin_section);
        message = v.findViewById(R.id.message);
        send = v.findViewById(R.id.send);
        send.setOnClickListener(this);
        if (sessionManager.isConnectingToInternet()) {
            Map<String, String> params = new HashMap<String, String>();
            // Sends the class range stored at login, falling back to 1 and 12 when none is stored.
            params.put("LowestClass", sessionManager.pref.getString("lowestclass", "1"));
            params.put("HighestClass", sessionManager.pref.getString("highestclass", "12"));
            fillSpinner(Request.Method.POST, R.string.urlgetClasses, Class, "Class_Name", "Class_Code", params);
            // A GET request, so Volley sends no body and the empty map is never used.
            fillSpinner(Request.Method.GET, R.string.urlgetSections, section, "Secion_Name", "Secion_Code", new HashMap<String, String>());
        } else {
            Toast.makeText(getActivity(), "Internet not connected", Toast.LENGTH_LONG).show();
        }
        return v;
    }

    /**
     * Fills the spinner with the names in the reply and keeps their codes, in the same order, as
     * its tag.
     */
    void fillSpinner(int method, int url, final Spinner spinner, final String nameKey, final String codeKey,
                     final Map<String, String> params) {
        StringRequest strReq = new StringRequest(method, getResources().getString(url), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The JSON payload is wrapped in an XML element; strip the outer tags
                    int p1 = response.indexOf(">");
                    int p2 = response.lastIndexOf("<");
                    // Same unwrapping as the forgot password reply: the text between the outer
                    // tags, minus any remaining opening tag.
                    String r = response.substring(p1 + 1, p2);
                    r = r.substring(r.indexOf(">") + 1, r.length());
                    JSONArray jsonArray = new JSONArray(r);
                    // Names and codes share one index, so the selected position of the spinner
                    // picks the matching code from the tag.
                    String[] names = new String[jsonArray.length()];
                    String[] codes = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        names[i] = jsonObject.getString(nameKey);
                        codes[i] = jsonObject.getString(codeKey);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, names);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    // postQuestion reads this array back by selected position. For names {"A","B"}
                    // and codes {"10","20"}, choosing "B" sends "20".
                    spinner.setTag(codes);
                } catch (Exception e) {
                    // A reply that does not parse leaves the spinner empty, and onClick then asks
                    // the user to select a class and section.
                    Log.v("TAG", e.toString());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The fragment may already be detached when the error arrives, and getActivity
                // would then be null.
                if (isAdded()) {
                    Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so a message of only spaces counts as empty.
        if (message.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(getActivity(), "Fill in the question", Toast.LENGTH_SHORT).show();
        } else if (Class.getSelectedItem() == null || section.getSelectedItem() == null) {
            Toast.makeText(getActivity(), "Select class and section", Toast.LENGTH_SHORT).show();
        } else if (sessionManager.isConnectingToInternet()) {
            postQuestion();
        } else {
            Toast.makeText(getActivity(), "Internet not connected", Toast.LENGTH_LONG).show();
        }
    }

    void postQuestion() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("SchoolCode", sessionManager.pref.getString("schoolcode", ""));
        params.put("FacultyInfoCode", sessionManager.pref.getString("fcode", ""));
        params.put("ClassCode", ((String[]) Class.getTag())[Class.getSelectedItemPosition()]);
        params.put("SectionCode", ((String[]) section.getTag())[section.getSelectedItemPosition()]);
        params.put("Message", message.getText().toString());
        // The HUD is LoginActivity's static field, so this screen needs LoginActivity to have been
        // created first.
        LoginActivity.kProgressHUD.setLabel("Posting...");
        LoginActivity.kProgressHUD.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.urlPostQuestion), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so the HUD goes away whether the reply parses or not.
                LoginActivity.kProgressHUD.dismiss();
                try {
                    int p1 = response.indexOf(">");
                    int p2 = response.lastIndexOf("<");
                    String r = response.substring(p1 + 1, p2);
                    r = r.substring(r.indexOf(">") + 1, r.length());
                    // Column1 of the first object holds the service's status text. A reply without
                    // it shows "Error".
                    String status = new JSONArray(r).getJSONObject(0).getString("Column1");
                    Toast.makeText(getActivity(), status, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed even when the fragment is detached, so the HUD is never left spinning.
                LoginActivity.kProgressHUD.dismiss();
                if (isAdded()) {
                    Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    @Override
    public void onStop() {
        // Cancelled requests deliver to neither listener, so the HUD a cancelled post would have
        // closed is dismissed on the next line.
        AppController.getInstance().cancelPendingRequests("string_req");
        LoginActivity.kProgressHUD.dismiss();
        super.onStop();
    }
}
