/*
 * Fills three spinners (class, section and, for some classes, stream) from server lookups, then
 * lists the students matching the chosen codes and opens a dialog to change a tapped student's
 * mobile number. onViewCreated sends the three lookups; the class and section replies fill their
 * spinners and set the first code. onResume posts a task that, after three seconds, sets start to
 * 1 and loads students; from then on each spinner selection reloads the list with the current
 * codes. Every request uses the tag "string_req" so onStop can cancel them, and the shared counter
 * limits retries after errors.
 */
package com.talrotor.parentsteachersassociation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsFragment extends ListFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Spinner selections come back through onItemSelected, since this fragment is the listener of
     * all three.
     */
    Spinner Class, section, stream;
    /**
     * Replaced on each successful student reply; being static, it is shared by every instance of
     * this fragment.
     */
    public static StudentListAdapter studentListAdapter;
    ListView lv, contacts;
    /**
     * Copied from the tapped row in onListItemClick just before the update dialog opens.
     */
    String studentId = "", mobileNumberOld = "";
    /**
     * Sent with every student request; classCode and sectionCode stay null until their lookup
     * replies arrive, and streamCode is "0" while no stream applies.
     */
    String classCode, streamCode, sectionCode;
    TextView empty;
    /**
     * Stays 0 until the delayed task in onResume runs, so selections made before then only update
     * the codes and load nothing.
     */
    int start = 0;
    /**
     * Retry budget shared by all four request methods; each call adds one, and an error handler
     * retries only while it is below 6.
     */
    int counter;
    LinearLayout streaml;
    /**
     * Names shown in the spinners; the code arrays below hold the code for the same index, so
     * Classa[i] and Classcodea[i] describe one class.
     */
    String[] Classa, streama, sectiona;
    String[] Classcodea, streamcodea, sectioncodea;
    static ArrayList<StudentInfo> arrayList;
    SessionManager sessionManager;
    /**
     * Row position last tapped in the list, stored when the update dialog is opened.
     */
    static int pos;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach so the connectivity check and preferences used in onViewCreated and
        // the request parameters are ready.
        sessionManager = SessionManager.NewInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onViewCreated, so this clears the three increments from the initial
        // lookups. The lookups and the student loads then share six retries: each call adds one,
        // and retrying stops once counter reaches 6.
        counter = 0;
        Activity activity = getActivity();
        // The fragment may already be detached when it resumes; no task is posted then.
        if (activity == null || !isAdded()) return;
        // Created on the main thread, so the posted task runs there and may touch views.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                Activity activity = getActivity();
                // Checked again because the fragment can be detached during the three-second wait.
                if (activity == null || !isAdded()) return;
                if (sessionManager.isConnectingToInternet()) {
                    // Set before the first load so that every later spinner selection also reloads
                    // students.
                    start = 1;
                    getStudents();
                } else {
                    Toast.makeText(getActivity(), "Internet not connected", Toast.LENGTH_LONG).show();
                }
            }
        };
        // If the lookups have not replied within three seconds, the first student request goes out
        // with whatever codes are set by then. Each resume posts one more task.
        handler.postDelayed(r, 3000);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No stream applies until a class marked with "+" is chosen.
        streamCode = "0";
        Class = view.findViewById(R.id.spin_class);
        section = view.findViewById(R.id.spin_section);
        stream = view.findViewById(R.id.spin_stream);

        streaml = view.findViewById(R.id.lstream);
        streaml.setVisibility(View.GONE);
        // Setting the spinners' adapters later in the lookup replies also reaches onItemSelected
        // through these listeners.
        Class.setOnItemSelectedListener(this);
        section.setOnItemSelectedListener(this);
        stream.setOnItemSelectedListener(this);

        empty = view.findViewById(R.id.empty);
        lv = view.findViewById(android.R.id.list);

        // The three lookups run in parallel and their replies may arrive in any order.
        if (sessionManager.isConnectingToInternet()) {
            getClasses();
            getSections();
            getStreams();
        } else {
            Toast.makeText(getActivity(), "Internet not connected", Toast.LENGTH_LONG).show();
        }
    }

    void getClasses() {
        // With the counter at 0 on first creation, the three lookups take it to 3 before onResume
        // sets it back to 0.
        counter++;
        String tag_string_req = "string_req";

        String url = getResources().getString(R.string.urlgetClasses);

        LoginActivity.kProgressHUD.setLabel("Loading...");
        LoginActivity.kProgressHUD.setCancellable(true);
        // Of the three lookups, only this one shows the progress HUD; sections and streams only
        // set its label.
        LoginActivity.kProgressHUD.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Log.d("TAG", response.toString());
                    LoginActivity.kProgressHUD.dismiss();

                    // The JSON payload is wrapped in an XML element; strip the tags around it
                    int x = response.indexOf(">");
                    int xe = response.lastIndexOf("<");

                    String json = response.substring(x + 1, xe);
                    // Example: for a reply of <?xml?><string>[{...}]</string>, the first cut keeps
                    // <string>[{...}] between the first ">" and the last "<", and this second cut
                    // drops everything up to its next ">", leaving [{...}].
                    json = json.substring(json.indexOf(">") + 1, json.length());

                    // Malformed JSON, a missing key or an empty array (Classcodea[0] then throws)
                    // all end in the catch below, which only dismisses the HUD and leaves the
                    // spinner as it was.
                    JSONArray jsonArray = new JSONArray(json);

                    Classa = new String[jsonArray.length()];
                    Classcodea = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Classa[i] = jsonObject.getString("Class_Name");
                        Classcodea[i] = jsonObject.getString("Class_Code");
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, Classa);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // With a new adapter, the selection listener sees position 0 and runs the
                    // class case of onItemSelected.
                    Class.setAdapter(adapter);
                    Class.setSelection(0);
                    // Set directly so the code is ready even before the selection listener runs.
                    classCode = Classcodea[0];
                } catch (Exception e) {
                    Log.v("hahaha", "h");
                    LoginActivity.kProgressHUD.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Activity activity = getActivity();
                if (activity == null || !isAdded()) return;

                // Example: if the counter is 3 when a call fails, the retry makes it 4, and
                // retries go on until it reaches 6.
                if (counter < 6) {
                    getClasses();
                }
                LoginActivity.kProgressHUD.dismiss();
                VolleyLog.d("TAG", "Error: " + error.getMessage());

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // The defaults "1" and "12" are sent when the session holds no class range.
                params.put("LowestClass", sessionManager.pref.getString("lowestclass", "1"));

                params.put("HighestClass", sessionManager.pref.getString("highestclass", "12"));
                return params;
            }
        };
        // 30-second timeout, one automatic Volley retry and a backoff multiplier of 1.0, so one
        // call may be sent twice before its error listener runs.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        // The tag lets onStop cancel this request along with the others.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    void getSections() {
        counter++;
        String tag_string_req = "string_req";

        String url = getResources().getString(R.string.urlgetSections);
        LoginActivity.kProgressHUD.setLabel("Loading...");
        // No show() here; the HUD shown by getClasses covers this request.
        LoginActivity.kProgressHUD.setCancellable(true);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Log.d("TAG", response.toString());
                    int x = response.indexOf(">");
                    int xe = response.lastIndexOf("<");

                    String json = response.substring(x + 1, xe);
                    json = json.substring(json.indexOf(">") + 1, json.length());

                    JSONArray jsonArray = new JSONArray(json);
                    sectiona = new String[jsonArray.length()];
                    sectioncodea = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // The keys must match the server's spelling exactly; a missing key throws
                        // into the catch.
                        sectiona[i] = jsonObject.getString("Secion_Name");
                        sectioncodea[i] = jsonObject.getString("Secion_Code");
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, sectiona);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    section.setAdapter(adapter);
                    section.setSelection(0);
                    // Empty arrays throw here and are handled by the catch like a parse failure.
                    sectionCode = sectioncodea[0];
                } catch (Exception e) {
                    Log.v("hahaha", "h");
                    LoginActivity.kProgressHUD.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Activity activity = getActivity();
                if (activity == null || !isAdded()) return;

                if (counter < 6) {
                    getSections();
                }
                LoginActivity.kProgressHUD.dismiss();
                VolleyLog.d("TAG", "Error: " + error.getMessage());
                // Unlike the class lookup, a failed attempt here also shows the error text in a
                // toast.
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    void getStreams() {
        String tag_string_req = "string_req";
        counter++;
        String url = getResources().getString(R.string.urlgetStreams);
        LoginActivity.kProgressHUD.setLabel("Loading...");
        LoginActivity.kProgressHUD.setCancellable(true);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Log.d("TAG", response.toString());
                    int x = response.indexOf(">");
                    int xe = response.lastIndexOf("<");

                    String json = response.substring(x + 1, xe);
                    json = json.substring(json.indexOf(">") + 1, json.length());

                    JSONArray jsonArray = new JSONArray(json);
                    streama = new String[jsonArray.length()];
                    streamcodea = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        streama[i] = jsonObject.getString("Stream_Name");
                        streamcodea[i] = jsonObject.getString("Stream_Code");
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, streama);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    stream.setAdapter(adapter);
                    stream.setSelection(0);
                    // Set to "0" rather than the first stream code, so a reply that arrives while
                    // a plain class is selected sends no stream.
                    streamCode = "0";
                } catch (Exception e) {
                    Log.v("hahaha", "h");
                    LoginActivity.kProgressHUD.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Activity activity = getActivity();
                if (activity == null || !isAdded()) return;

                if (counter < 6) {
                    getStreams();
                }

                LoginActivity.kProgressHUD.dismiss();
                VolleyLog.d("TAG", "Error: " + error.getMessage());
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    void getStudents() {
        counter++;
        String tag_string_req = "string_req";

        String url = getResources().getString(R.string.urlgetStudents);

        LoginActivity.kProgressHUD.setLabel("Loading...");
        LoginActivity.kProgressHUD.setCancellable(true);
        // Shown for each load, including ones started by spinner selections; the reply or the
        // error listener dismisses it.
        LoginActivity.kProgressHUD.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Log.d("TAG", response.toString());
                    LoginActivity.kProgressHUD.dismiss();

                    int x = response.indexOf(">");
                    int xe = response.lastIndexOf("<");

                    String json = response.substring(x + 1, xe);
                    json = json.substring(json.indexOf(">") + 1, json.length());

                    JSONArray jsonArray = new JSONArray(json);
                    // A new list is made for every reply, so replies that overlap do not add to one
                    // list. Rows tapped later are looked up in whichever list the current adapter was
                    // built from.
                    arrayList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        StudentInfo studentInfo = new StudentInfo();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        studentInfo.setScode(jsonObject.getString("SchoolCode"));
                        studentInfo.setSid(jsonObject.getString("StudentID"));
                        studentInfo.setSname(jsonObject.getString("StudentName"));
                        studentInfo.setSgender(jsonObject.getString("Gender"));
                        studentInfo.setSmobileno(jsonObject.getString("MobileNo"));
                        studentInfo.setsRoll(jsonObject.getString("RollNo"));
                        arrayList.add(studentInfo);
                    }

                    studentListAdapter = new StudentListAdapter(getActivity(), R.layout.list_contacts, arrayList);
                    lv.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.GONE);
                    setListAdapter(studentListAdapter);


                } catch (Exception e) {
                    // Any parse failure, such as an empty or malformed reply, hides the list and
                    // shows the empty view.
                    lv.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Activity activity = getActivity();
                if (activity == null || !isAdded()) return;

                // getStudents adds one to counter like the lookups, so its retries stop too once
                // counter reaches 6.
                if (counter < 6) {
                    getStudents();
                }

                LoginActivity.kProgressHUD.dismiss();
                VolleyLog.d("TAG", "Error: " + error.getMessage());

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // The default "1" is sent when the session holds no school code.
                params.put("SchoolCode", sessionManager.pref.getString("schoolcode", "1"));

                // Volley builds the body from getParams when it sends the request, so the codes
                // sent are those current at that moment.
                params.put("ClassCode", classCode);
                params.put("SectionCode", sectionCode);
                params.put("StreamCode", streamCode);
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // One listener serves all three spinners; the view id tells which one changed.
        switch (parent.getId()) {
            case R.id.spin_class:

                // Classes whose name starts with "+" have streams to choose from
                if (Classa[pos].substring(0, 1).equalsIgnoreCase("+")) {
                    // When the stream row reappears, selecting the first stream keeps streamCode
                    // in step with what the spinner shows. Until the streams arrive there is none;
                    // their reply's selection sets the code.
                    if (streaml.getVisibility() == View.GONE && streamcodea != null) {
                        stream.setSelection(0);
                        streamCode = streamcodea[0];
                    }
                    streaml.setVisibility(View.VISIBLE);


                } else {
                    streaml.setVisibility(View.GONE);
                    streamCode = "0";
                }
                // Taken from the code array at the same index as the chosen name.
                classCode = Classcodea[pos];

                // Before the delayed task in onResume runs, only the codes change.
                if (start == 1) {
                    getStudents();
                }
                break;
            case R.id.spin_section:
                // Uses the same position as the section names shown, so the two arrays must stay
                // the same length and order.
                sectionCode = sectioncodea[pos];
                if (start == 1) {
                    getStudents();
                }
                break;
            case R.id.spin_stream:
                // Reached only through the stream spinner, whose adapter exists once the stream
                // reply has filled streamcodea.
                streamCode = streamcodea[pos];
                if (start == 1) {
                    getStudents();
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes arrayList, so it must still match the adapter shown.
        studentId = arrayList.get(position).getSid();
        mobileNumberOld = arrayList.get(position).getSmobileno();
        String sName = arrayList.get(position).getSname();

        // The dialog receives the id, the current mobile number and the name under the keys "id",
        // "mobile" and "name".
        UpdateMobileFragment updateMobileFragment = new UpdateMobileFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", studentId);
        bundle.putString("mobile", mobileNumberOld);
        bundle.putString("name", sName);
        updateMobileFragment.setArguments(bundle);
        pos = position;
        updateMobileFragment.show(getActivity().getSupportFragmentManager(), UpdateMobileFragment.class.getName());

    }

    @Override
    public void onStop() {
        // Cancels the queued requests under the tag every method here uses, so no reply or error
        // handler runs after the fragment stops and starts a retry.
        AppController.getInstance().cancelPendingRequests("string_req");
        LoginActivity.kProgressHUD.dismiss();
        super.onStop();
    }

    @Override
    public void onPause() {
        // The HUD belongs to LoginActivity and is shared, so it is dismissed whenever this
        // fragment leaves the foreground.
        LoginActivity.kProgressHUD.dismiss();
        super.onPause();
    }
}
