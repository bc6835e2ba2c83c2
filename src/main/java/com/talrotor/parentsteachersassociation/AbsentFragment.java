/*
 * Shows a list of students for a class, section and optional stream picked from three spinners,
 * loading everything from the server through Volley. onViewCreated starts three loaders that fill
 * the spinners. onResume waits 3 s, then loads the students and sets start, so from then on each
 * spinner change reloads the list. Each reply is cut out of its text wrapper and parsed as a JSON
 * array, and the loaders share one retry counter and the HUD on LoginActivity. Tapping a row opens
 * UpdateMobileFragment with that student's id, mobile number and name.
 */
package com.talrotor.parentsteachersassociation;

import android.app.Activity;
import android.content.Context;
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

public class AbsentFragment extends ListFragment implements AdapterView.OnItemSelectedListener {
    Spinner Class, section, stream;
    SessionManager sessionManager;
    /**
     * Retry budget shared by all four loaders. onResume sets it to 0, and each loader call adds 1
     * to it.
     */
    int counter;
    /**
     * Parallel arrays filled by the lookup loaders: index i of each name array belongs with index
     * i of its code array, and onItemSelected reads the code at the picked position.
     */
    String[] streama, streamcodea, Classa, Classcodea, sectiona, sectioncodea;
    ListView contacts, lv;
    /**
     * Static, so it keeps the position of the last tapped row after this instance is gone.
     */
    static int pos;

    LinearLayout streaml;

    String classCode, sectionCode, streamCode;
    String studentId = "", mobileNumberOld = "";
    /**
     * Stays 0 until the delayed first student load in onResume. While it is 0, spinner selections
     * only record codes and do not reload the list.
     */
    int start = 0;
    TextView empty;
    /**
     * Replaced on every student reply. onListItemClick indexes it by row position.
     */
    static ArrayList<StudentInfo> arrayList;

