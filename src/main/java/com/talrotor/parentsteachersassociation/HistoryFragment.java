/*
 * Lists the school's posted questions as an expandable list: one group per question, each with a
 * single child holding date, class, section and message. onCreateView makes fresh header and child
 * collections, installs a listener that keeps at most one group open, and posts the school code to
 * a view-question URL when online. The reply is stripped of its XML wrapper the same way as in
 * DetailsFragment, parsed as a JSON array and handed to HistoryAdapter. Any parse failure swaps
 * the list for a "no history" message. The progress overlay and the "string_req" cancellation in
 * onStop work as on the details screen.
 */
package com.talrotor.parentsteachersassociation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talrotor.parentsteachersassociation.QuestionHistory.HistoryAdapter;
import com.talrotor.parentsteachersassociation.QuestionHistory.HistoryChildObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class HistoryFragment extends Fragment {
    ExpandableListView listView;
    /**
     * Keyed by header text, so headers must be unique; each value is a one-element list.
     */
    HashMap<String,List<HistoryChildObject>> listDataChild;
    List<String> listDataHeader;
    TextView empty;
    SessionManager sessionManager;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set during attach so it is ready when onCreateView checks connectivity.
        sessionManager=SessionManager.NewInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_history,container,false);
        listView=v.findViewById(R.id.lvExp);
        empty=v.findViewById(R.id.empty);


        // New collections for every view, so a re-created view does not append to the previous
        // entries.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<HistoryChildObject>>();

        // Keep only one group expanded at a time
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // -1 means no group has been expanded yet; this state lives inside the listener
            // itself.
            private int lastExpandedPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Example: with group 2 open, expanding group 5 collapses 2 and records 5;
                // re-expanding the same group collapses nothing.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    listView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });

        if (sessionManager.isConnectingToInternet()){

            getHistory();

        }
        else {

            Toast.makeText(getActivity(), "Internet not connected", Toast.LENGTH_LONG).show();
        }
        return v;
    }

    /**
     * Reached only from the parse-failure path, and only while the fragment is still attached.
     */
    void itsEmpty(){
        listView.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
        empty.setText("No question History exists");
    }
    void getHistory() {
        LoginActivity.kProgressHUD.setLabel("Loading .....");
        LoginActivity.kProgressHUD.show();
        String url = getResources().getString(R.string.urlViewQuestion);
        String tag_string_req = "string_req";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            LoginActivity.kProgressHUD.dismiss();
                            // The JSON payload is wrapped in an XML element; strip the outer tags
                            int p1=response.indexOf(">");
                            int p2=response.lastIndexOf("<");
                            String r=response.substring(p1+1,p2);
                            r=r.substring(r.indexOf(">") + 1,r.length());
                            JSONArray jsonArray = new JSONArray(r);
                            // j walks the array forward while i counts down, so element j is
                            // labelled "Question (i+1)". With 3 elements, element 0 becomes
                            // "Question 3", element 1 "Question 2" and element 2 "Question 1".
                            int j = 0;
                            for (int i = (jsonArray.length() - 1); i >= 0; i--) {
                                listDataHeader.add("Question " + (i + 1));
                                List<HistoryChildObject> list = new ArrayList<>();
                                HistoryChildObject historyChildObject = new HistoryChildObject(jsonArray.getJSONObject(j).getString("Date"),
                                        jsonArray.getJSONObject(j).getString("ClassName"),
                                        jsonArray.getJSONObject(j).getString("SectionName"),
                                        jsonArray.getJSONObject(j).getString("Message"));
                                list.add(historyChildObject);
                                // The header just added sits at index j, because both the list and
                                // j grow by one each pass.
                                listDataChild.put(listDataHeader.get(j), list);
                                j++;
                            }
                            // An empty array skips the loop and yields an adapter with no groups,
                            // rather than the empty message.
                            final HistoryAdapter historyAdapter = new HistoryAdapter(getActivity(), listDataHeader, listDataChild);
                            listView.setAdapter(historyAdapter);
                        } catch (Exception e) {

                            Activity a = getActivity();
                            // The overlay and the empty message are handled only while attached;
                            // otherwise getActivity is null and the views no longer matter.
                            if (a != null && isAdded()) {
                                LoginActivity.kProgressHUD.dismiss();
                                itsEmpty();
                            }

                        }


                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Activity a = getActivity();
                        if (a != null && isAdded()) {
                            LoginActivity.kProgressHUD.dismiss();
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Only the school code is sent; a missing preference is sent as an empty string.
                params.put("SchoolCode", sessionManager.pref.getString("schoolcode", ""));

                return params;

            }

        };

        // Each attempt waits 30000 ms before it times out, with Volley's default retry count and
        // backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued under the tag that onStop cancels.
        AppController.getInstance().addToRequestQueue(stringRequest, tag_string_req);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sessionManager=SessionManager.NewInstance(getActivity());


    }
    @Override
    public void onStop() {
        // Stopping cancels the pending request, so its listeners never write into a stopped view.
        AppController.getInstance().cancelPendingRequests("string_req");
        LoginActivity.kProgressHUD.dismiss();
        super.onStop();
    }

    @Override
    public void onPause() {
        // Keeps the shared overlay from staying on screen after the user leaves this screen.
        LoginActivity.kProgressHUD.dismiss();
        super.onPause();
    }
}
