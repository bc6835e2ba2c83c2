/*
 * Holds one static connectivity check that FragmentForgetPassword calls directly and
 * SessionManager calls through isConnectingToInternet.
 */
package com.talrotor.parentsteachersassociation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Constants {
    /**
     * True if any network reports CONNECTED.
     */
    public static boolean isConnectingToInternet(Context context) {
        // Returns false when the service is missing or reports no networks, and stops at the first
        // entry in the CONNECTED state.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }
}