    public static StudentListAdapter studentListAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_absent, container, false);
    }

    /**
     * sessionManager is set here because onViewCreated and onResume both use it, and attach always
     * comes before them.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        sessionManager = SessionManager.NewInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // onViewCreated runs before onResume, so the three lookup calls have already counted 3.
        // This reset gives their error resends and the student loads a fresh count from 0.
        counter = 0;
        final Activity activity = getActivity();

        if (activity != null && isAdded()) {
            Handler handler = new Handler();
            // The student load waits 3 s, which gives the class, section and stream replies time
            // to set their codes before those codes are posted.
            handler.postDelayed(new Runnable() {

                public void run() {

                    // The check is repeated inside the delayed task because the fragment may have
                    // been detached during the 3 s wait.
                    final Activity activity = getActivity();

                    if (activity != null && isAdded()) {
                        if (sessionManager.isConnectingToInternet()) {
                            // start is set before the load so that every later spinner pick
                            // reloads the list.
                            start = 1;
                            getStudents();
                        } else {
                            Toast.makeText(getActivity(), "Internet not connected", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            }, 3000);

        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Class = view.findViewById(R.id.spin_class);
        section = view.findViewById(R.id.spin_section);
        stream = view.findViewById(R.id.spin_stream);

        streaml = view.findViewById(R.id.lstream);
        // The stream row stays hidden until a class whose name starts with "+" is picked.
        streaml.setVisibility(View.GONE);

        Class.setOnItemSelectedListener(this);
        section.setOnItemSelectedListener(this);
        stream.setOnItemSelectedListener(this);

        empty = view.findViewById(R.id.empty);
        lv = view.findViewById(android.R.id.list);

        // The three requests are queued together and can finish in any order. Each one fills only
        // its own spinner and code field.
        if (sessionManager.isConnectingToInternet()) {
            getClasses();
            getSections();
            getStreams();
        } else {
            Toast.makeText(getActivity(), "Internet not connected", Toast.LENGTH_LONG).show();
        }
    }

    void getClasses() {
        counter++;
        // Tag used to cancel the request
        String tag_string_req = "string_req";

        String url = getResources().getString(R.string.urlgetClasses);

        // Of the four loaders, only this one and getStudents call show. getSections and getStreams
        // set the label but never show or dismiss the HUD on success.
        LoginActivity.kProgressHUD.setLabel("Loading...");
        LoginActivity.kProgressHUD.setCancellable(true);
        LoginActivity.kProgressHUD.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Log.d("TAG", response.toString());
                    LoginActivity.kProgressHUD.dismiss();
                    // The JSON sits inside a text wrapper. For "<?xml
                    // ...?><string>[{...}]</string>", p1 is the first '>' (the end of the
                    // declaration) and p2 is the start of "</string>", so r becomes
                    // "<string>[{...}]".
                    int p1 = response.indexOf(">");
                    int p2 = response.lastIndexOf("<");
                    String r = response.substring(p1 + 1, p2);
                    // This drops the remaining opening tag, so "<string>[{...}]" becomes
                    // "[{...}]". If r holds no '>', indexOf returns -1 and the +1 keeps all of r.
                    r = r.substring(r.indexOf(">") + 1, r.length());
                    JSONArray jsonArray = new JSONArray(r);

                    Classa = new String[jsonArray.length()];
                    Classcodea = new String[jsonArray.length()];

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        Classa[i] = jsonObject.getString("Class_Name");
                        Classcodea[i] = jsonObject.getString("Class_Code");
                    }

                    // Classa is the adapter's data, so a spinner position i maps straight to
                    // Classa[i] and Classcodea[i].
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, Classa);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Class.setAdapter(adapter);
                    Class.setSelection(0);

                    // classCode is set here directly, so the student request has a class even if
                    // no selection callback has run yet. An empty array throws at this line and
                    // ends in the catch.
                    classCode = Classcodea[0];


                } catch (Exception e) {
                    Log.v("hahaha", "h");
                    // On a missing wrapper or bad JSON, the spinner and its arrays keep their
                    // earlier contents and the HUD is closed.
                    LoginActivity.kProgressHUD.dismiss();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                final Activity activity = getActivity();

                if (activity != null && isAdded()) {
                    // One counter is shared by the class, section, stream and student loaders, and each
                    // call adds one. A failure in any of them uses up retries for all of them, and
                    // resending stops once the total reaches 6.
                    if (counter < 6) {
                        getClasses();
                    }
                    LoginActivity.kProgressHUD.dismiss();
                    VolleyLog.d("TAG", "Error: " + error.getMessage());
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                // The class range comes from saved preferences, and "1" and "12" are used when
                // those keys are missing.
                params.put("LowestClass", SessionManager.pref.getString("lowestclass", "1"));
                params.put("HighestClass", SessionManager.pref.getString("highestclass", "12"));
                return params;
            }

        };
        // Each attempt has a 30 s timeout and Volley retries once. Multiplier 1 doubles the retry's
        // timeout to 60 s, so one call can take about 90 s before the error listener's own resend.
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        1,
                        1f));
        // All four loaders queue under the same tag, so the one cancel in onStop stops every
        // pending request.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    void getSections() {
        counter++;
        // Tag used to cancel the request
        String tag_string_req = "string_req";

        String url = getResources().getString(R.string.urlgetSections);

        LoginActivity.kProgressHUD.setLabel("Loading...");
        LoginActivity.kProgressHUD.setCancellable(true);

        // GET with no body. Unlike getClasses, the section list does not depend on any saved
        // preference.
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Log.d("TAG", response.toString());

                    int p1 = response.indexOf(">");
                    int p2 = response.lastIndexOf("<");
                    String r = response.substring(p1 + 1, p2);
                    r = r.substring(r.indexOf(">") + 1, r.length());
                    JSONArray jsonArray = new JSONArray(r);

                    sectiona = new String[jsonArray.length()];
                    sectioncodea = new String[jsonArray.length()];

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // The JSON keys are read exactly as the server spells them, and a missing
                        // key throws into the catch.
                        sectiona[i] = jsonObject.getString("Secion_Name");
                        sectioncodea[i] = jsonObject.getString("Secion_Code");
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sectiona);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    section.setAdapter(adapter);
                    section.setSelection(0);

                    sectionCode = sectioncodea[0];
                } catch (Exception e) {
                    Log.v("hahaha", "h");
                    LoginActivity.kProgressHUD.dismiss();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                final Activity activity = getActivity();

                if (activity != null && isAdded()) {
                    // A resend here uses the shared counter, so failed section loads reduce the
                    // retries left for the other loaders.
                    if (counter < 6) {
                        getSections();
                    }
                    LoginActivity.kProgressHUD.dismiss();
                    VolleyLog.d("TAG", "Error: " + error.getMessage());
                    // Sections and streams show the raw Volley error as a toast. Classes and
                    // students only log it.
                    Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        1,
                        1f));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    void getStreams() {
        // Tag used to cancel the request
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

                    int p1 = response.indexOf(">");
                    int p2 = response.lastIndexOf("<");
                    String r = response.substring(p1 + 1, p2);
                    r = r.substring(r.indexOf(">") + 1, r.length());
                    JSONArray jsonArray = new JSONArray(r);

                    streama = new String[jsonArray.length()];
                    streamcodea = new String[jsonArray.length()];

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        streama[i] = jsonObject.getString("Stream_Name");
                        streamcodea[i] = jsonObject.getString("Stream_Code");
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, streama);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    stream.setAdapter(adapter);
                    stream.setSelection(0);

                    // "0" means no stream, the same value onItemSelected sets for a class without
                    // the "+" prefix. A real stream code is only taken when a "+" class shows the
                    // stream row.
                    streamCode = "0";
                } catch (Exception e) {
                    Log.v("hahaha", "h");
                    LoginActivity.kProgressHUD.dismiss();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                final Activity activity = getActivity();

                if (activity != null && isAdded()) {
                    if (counter < 6) {
                        getStreams();
                    }
                    LoginActivity.kProgressHUD.dismiss();
                    VolleyLog.d("TAG", "Error: " + error.getMessage());
                    Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        1,
                        1f));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    void getStudents() {
        counter++;
        // Tag used to cancel the request
        String tag_string_req = "string_req";

        String url = getResources().getString(R.string.urlgetStudents);

        LoginActivity.kProgressHUD.setLabel("Loading...");
        LoginActivity.kProgressHUD.setCancellable(true);
        // The HUD is shown for every student load, including the ones each spinner change starts.
        LoginActivity.kProgressHUD.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Log.d("TAG", response.toString());
                    LoginActivity.kProgressHUD.dismiss();

                    int p1 = response.indexOf(">");
                    int p2 = response.lastIndexOf("<");
                    String r = response.substring(p1 + 1, p2);
                    r = r.substring(r.indexOf(">") + 1, r.length());
                    // An empty reply array "[]" parses without error and gives an empty, visible
                    // list. The empty view is shown only when parsing fails.
                    JSONArray jsonArray = new JSONArray(r);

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

                        arrayList.add(studentInfo);
                    }

                    // The adapter takes arrayList itself, so row positions in the list match
                    // indexes in arrayList.
                    studentListAdapter = new StudentListAdapter(getActivity(), R.layout.list_studentsabsent, arrayList);
                    lv.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.GONE);
                    setListAdapter(studentListAdapter);
                } catch (Exception e) {
                    // A reply with no wrapper, bad JSON or a missing key hides the list and shows
                    // the empty view. The HUD was already dismissed at the start of the try block.
                    lv.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                final Activity activity = getActivity();

                if (activity != null && isAdded()) {
                    // Each call adds one to the counter, as the lookup loaders do, so resending
                    // stops once the counter reaches 6.
                    if (counter < 6) {
                        getStudents();
                    }
                    LoginActivity.kProgressHUD.dismiss();
                    VolleyLog.d("TAG", "Error: " + error.getMessage());
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                // The school code comes from preferences, with "1" used when it is missing. The
                // other three codes are whatever the spinners last set.
                params.put("SchoolCode", SessionManager.pref.getString("schoolcode", "1"));
                params.put("ClassCode", classCode);
                params.put("SectionCode", sectionCode);
                params.put("StreamCode", streamCode);
                return params;
            }
        };
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        1,
                        1f));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // One listener serves all three spinners, so the spinner's view id picks which code to
        // update.
        switch (adapterView.getId()) {
            case R.id.spin_class:
                // A class name beginning with "+" is the only case in which the stream choice is
                // shown and used.
                if (Classa[i].substring(0, 1).equalsIgnoreCase("+")) {
                    // The first stream is taken, and shown, only when the row is just appearing, so
                    // a stream already picked survives moving between "+" classes. Until the
                    // streams arrive there is none; their reply's selection sets the code.
                    if (streaml.getVisibility() == View.GONE && streamcodea != null) {
                        stream.setSelection(0);
                        streamCode = streamcodea[0];
                    }
                    streaml.setVisibility(View.VISIBLE);
                } else {
                    streaml.setVisibility(View.GONE);
                    streamCode = "0";
                }
                // The class code is set after the stream code, so the reload below posts both new
                // values together.
                classCode = Classcodea[i];
                // Before the delayed load has run, picks are only recorded. The first load in
                // onResume then uses them.
                if (start == 1)
                    getStudents();
                break;
            case R.id.spin_section:
                sectionCode = sectioncodea[i];
                if (start == 1)
                    getStudents();
                break;
            case R.id.spin_stream:
                // Stream picks only come from the visible stream row, so this code replaces the
                // "0" set for classes without a stream.
                streamCode = streamcodea[i];
                if (start == 1)
                    getStudents();
                break;
            default:
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /*List item click data here*/
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The tapped position indexes the list behind the current adapter, which is the latest
        // arrayList built in getStudents.
        studentId = arrayList.get(position).getSid();
        mobileNumberOld = arrayList.get(position).getSmobileno();
        String sName = arrayList.get(position).getSname();

        // The student's id, current mobile number and name go to the dialog as arguments under the
        // keys "id", "mobile" and "name".
        UpdateMobileFragment updateMobileFragment = new UpdateMobileFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", studentId);
        bundle.putString("mobile", mobileNumberOld);
        bundle.putString("name", sName);
        updateMobileFragment.setArguments(bundle);

        // The tapped position is kept in the static pos after the dialog's arguments are filled.
        pos = position;

        // The dialog is shown through the activity's fragment manager, not this fragment's child
        // manager.
        updateMobileFragment.show(getActivity().getSupportFragmentManager(), UpdateMobileFragment.class.getName());
    }

    @Override
    public void onStop() {
        //This cancels pending Volley requests
        AppController.getInstance().cancelPendingRequests("string_req");

        LoginActivity.kProgressHUD.dismiss();

        super.onStop();
    }

    @Override
    public void onPause() {
        // The HUD belongs to LoginActivity and is shared, so it is closed on pause as well as on
        // stop to keep it from staying on another screen.
        LoginActivity.kProgressHUD.dismiss();

        super.onPause();
    }
}
