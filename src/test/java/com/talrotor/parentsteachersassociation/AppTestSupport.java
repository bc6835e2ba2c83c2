package com.talrotor.parentsteachersassociation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import backendstub.BackendStub;
import com.sun.net.httpserver.HttpServer;
import keystorestub.KeystoreStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against the backend stand-in, started on the port that the app's URLs name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    static final Path DATA = Paths.get("stubs/backend/data.txt");
    BackendStub backend;
    HttpServer server;

    @Before
    public void startBackend() throws Exception {
        Security.addProvider(new KeystoreStub());
        startBackend(DATA);
    }

    static int port() {
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.urlLogin)).getPort();
    }

    void startBackend(Path data) throws Exception {
        if (backend != null) backend.stop();
        backend = new BackendStub(port(), data).start();
    }

    /** Restarts the stand-in on a copy of its data, each text given replaced by the one after it. */
    void startBackend(String... textsAndReplacements) throws Exception {
        String data = new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8);
        for (int i = 0; i < textsAndReplacements.length; i += 2) {
            data = data.replace(textsAndReplacements[i], textsAndReplacements[i + 1]);
        }
        Path changed = Files.createTempFile("data", ".txt");
        Files.write(changed, data.getBytes(StandardCharsets.UTF_8));
        startBackend(changed);
    }

    /** In place of the stand-in, a server that answers every call with an empty body. */
    void answerEveryCallEmpty() throws Exception {
        backend.stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
        if (server != null) server.stop(0);
    }

    /** Runs what the main looper holds, and the frames of the next 10 ms. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper, where Volley delivers, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        fail("timed out");
    }

    static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the main looper for a while, for what must not happen. */
    static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Whether the latest dialog shown is the help dialog. */
    static boolean helpShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return dialog.isShowing() && ((TextView) content).getText().toString().startsWith("Log in with");
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.parent);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void logIn(Activity activity, String userId, String password) {
        type(activity.getWindow().getDecorView(), R.id.userId, userId);
        type(activity.getWindow().getDecorView(), R.id.pass, password);
        activity.findViewById(R.id.login).performClick();
    }

    /** Logs in on the launcher's form and opens the LoginActivity that it starts. */
    static LoginActivity login(String userId, String password) throws Exception {
        final MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        logIn(main, userId, password);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }
}
