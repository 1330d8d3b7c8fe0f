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

    /** Drops the screens started so far, so that next() waits for the one still to come. */
    public static void clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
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

    /** Signs a new user in through Login and adds a first car through AutoAdd; returns the login. */
    public static String signedInWithCar() throws Exception {
        String login = newUser();
        Login l = start(Login.class, null);
        type(l, R.id.et_login, login);
        type(l, R.id.et_pass, "password1");
        l.onAutorisire(null);
        Intent toAutoAdd = next(l);
        AutoAdd a = Robolectric.buildActivity(AutoAdd.class, toAutoAdd).setup().get();
        waitUntil(() -> ((android.widget.Spinner) a.findViewById(R.id.spiner_car_marka)).getCount() > 0);
        type(a, R.id.et_name, "Лада");
        type(a, R.id.et_natchodom, "1500");
        ((android.widget.Switch) a.findViewById(R.id.switchBenz)).setChecked(true);
        type(a, R.id.etVolume1, "50");
        shadowOf(a).clickMenuItem(R.id.menu_done);
        waitUntil(() -> car(login) != null);
        Intent toStatistic = next(a);
        Statistic s = Robolectric.buildActivity(Statistic.class, toStatistic).setup().get();
        // the first Statistic opens "what's new" and closes; "what's new" leads to Statistic again
        if (s.isFinishing()) {
            Robolectric.buildActivity(WhatsNew.class, next(s)).setup();
            Robolectric.buildActivity(Statistic.class, toStatistic).setup();
        }
        waitUntil(() -> prefs().getInt(str(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1) == Integer.parseInt(car(login).get("_id")));
        // a later next() must not take an earlier start for the screen it waits for
        clearStarted();
        return login;
    }

    /** The user's first car on the backend stand-in. */
    public static Map<String, String> car(String login) {
        Map<String, String> u = user(login);
        for (Map<String, String> c : Backend.table("cars"))
            if (u != null && u.get("_id").equals(c.get("_user"))) return c;
        return null;
    }

    public static Map<String, String> user(String login) {
        for (Map<String, String> u : Backend.table("users"))
            if (login.equals(u.get("login"))) return u;
        return null;
    }
}
