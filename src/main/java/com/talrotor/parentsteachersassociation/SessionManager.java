package com.talrotor.parentsteachersassociation;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the login state and the logged-in staff member's details in shared preferences.
 */
public class SessionManager {
    private static final String PREF_NAME = "ParentsTeachersAssociation";
    public static SharedPreferences pref;
    Context context;

    private SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SessionManager NewInstance(Context context) {
        return new SessionManager(context);
    }

    public boolean isLogin() {
        return pref.getBoolean("login", false);
    }

    public void setLogin(boolean login) {
        pref.edit().putBoolean("login", login).apply();
    }

    public boolean isRemember() {
        return pref.getBoolean("remember", false);
    }

    public void setRemember(boolean remember) {
        pref.edit().putBoolean("remember", remember).apply();
    }

    public void setLoginDetails(String userid, String password, String fname, String fcode, String schoolname,
                                String schoolcode, String udise, String lowestclass, String highestclass) {
        pref.edit().putString("userid", userid)
                .putString("password", password)
                .putString("fname", fname)
                .putString("fcode", fcode)
                .putString("schoolname", schoolname)
                .putString("schoolcode", schoolcode)
                .putString("udise", udise)
                .putString("lowestclass", lowestclass)
                .putString("highestclass", highestclass)
                .apply();
    }

    public boolean isConnectingToInternet() {
        return Constants.isConnectingToInternet(context);
    }
}
