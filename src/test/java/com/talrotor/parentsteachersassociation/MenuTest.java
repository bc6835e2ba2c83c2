/*
 * Exercises LoginActivity after a login: the menu tiles, the floating button, the profile screen
 * DetailsFragment, and logging out. Logging out swaps the menu FragmentLogin for the HomeFragment
 * login form inside the same activity. logInOnTheHomeForm types into whatever fragment is shown
 * and waits for the menu, so HomeFragment must be on screen first. openProfile only clicks and
 * idles, leaving the wait for the profile reply to the caller.
 */
package com.talrotor.parentsteachersassociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu, the profile and logging out inside LoginActivity. */
public class MenuTest extends AppTestSupport {

    static void openProfile(LoginActivity menu) throws Exception {
        menu.findViewById(R.id.profile).performClick();
        idle();
    }

    static void logInOnTheHomeForm(LoginActivity activity, String userId, String password) throws Exception {
        View form = shown(activity).getView();
        type(form, R.id.userId, userId);
        type(form, R.id.pass, password);
        form.findViewById(R.id.login).performClick();
        // The wait is on the fragment swap rather than a toast, since a good login here replaces
        // the form with FragmentLogin.
        waitFor(() -> shown(activity) instanceof FragmentLogin);
    }

    @Test
    public void tilesOpenTheirScreensAndBackReturnsToTheMenu() throws Exception {
        LoginActivity activity = login("t1001", "pass123");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floating).getVisibility());
        // The two arrays are parallel: each tile index maps to the fragment class it opens, e.g.
        // tiles[1], student_contacts, to ContactsFragment.
        int[] tiles = {R.id.profile, R.id.student_contacts, R.id.post_question, R.id.view_questions};
        Class<?>[] screens = {DetailsFragment.class, ContactsFragment.class, PostQuesFragment.class, HistoryFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            activity.findViewById(tiles[i]).performClick();
            idle();
            assertEquals(screens[i], shown(activity).getClass());
            // Each screen is pushed once, so one back press must land on the menu again.
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
            activity.onBackPressed();
            idle();
            assertTrue(shown(activity) instanceof FragmentLogin);
        }
    }

    @Test
    public void profileShowsTheLoggedInStaffMembersOwnRecord() throws Exception {
        LoginActivity activity = login("t1001", "pass123");
        openProfile(activity);
        // The wait polls the window's name view, so it ends only once the profile reply has filled
        // it.
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.name).equals("Harpreet Kaur"));
        View profile = shown(activity).getView();
        assertEquals("Gurdev Singh", text(profile, R.id.father));
        assertEquals("harpreet.kaur@example.com", text(profile, R.id.email));
        // The empty view stays hidden when the reply carries a record.
        assertEquals(View.GONE, profile.findViewById(R.id.empty).getVisibility());

        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.log_out).performClick();
        idle();
        // A different staff member logged in on the home form must see their own record, not the
        // first one shown.
        logInOnTheHomeForm(activity, "t2002", "secret");
        openProfile(activity);
        waitFor(() -> text(shown(activity).getView(), R.id.name).equals("Rajinder Singh"));
        assertEquals("Mohan Singh", text(shown(activity).getView(), R.id.father));
    }

    @Test
    public void profileShowsTheEmptyViewForAReplyItCannotUse() throws Exception {
        LoginActivity activity = login("t1001", "pass123");
        // Only the stored fcode is changed after login, so the empty view and blank name below
        // follow from that value.
        SessionManager.pref.edit().putString("fcode", "999").apply();
        openProfile(activity);
        waitFor(() -> shown(activity).getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("", text(shown(activity).getView(), R.id.name));
    }

    @Test
    public void logOutShowsTheLoginFormAndLoggingInThereOpensTheMenu() throws Exception {
        LoginActivity activity = login("t1001", "pass123");
        activity.findViewById(R.id.log_out).performClick();
        idle();
        assertEquals("Logged Out", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof HomeFragment);
        assertFalse(SessionManager.NewInstance(activity).isLogin());
        // Logging out empties the back stack and hides the floating button, but keeps the name for
        // the one-tap row.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.GONE, activity.findViewById(R.id.floating).getVisibility());
        assertEquals("Login as Harpreet Kaur", text(shown(activity).getView(), R.id.loginRemember));

        // The one-tap row inside LoginActivity logs in again and brings back the menu and the
        // floating button.
        activity.findViewById(R.id.loginRemember).performClick();
        waitFor(() -> shown(activity) instanceof FragmentLogin);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floating).getVisibility());
        assertTrue(SessionManager.NewInstance(activity).isLogin());

        activity.findViewById(R.id.log_out).performClick();
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void loginPendingOnTheFormWhenTheActivityGoesIsDropped() throws Exception {
        login("t1001", "pass123");
        // A second LoginActivity is built while logged in and then logged out, so its home form
        // shows the one-tap row.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.get().findViewById(R.id.log_out).performClick();
        idle();
        controller.get().findViewById(R.id.loginRemember).performClick();
        // The activity is destroyed right after the one-tap click, before any reply is handled.
        // After 1 s the latest toast must still be the logout one, so the late login shows
        // nothing.
        controller.pause().stop().destroy();
        idle(1000);
        assertEquals("Logged Out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginFormInsideLoginActivityRemovesHelpsAndSendsForgotPassword() throws Exception {
        LoginActivity activity = login("t1001", "pass123");
        activity.findViewById(R.id.log_out).performClick();
        idle();
        // The cast fails unless logging out left HomeFragment on screen.
        HomeFragment home = (HomeFragment) shown(activity);
        for (int id : new int[]{R.id.help, R.id.helpremember}) {
            ShadowDialog.reset();
            home.getView().findViewById(id).performClick();
            assertTrue(helpShown());
        }
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.about);
        assertTrue(helpShown());

        home.getView().findViewById(R.id.forget_password).performClick();
        idle();
        // The dialog lives in HomeFragment's child fragment manager, not the activity's, so it is
        // looked up there.
        LoginScreensTest.forgotPassword((DialogFragment) home.getChildFragmentManager()
                .findFragmentByTag(FragmentForgetPassword.class.getName()));

        home.getView().findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.userId).getVisibility());
        assertEquals(View.GONE, home.getView().findViewById(R.id.ll4).getVisibility());
        View form = home.getView();
        type(form, R.id.userId, "t1001");
        // Only the user id is filled, so the login is refused at once and the toast is read
        // without waiting.
        form.findViewById(R.id.login).performClick();
        assertEquals("Fill in mandatory fields", ShadowToast.getTextOfLatestToast());
        type(form, R.id.pass, "wrong");
        form.findViewById(R.id.login).performClick();
        waitForToast("Invalid UserName/Password");
        // A good login last shows that the form still works after a removal and a refused
        // password.
        logInOnTheHomeForm(activity, "t1001", "pass123");
    }
}
