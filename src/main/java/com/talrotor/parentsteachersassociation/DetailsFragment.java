/*
 * Shows one staff record by posting the school code and faculty code from the session preferences
 * to a staff-details URL, then filling a set of text views from the reply. onCreateView binds
 * every view before it starts the request, because the response callback writes straight into
 * those fields. The reply is text that wraps a JSON array in XML-style tags. The tags are cut off
 * by position, and the first array element supplies all the values. A progress overlay held
 * statically by LoginActivity is shown for the request and dismissed on reply, error, pause or
 * stop, and onStop cancels any request still queued under the "string_req" tag.
 */
package com.talrotor.parentsteachersassociation;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import org.json.JSONObject;

public class DetailsFragment extends Fragment {
    /**
     * Each of these is bound once in onCreateView. "empty" is a message view that is shown only
     * when the reply cannot be parsed.
     */
    TextView name,fath,dob,gend,caste,reli,marital,disability,acaQual,pQual,comp,cAddr,pAddr,
            distance,mobile,email,dist,txtdist,sch,txtsch,block,udise,empty;
    SessionManager sessionManager;
    LinearLayout ludise,lblock;
    String str_udise,str_block,hr,userId,password,Dob;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The session manager comes from the host activity and provides the preferences read here
        // and in getParams; a missing key reads back as an empty string.
        sessionManager=SessionManager.NewInstance(getActivity());
        userId = sessionManager.pref.getString("userid","");
        password=sessionManager.pref.getString("password","");
        Dob=sessionManager.pref.getString("date_of_birth","");
        hr="nohr";


        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        View v= inflater.inflate(R.layout.details,container,false);
        name=v.findViewById(R.id.name);
         fath=v.findViewById(R.id.father);
         dob=v.findViewById(R.id.birth);
         gend=v.findViewById(R.id.gender);
         caste=v.findViewById(R.id.caste);
         reli=v.findViewById(R.id.religion);
         marital=v.findViewById(R.id.mStatus);
         disability=v.findViewById(R.id.disability);
         acaQual=v.findViewById(R.id.aQualification);
         pQual=v.findViewById(R.id.pQualification);
         comp=v.findViewById(R.id.comp);
         cAddr=v.findViewById(R.id.cAdress);
         pAddr=v.findViewById(R.id.pAddress);
         distance=v.findViewById(R.id.distance);
         mobile=v.findViewById(R.id.mobile);
         email=v.findViewById(R.id.email);
        txtdist=v.findViewById(R.id.txt_district);
        dist=v.findViewById(R.id.district);
        txtsch=v.findViewById(R.id.txt_school);
        sch=v.findViewById(R.id.school);
        block=v.findViewById(R.id.block);
        udise=v.findViewById(R.id.udise);
        lblock=v.findViewById(R.id.lblock);
        ludise=v.findViewById(R.id.ludise);
        empty=v.findViewById(R.id.empty);


        // With no connection no request is made, and the views keep whatever text the layout gives
        // them.
        if (sessionManager.isConnectingToInternet()){

            getJsonArr();

        }else {

            Toast.makeText(getActivity(), "Internet not connected", Toast.LENGTH_LONG).show();
        }


        return v;
    }




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }
    public void getJsonArr(){
        // This tag must equal the literal that onStop passes to cancelPendingRequests, or a
        // stopped screen's request is not cancelled.
        String tag_string_req = "string_req";
        String url=getResources().getString(R.string.urlStaffDetails);
        // The overlay is shared across screens through LoginActivity, so every exit path below
        // dismisses it.
        LoginActivity.kProgressHUD.setLabel("Loading...");
        LoginActivity.kProgressHUD.show();


        // Volley delivers both listeners on the main thread, so the callbacks can set view text
        // directly.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {

                    Log.d("TAG", response.toString());
                    LoginActivity.kProgressHUD.dismiss();
                    // The JSON payload is wrapped in an XML element; strip the outer tags
                    int p1=response.indexOf(">");
                    int p2=response.lastIndexOf("<");
                    // For a body shaped like <?xml ...?><string ...>[...]</string>, p1 lands on
                    // the first '>' and p2 on the final '<', leaving <string ...>[...]; the next
                    // line then drops that opening tag.
                    String r=response.substring(p1+1,p2);
                    // If no '>' is left, indexOf gives -1, so the start is 0 and nothing is
                    // removed.
                    r=r.substring(r.indexOf(">") + 1,r.length());
                    JSONArray jsonArray = new JSONArray(r);
                    // Only element 0 is read. An empty array throws here, and the catch then shows
                    // the empty message.
                    JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                    // The message is hidden before the fields are filled. If a later key is
                    // missing, getString throws, the fields already set keep their values, and the
                    // catch shows the message again.
                    empty.setVisibility(View.GONE);
                    name.setText(jsonObject1.getString("Faculty_Name"));
                    fath.setText(jsonObject1.getString("Father_Name"));
                    dob.setText(jsonObject1.getString("DOB"));
                    gend.setText(jsonObject1.getString("Gender"));
                    caste.setText(jsonObject1.getString("CasteCategory_Name"));
                    reli.setText(jsonObject1.getString("Religion_Name"));
                    marital.setText(jsonObject1.getString("MaritalStatus_Name"));
                    disability.setText(jsonObject1.getString("Disability"));
                    acaQual.setText(jsonObject1.getString("Qualification_Acad"));
                    pQual.setText(jsonObject1.getString("Qualification_Prof"));
                    comp.setText(jsonObject1.getString("ComputerTypingKnowledge_Name"));
                    cAddr.setText(jsonObject1.getString("Cur_Address"));
                    pAddr.setText(jsonObject1.getString("Per_Address"));
                    distance.setText(jsonObject1.getString("Disatance"));
                    mobile.setText(jsonObject1.getString("MobileNo"));
                    email.setText(jsonObject1.getString("EmailID"));


                } catch (Exception e) {
                    // The catch covers JSON errors and also substring failures, such as a body
                    // with no '<', where both indexes are -1 and substring(0, -1) throws.
                    empty.setVisibility(View.VISIBLE);
                    LoginActivity.kProgressHUD.dismiss();
                    Log.v("hahaha","h");
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LoginActivity.kProgressHUD.dismiss();
                Activity a = getActivity();
                // The error can arrive after the fragment has been detached, when getActivity
                // returns null and the toast would have no context.
                if (a != null && isAdded()) {
                    VolleyLog.d("TAG", "Error: " + error.getMessage());
                    Toast.makeText(getActivity(),error.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Both values are sent as POST form fields; missing preferences are sent as empty
                // strings.
                params.put("SchoolCode", sessionManager.pref.getString("schoolcode",""));
                params.put("FacultyInfoCode", sessionManager.pref.getString("fcode",""));
                return params;
            }

        };

        // Each attempt waits 30000 ms before it times out; the retry count and backoff keep
        // Volley's defaults.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    public boolean isConnectingToInternet() {
        // Delegates the connectivity check to Constants, using the host activity as context.
        return Constants.isConnectingToInternet(getActivity());
    }

    @Override
    public void onStop() {
        // Cancelled Volley requests deliver no response, so the callbacks above cannot touch this
        // fragment's views after it stops.
        AppController.getInstance().cancelPendingRequests("string_req");
        LoginActivity.kProgressHUD.dismiss();
        super.onStop();
    }

    @Override
    public void onPause() {
        // Dismissing here keeps the overlay from staying on screen when the user leaves while a
        // request is in flight.
        LoginActivity.kProgressHUD.dismiss();
        super.onPause();
    }
}
