package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared helpers of the job tests: the backend stand-in, waiting for the app's background requests, a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static int users = 0;

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /** Runs the main looper (and so the AsyncTasks' results) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static String str(int id) {
        return context().getString(id);
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences(str(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(context(), cls) : intent).setup().get();
    }

    /** The next activity that this one started, once it has started one. */
    public static Intent next(Activity activity) {
        Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }

    /** Registers a new user on the backend stand-in and returns its login; the password is "password1". */
    public static String newUser() throws Exception {
        String login = "user" + (++users) + "_" + System.nanoTime() % 100000;
        Registration r = start(Registration.class, null);
        type(r, R.id.et_login, login);
        type(r, R.id.et_email, login + "@mail.example");
        type(r, R.id.et_pass, "password1");
        type(r, R.id.et_pass_to, "password1");
        type(r, R.id.et_name, "Иван");
        type(r, R.id.et_surname, "Петров");
        shadowOf(r).clickMenuItem(R.id.menu_done);
        waitUntil(() -> user(login) != null);
        return login;
    }

    public static Map<String, String> user(String login) {
        for (Map<String, String> u : Backend.table("users"))
            if (login.equals(u.get("login"))) return u;
        return null;
    }
}
