/*
 * Checks both login activities, MainActivityNew and MainActivity, and the session they keep
 * through SessionManager. A login opens LoginActivity, a remembered account replaces the form with
 * the one-tap row ll4, and a logged-in session skips the form. Each activity is built with
 * Robolectric and driven by clicks on views and dialog buttons, and results are read from toasts,
 * started intents and SessionManager.pref. forgotPassword is shared with MenuTest, which runs it
 * on the dialog inside HomeFragment.
 */
package com.talrotor.parentsteachersassociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screens: the launcher, MainActivityNew, and the earlier MainActivity. */
public class LoginScreensTest extends AppTestSupport {

    /** Logs in and out again, so that the account is remembered but the session is logged out. */
    static void rememberAccount() throws Exception {
        LoginActivity loginActivity = login("t1001", "pass123");
        // Logging out keeps the account remembered, so the next MainActivityNew built shows the
        // one-tap row instead of the form.
        loginActivity.findViewById(R.id.log_out).performClick();
        idle();
    }

    @Test
    public void loginStoresTheSessionAndOpensTheMenu() throws Exception {
        LoginActivity loginActivity = login("t1001", "pass123");

        // FragmentLogin in the parent container is the menu, so its presence shows the login went
        // through.
        assertTrue(loginActivity.getSupportFragmentManager().findFragmentById(R.id.parent) instanceof FragmentLogin);
        SessionManager session = SessionManager.NewInstance(loginActivity);
        assertTrue(session.isLogin());
        assertEquals("Harpreet Kaur", SessionManager.pref.getString("fname", ""));
        assertEquals("20206", SessionManager.pref.getString("schoolcode", ""));
        assertEquals("501", SessionManager.pref.getString("fcode", ""));
        assertEquals("12", SessionManager.pref.getString("highestclass", ""));
        // The whole stored map is searched as one string, so the password must appear in no key or
        // value.
        assertFalse(SessionManager.pref.getAll().toString().contains("pass123"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswords() throws Exception {
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        // The empty password is refused at once, so the toast is read without waiting.
        logIn(main, "t1001", "");
        assertEquals("Fill in mandatory fields", ShadowToast.getTextOfLatestToast());

        // A wrong password needs a reply, hence waitForToast. Afterwards no activity is started
        // and no session is stored.
        logIn(main, "t1001", "wrong");
        waitForToast("Invalid UserName/Password");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(SessionManager.NewInstance(main).isLogin());
    }

    @Test
    public void loggedInSessionSkipsTheForm() throws Exception {
        login("t1001", "pass123");
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();

        // The session stored by login makes the new activity start LoginActivity and finish
        // itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void rememberedAccountLogsInWithOneTapOrIsRemoved() throws Exception {
        rememberAccount();
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll4).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.userId).getVisibility());
        // The one-tap label carries the stored name, the same one asserted as fname after login.
        assertEquals("Login as Harpreet Kaur", ((TextView) main.findViewById(R.id.loginRemember)).getText().toString());
        main.findViewById(R.id.loginRemember).performClick();
        // peek leaves the intent queued, so getNextStartedActivity on the next line still returns
        // it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The account is remembered again to get a fresh activity in that state for the remove
        // dialog.
        rememberAccount();
        MainActivityNew again = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        again.findViewById(R.id.remove).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the account, so ll4 stays visible. Only the positive one
        // clears it, shows an empty user id field and unsets isRemember.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll4).getVisibility());
        again.findViewById(R.id.remove).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, again.findViewById(R.id.ll4).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.userId).getVisibility());
        assertEquals("", ((TextView) again.findViewById(R.id.userId)).getText().toString());
        assertFalse(SessionManager.NewInstance(again).isRemember());
    }

    @Test
    public void helpLinksAndAboutShowTheHelpDialog() throws Exception {
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        for (int id : new int[]{R.id.help, R.id.helpremember}) {
            // ShadowDialog.reset clears Robolectric's record of shown dialogs, so each click must
            // show its own help dialog.
            ShadowDialog.reset();
            main.findViewById(id).performClick();
            assertTrue(helpShown());
        }
        ShadowDialog.reset();
        shadowOf(main).clickMenuItem(R.id.about);
        assertTrue(helpShown());
    }

    /** In the forgot password dialog: an empty id is refused, an unknown one and a known one answered. */
    static void forgotPassword(DialogFragment dialog) throws Exception {
        View view = dialog.getView();
        // Empty, then unknown, then known: an empty id gets a toast at once, while the two ids
        // need a reply and use waitForToast.
        view.findViewById(R.id.submit).performClick();
        assertEquals("Fill in user id", ShadowToast.getTextOfLatestToast());
        type(view, R.id.userId, "nobody");
        view.findViewById(R.id.submit).performClick();
        waitForToast("Invalid User ID");
        type(view, R.id.userId, "t1001");
        view.findViewById(R.id.submit).performClick();
        waitForToast("Password sent to the registered mobile number");
    }

    @Test
    public void forgotPasswordSendsTheUserIdAndShowsTheAnswer() throws Exception {
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        main.findViewById(R.id.forget_password).performClick();
        idle();
        // The dialog is found by its class name tag in the activity's fragment manager. MenuTest
        // looks in HomeFragment's child manager instead.
        forgotPassword((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(FragmentForgetPassword.class.getName()));
    }

    @Test
    public void updateCheckNotifiesOnlyWhenTheServiceHasANewerVersion() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildActivity(MainActivityNew.class).setup();
        // With the default backend, no update toast and no notification appear within 1 s of
        // virtual time.
        idle(1000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications).size());

        // The backend is started again with these arguments; the next MainActivityNew then toasts
        // and posts notification id 1.
        startBackend("@app AppVersion\n1\n", "@app AppVersion\n2\n");
        Robolectric.buildActivity(MainActivityNew.class).setup();
        waitForToast("You need to update app from google playstore to use latest features");
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void earlierLoginScreenLogsInRemembersAndHelps() throws Exception {
        MainActivity earlier = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the help link and the about item are tried on this activity, each followed by a
        // reset so the next check needs a new dialog.
        earlier.findViewById(R.id.help).performClick();
        assertTrue(helpShown());
        ShadowDialog.reset();
        shadowOf(earlier).clickMenuItem(R.id.about);
        assertTrue(helpShown());
        earlier.findViewById(R.id.forget_password).performClick();
        idle();
        forgotPassword((DialogFragment) earlier.getSupportFragmentManager().findFragmentByTag(FragmentForgetPassword.class.getName()));

        logIn(earlier, "t1001", "");
        assertEquals("Fill in mandatory fields", ShadowToast.getTextOfLatestToast());
        // A good login starts LoginActivity and leaves the account remembered for the next
        // activity built.
        logIn(earlier, "t1001", "pass123");
        waitFor(() -> shadowOf(earlier).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(earlier).getNextStartedActivity().getComponent().getClassName());

        MainActivity remembered = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new MainActivity shows the one-tap label carrying the remembered name.
        assertEquals("Login as Harpreet Kaur", ((TextView) remembered.findViewById(R.id.loginRemember)).getText().toString());
        remembered.findViewById(R.id.loginRemember).performClick();
        waitFor(() -> shadowOf(remembered).peekNextStartedActivity() != null);
        // After the one-tap login, the remove button on the same activity still brings the form
        // back.
        remembered.findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, remembered.findViewById(R.id.userId).getVisibility());
        assertEquals(View.GONE, remembered.findViewById(R.id.ll4).getVisibility());
    }
}
