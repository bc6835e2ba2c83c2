/*
 * Checks that the activity from AppStart.launch is MainActivityNew, showing the user id, password
 * and login views with row ll4 hidden, and that it starts no other activity.
 */
package com.talrotor.parentsteachersassociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

public class LaunchTest extends AppTestSupport {

    @Test
    public void launcherActivityShowsTheLoginForm() throws Exception {
        Activity activity = AppStart.launch();

        assertTrue(activity instanceof MainActivityNew);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userId).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pass).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll4).getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
