package com.talrotor.parentsteachersassociation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import backendstub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against the backend stand-in, started on the port that the app's URLs name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    static final Path DATA = Paths.get("stubs/backend/data.txt");
    BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        startBackend(DATA);
    }

    void startBackend(Path data) throws Exception {
        if (backend != null) backend.stop();
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.urlLogin)).getPort();
        backend = new BackendStub(port, data).start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper, where Volley delivers, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(android.view.View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Logs in on the launcher's form and opens the LoginActivity that it starts. */
    static LoginActivity login(String userId, String password) throws Exception {
        final MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        type(main.getWindow().getDecorView(), R.id.userId, userId);
        type(main.getWindow().getDecorView(), R.id.pass, password);
        main.findViewById(R.id.login).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }
}
