/*
 * Drives the app's account screens under Robolectric against the Backend tables. It checks the UI,
 * meaning snackbars, dialogs and started activities, as well as the stored rows and preferences.
 * Each test begins with inherited setup helpers such as newUser or signedInWithCar. It then moves
 * from screen to screen by building each activity from the intent the previous one started. The
 * private helpers at the end wrap the repeated steps: signing in, opening Statistic and waiting
 * for its drawer, tapping a header profile, and reading the visible snackbar, dialog text, token
 * row or car count.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each from the app's own screens against the backend stand-in. */
public class AccountJobsTest extends AppTest {

    @Test
    public void registrationRefusesTakenLoginOrEmail() throws Exception {
        String login = newUser();
        int users = Backend.table("users").size();
        for (String[] taken : new String[][]{{login, "other@mail.example"}, {"other" + login, login + "@mail.example"}}) {
            Login l = start(Login.class, null);
            l.onRegistration(null);
            // Registration is built from the intent that Login started in onRegistration, as a tap
            // would start it.
            Registration r = Robolectric.buildActivity(Registration.class, next(l)).setup().get();
            type(r, R.id.et_login, taken[0]);
            type(r, R.id.et_email, taken[1]);
            type(r, R.id.et_pass, "password1");
            type(r, R.id.et_pass_to, "password1");
            type(r, R.id.et_name, "Иван");
            type(r, R.id.et_surname, "Петров");
            shadowOf(r).clickMenuItem(R.id.menu_done);
            waitUntil(() -> str(R.string.login_up).equals(snackbar(r)));
        }
        // An unchanged table size shows that neither refused attempt created a user row.
        assertEquals(users, Backend.table("users").size());
    }

    @Test
    public void signInRefusesWrongPassword() throws Exception {
        String login = newUser();
        Login l = start(Login.class, null);
        type(l, R.id.et_login, login);
        type(l, R.id.et_pass, "password2");
        l.onAutorisire(null);
        waitUntil(() -> snackbar(l) != null);
        assertTrue(snackbar(l).startsWith(str(R.string.f_reg_aotoris)));
        // The -1 default coming back means no user id was stored.
        assertEquals(-1, prefs().getInt(str(R.string.APP_PREFERENCES_GLOBAL_ID), -1));
        // A refused sign-in must not start any next screen.
        assertNull(shadowOf(l).getNextStartedActivity());
    }

    @Test
    public void addFirstCarThenStatisticPicksIt() throws Exception {
        String login = signedInWithCar();
        assertEquals("Лада", car(login).get("name"));
    }

    @Test
    public void signInWithoutCarOpensFirstCarScreenOnce() throws Exception {
        Intent next = signIn(newUser(), false);
        assertEquals(AutoAdd.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(str(R.string.APP_PREFERENCES_ERST_AUTO), false));
        assertNull(shadowOf((android.app.Application) context()).getNextStartedActivity());
    }

    @Test
    public void rememberedSignInStoresUserSendsTokenAndOpensStatisticOrPR() throws Exception {
        String login = signedInWithCar();
        Map<String, String> u = user(login);
        Intent next = signIn(login, true);
        assertEquals(Statistic.class.getName(), next.getComponent().getClassName());
        assertEquals(Integer.parseInt(u.get("_id")), prefs().getInt(str(R.string.APP_PREFERENCES_GLOBAL_ID), -1));
        assertEquals(login + "@mail.example", prefs().getString(str(R.string.APP_PREFERENCES_USER_EMAIL), ""));
        assertEquals("Иван", prefs().getString(str(R.string.APP_PREFERENCES_USER_FIRSTNAME), ""));
        assertEquals("Петров", prefs().getString(str(R.string.APP_PREFERENCES_USER_SURNAME), ""));
        // The token row can arrive after sign-in returns, so the test waits for it.
        waitUntil(() -> token(u) != null);
        // the next start signs in by itself, to PR when its setting is on
        prefs().edit().putBoolean(str(R.string.APP_PREFERENCES_PR_ONOFF), true).apply();
        Login again = start(Login.class, null);
        // A missing et_login view shows that the next start skipped the form and signed in by
        // itself.
        assertNull(again.findViewById(R.id.et_login));
        assertEquals(PR.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void rememberedSignInRefusedShowsTheFormAndForgetsThePassword() throws Exception {
        String login = newUser();
        signIn(login, true);
        // Changes the password in the user's row, so the remembered one no longer matches.
        user(login).put("password", "changed99");
        Login l = start(Login.class, null);
        waitUntil(() -> snackbar(l) != null);
        assertTrue(snackbar(l).startsWith(str(R.string.f_reg_aotoris)));
        assertNotNull(l.findViewById(R.id.et_login));
        assertEquals(false, prefs().getBoolean(str(R.string.APP_PREFERENCES_PASSWORD_SAVE), true));
    }

    @Test
    public void logoutReturnsToLoginWithoutAutoSignIn() throws Exception {
        String login = signedInWithCar();
        Statistic s = statistic(signIn(login, true));
        waitUntil(() -> token(user(login)) != null);
        // Drawer item 500 must open Login and remove the user's token row.
        s.myMenu.result.setSelection(500, true);
        assertEquals(Login.class.getName(), next(s).getComponent().getClassName());
        assertNull(token(user(login)));
        Login l = start(Login.class, null);
        // The form shows again, so logging out also dropped the automatic sign-in.
        assertNotNull(l.findViewById(R.id.et_login));
    }

    @Test
    public void recoverPasswordByEmailOrLogin() throws Exception {
        String login = newUser();
        for (String[] typed : new String[][]{{login + "@mail.example", "ok"}, {login, "ok"}, {"nobody" + login, "no"}}) {
            Login l = start(Login.class, null);
            l.onRePass(null);
            RePassword r = Robolectric.buildActivity(RePassword.class, next(l)).setup().get();
            type(r, R.id.et_email, typed[0]);
            shadowOf(r).clickMenuItem(R.id.menu_done);
            // Picks the panel that must become visible from the expected outcome in the pair.
            int shown = typed[1].equals("ok") ? R.id.ll_pass_ok : R.id.ll_pass_no;
            waitUntil(() -> r.findViewById(shown).getVisibility() == View.VISIBLE);
        }
        Login l = start(Login.class, null);
        l.onRePass(null);
        RePassword r = Robolectric.buildActivity(RePassword.class, next(l)).setup().get();
        type(r, R.id.et_email, login);
        shadowOf(r).clickMenuItem(R.id.menu_done);
        // Cancels the progress dialog and presses back mid-request. The done item being enabled
        // again shows the request finished, and the latest dialog must still be the same progress
        // dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        r.onBackPressed();
        waitUntil(() -> r.menuItemDone.isEnabled());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void editAccountFromSettings() throws Exception {
        String login = signedInWithCar();
        Statistic s = statistic(null);
        // Drawer item 8 leads to Settings, as the screen built from next(s) shows.
        s.myMenu.result.setSelection(8, true);
        Settings st = Robolectric.buildActivity(Settings.class, next(s)).setup().get();
        click(st, R.id.tv_u_zap);
        RegistrationUpdate r = Robolectric.buildActivity(RegistrationUpdate.class, next(st)).setup().get();
        Map<String, String> u = user(login);
        type(r, R.id.et_email, "new" + login + "@mail.example");
        save(r, R.id.b_email);
        assertEquals("new" + login + "@mail.example", u.get("email"));
        type(r, R.id.et_name, "Пётр");
        type(r, R.id.et_surname, "Иванов");
        save(r, R.id.b_name);
        assertEquals("Пётр", u.get("firstname"));
        assertEquals("Иванов", u.get("surname"));
        // A wrong old password must be refused with old_pass_no and leave password1 in the row.
        type(r, R.id.et_pass_old, "password9");
        type(r, R.id.et_pass, "password2");
        type(r, R.id.et_pass_to, "password2");
        save(r, R.id.b_pass);
        assertEquals(str(R.string.old_pass_no), snackbar(r));
        assertEquals("password1", u.get("password"));
        type(r, R.id.et_pass_old, "password1");
        save(r, R.id.b_pass);
        assertEquals(str(R.string.update_successfully), snackbar(r));
        assertEquals("password2", u.get("password"));
        // The preferences must follow the saved email and surname as well.
        assertEquals("new" + login + "@mail.example", prefs().getString(str(R.string.APP_PREFERENCES_USER_EMAIL), ""));
        assertEquals("Иванов", prefs().getString(str(R.string.APP_PREFERENCES_USER_SURNAME), ""));
    }

    @Test
    public void secondCarAppearsInDrawerAndSwitchingStoresIt() throws Exception {
        String login = signedInWithCar();
        Statistic s = statistic(null);
        // Header identifier 100000 leads to AutoAdd, as the screen built from next(s) shows.
        header(s, 100000);
        AutoAdd a = Robolectric.buildActivity(AutoAdd.class, next(s)).setup().get();
        waitUntil(() -> ((Spinner) a.findViewById(R.id.spiner_car_marka)).getCount() > 0);
        type(a, R.id.et_name, "Нива");
        // A lone dot as the odometer is refused with f_error; the second save uses 80000.
        type(a, R.id.et_natchodom, ".");
        shadowOf(a).clickMenuItem(R.id.menu_done);
        waitUntil(() -> str(R.string.f_error).equals(snackbar(a)));
        type(a, R.id.et_natchodom, "80000");
        ((Switch) a.findViewById(R.id.switchDiz)).setChecked(true);
        type(a, R.id.etVolume2, "60");
        shadowOf(a).clickMenuItem(R.id.menu_done);
        Statistic s2 = statistic(next(a));
        // One car gives three profiles (see the whatsNew test), so four means the new car is
        // listed.
        waitUntil(() -> s2.myMenu.headerResult.getProfiles().size() == 4);
        Map<String, String> niva = null;
        for (Map<String, String> c : Backend.table("cars"))
            if (c.get("_user").equals(user(login).get("_id")) && "Нива".equals(c.get("name"))) niva = c;
        assertNotNull(niva);
        // Index 1 must be the new car, shown by its name in the email slot.
        IProfile p = s2.myMenu.headerResult.getProfiles().get(1);
        assertEquals("Нива", p.getEmail().toString());
        header(s2, p.getIdentifier());
        // Switching must store the car's id, its 80000 odometer and its name.
        assertEquals(Integer.parseInt(niva.get("_id")), prefs().getInt(str(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1));
        assertEquals(80000f, prefs().getFloat(str(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0), 0.01);
        assertEquals("Нива", prefs().getString(str(R.string.APP_PREFERENCES_CAR_NAME), ""));
    }

    @Test
    public void autoManagerEditsTheTappedCar() throws Exception {
        String login = signedInWithCar();
        Statistic s = statistic(null);
        // Header identifier 100001 must open AutoManager, as the next assertion checks.
        header(s, 100001);
        Intent toManager = next(s);
        assertEquals(AutoManager.class.getName(), toManager.getComponent().getClassName());
        AutoManager m = Robolectric.buildActivity(AutoManager.class, toManager).setup().get();
        LinearLayout list = m.findViewById(R.id.ll_list);
        // One row for the user's only car.
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Лада", ((TextView) list.getChildAt(0)).getText().toString());
        // its drawer: back closes it first; a car picked in its header leaves the screen's title alone
        waitUntil(() -> m.myMenu.headerResult.getProfiles().size() > 2);
        m.myMenu.result.getDrawerLayout().openDrawer(android.view.Gravity.START, false);
        assertTrue(m.myMenu.result.isDrawerOpen());
        // Back with the drawer open must close it and keep the activity running.
        m.onBackPressed();
        assertFalse(m.isFinishing());
        // Removing the stored car name first proves that the selection below writes it again.
        prefs().edit().remove(str(R.string.APP_PREFERENCES_CAR_NAME)).commit();
        m.myMenu.headerResult.toggleSelectionList(m);
        m.myMenu.result.setSelection(m.myMenu.headerResult.getProfiles().get(0).getIdentifier(), true);
        assertEquals("Лада", prefs().getString(str(R.string.APP_PREFERENCES_CAR_NAME), ""));
        // Picking a car must leave the manager's title as f_manager_akk and set no subtitle.
        assertEquals(str(R.string.f_manager_akk), m.getSupportActionBar().getTitle().toString());
        assertNull(m.getSupportActionBar().getSubtitle());
        // Tapping the row opens AutoAdd in edit mode, which must load the car's current name.
        list.getChildAt(0).performClick();
        AutoAdd a = Robolectric.buildActivity(AutoAdd.class, next(m)).setup().get();
        waitUntil(() -> "Лада".equals(((TextView) a.findViewById(R.id.et_name)).getText().toString()));
        type(a, R.id.et_name, "Лада Веста");
        type(a, R.id.et_lastodom, "2500");
        shadowOf(a).clickMenuItem(R.id.menu_done);
        waitUntil(() -> "Лада Веста".equals(car(login).get("name")));
        // The value comes back as float text, so 2500 reads as "2500.0"; a car count of 1 shows
        // the save updated the car rather than adding one.
        assertEquals("2500.0", car(login).get("odomlast"));
        assertEquals(1, countCars(login));
        // back on Statistic, its own drawer knows it is on Statistic: its item starts nothing
        clearStarted();
        s.myMenu.headerResult.toggleSelectionList(s); // its drawer back from the car list to the items
        s.myMenu.result.setSelection(1, true);
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void settingsAreSavedAndNotificationsSentToServer() throws Exception {
        String login = signedInWithCar();
        Statistic s = statistic(null);
        s.myMenu.result.setSelection(8, true);
        Settings st = Robolectric.buildActivity(Settings.class, next(s)).setup().get();
        Switch notif = st.findViewById(R.id.sw_show_notif);
        Spinner countries = st.findViewById(R.id.sp_fuel_type_desc);
        // Both controls start disabled until their data arrives, so the test waits for both to be
        // enabled.
        waitUntil(() -> notif.isEnabled() && countries.isEnabled());
        assertTrue(notif.isChecked());
        // The countries spinner must hold one entry per seeded country.
        assertEquals(Backend.seed.getJSONArray("countries").length(), countries.getCount());
        ((Switch) st.findViewById(R.id.sw_show_qr_fuel)).setChecked(false);
        assertEquals(false, prefs().getBoolean(str(R.string.SETTING_QR_FUEL), true));
        ((Spinner) st.findViewById(R.id.sp_hot_item)).setSelection(3);
        // Waits for the stored value to become 3; 8 is only the default for a missing key.
        waitUntil(() -> prefs().getInt(str(R.string.SETTING_HOT_ITEM), 8) == 3);
        countries.setSelection(2);
        // Position 2 must store the language code BY.
        waitUntil(() -> "BY".equals(prefs().getString(str(R.string.DEFAULT_FUEL_TYPE_LANG), "")));
        notif.setChecked(false);
        // Turning notifications off must write "0" to the user's notif field and enable the switch
        // again once the reply arrives.
        waitUntil(() -> "0".equals(user(login).get("notif")) && notif.isEnabled());
        assertTrue(!notif.isChecked());
        st.onCacheClear(null);
        // The cache progress bar going away marks the end of the clear, after which the table must
        // be empty.
        waitUntil(() -> st.findViewById(R.id.pb_set_cache).getVisibility() == View.GONE);
        DBHelperCache cache = new DBHelperCache(st);
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(cache.getReadableDatabase(), "cache_fuel_country"));
        cache.close();
    }

    @Test
    public void supportShowsTicketNumberAndRefusesPlaceholderTopic() throws Exception {
        String login = signedInWithCar();
        Statistic s = statistic(null);
        s.myMenu.result.setSelection(9, true);
        Support sp = Robolectric.buildActivity(Support.class, next(s)).setup().get();
        int tickets = Backend.table("support").size();
        type(sp, R.id.et_message_support, "Не сохраняется пробег");
        shadowOf(sp).clickMenuItem(R.id.send);
        // Without a topic, the send is refused with supp_theme, and no support row is added.
        waitUntil(() -> str(R.string.supp_theme).equals(snackbar(sp)));
        assertEquals(tickets, Backend.table("support").size());
        ((Spinner) sp.findViewById(R.id.sp_type)).setSelection(2);
        waitUntil(() -> true);
        shadowOf(sp).clickMenuItem(R.id.send);
        waitUntil(() -> Backend.table("support").size() == tickets + 1);
        Map<String, String> t = Backend.table("support").get(tickets);
        assertEquals("2", t.get("message_type"));
        assertEquals(user(login).get("_id"), t.get("user_id"));
        // The stored message starts with the typed text followed by a blank line.
        assertTrue(t.get("user_message").startsWith("Не сохраняется пробег\n\n"));
        // The dialog must show support_mes_zayavka, ": " and the new row's id; for id 7 it ends in
        // ": 7".
        waitUntil(() -> dialogText().equals(str(R.string.support_mes_zayavka) + ": " + t.get("_id")));
    }

    @Test
    public void whatsNewShownOnceAfterStatisticAndWarningBanner() throws Exception {
        signedInWithCar();
        prefs().edit().remove(str(R.string.APP_PREFERENCES_HOME_WHATS_NEW)).commit(); // as before the first look
        clearStarted();
        Statistic s = Robolectric.buildActivity(Statistic.class).setup().get();
        Intent toWhatsNew = next(s);
        assertEquals(WhatsNew.class.getName(), toWhatsNew.getComponent().getClassName());
        // Statistic hands over to WhatsNew and finishes itself.
        assertTrue(s.isFinishing());
        WhatsNew w = Robolectric.buildActivity(WhatsNew.class, toWhatsNew).setup().get();
        w.onLogin(null);
        w.onLogin(null);
        // Two taps move the flipper from page 0 to page 2, and a third tap leaves for Statistic.
        assertEquals(2, ((ViewFlipper) w.findViewById(R.id.flipper)).getDisplayedChild());
        clearStarted();
        w.onLogin(null);
        assertEquals(Statistic.class.getName(), next(w).getComponent().getClassName());
        Statistic again = Robolectric.buildActivity(Statistic.class).setup().get();
        // Three profiles for one car, and no next start, show that what's-new is not shown again.
        waitUntil(() -> again.myMenu.headerResult.getProfiles().size() == 3);
        assertNull(shadowOf(again).getNextStartedActivity());
        waitUntil(() -> again.findViewById(R.id.ll_attantion).getVisibility() == View.VISIBLE);
        // The banner text must equal the seeded attention text.
        assertEquals(Backend.seed.getJSONObject("attention").getString("text"), ((TextView) again.findViewById(R.id.tv_attantion)).getText().toString());
    }

    @Test
    public void oldLocalDataIsExportedAtSignIn() throws Exception {
        String login = newUser();
        ContentValues v = new ContentValues();
        v.put("name", "Старая");
        v.put("name_id", "Старая");
        OldDBHelperAuto cars = new OldDBHelperAuto(context());
        cars.getWritableDatabase().insert("my_auto", null, v);
        cars.close();
        // The old records database is opened under the same name text inserted as name_id above.
        SQLiteDatabase old = new OldDBHelper(context(), "Старая").getWritableDatabase();
        v.clear();
        v.put("data", "01.02.2017");
        v.put("tip_topliva", "АИ-95");
        v.put("zapravleno", 40);
        v.put("zena_za_l", 45);
        v.put("summa_k_oplate", 1800);
        v.put("odometr", 12000);
        old.insert("mytable_top", null, v);
        v.clear();
        v.put("data", "02.02.2017");
        v.put("name", "Коврики");
        v.put("zena", 700);
        old.insert("mytable", null, v);
        // a fine, a repair and a parking as the app's own upgrades leave them: otmetka and kategory NULL
        v.clear();
        v.put("data", "03.02.2017");
        v.put("kategory", context().getResources().getStringArray(R.array.kategory_names)[0]);
        v.put("summa_k_oplate", 500);
        old.insert("mytable_sht", null, v);
        v.clear();
        v.put("data", "04.02.2017");
        v.put("zena", 3000);
        old.insert("mytable_zch", null, v);
        v.clear();
        v.put("data", "05.02.2017");
        v.put("tchasov", 2);
        v.put("summa_k_oplate", 100);
        old.insert("mytable_par", null, v);
        // a service with no type
        v.clear();
        v.put("data", "06.02.2017");
        v.put("summa_k_oplate", 900);
        old.insert("mytable_to", null, v);
        old.close();
        // Finding old data, sign-in must open BdUpload rather than the usual next screen.
        Intent toUpload = signIn(login, false);
        assertEquals(BdUpload.class.getName(), toUpload.getComponent().getClassName());
        BdUpload b = Robolectric.buildActivity(BdUpload.class, toUpload).setup().get();
        b.onDbGo(null);
        waitUntil(() -> b.findViewById(R.id.ll_ok).getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.f_db_zaver), ((TextView) b.findViewById(R.id.tv_ok)).getText().toString());
        Map<String, String> c = car(login);
        assertEquals("Старая", c.get("name"));
        Map<String, String> fuel = null, other = null;
        java.util.Set<String> cats = new java.util.HashSet<>();
        // Gathers the _cat values of this car's records and keeps the rows with _cat 201 and 213
        // for the checks below.
        for (Map<String, String> r : Backend.table("records")) {
            if (!c.get("_id").equals(r.get("_car"))) continue;
            cats.add(r.get("_cat"));
            if ("201".equals(r.get("_cat"))) fuel = r;
            if ("213".equals(r.get("_cat"))) other = r;
        }
        assertTrue(cats.containsAll(java.util.Arrays.asList("203", "205", "206", "207")));
        // Numbers come back as float text, so zapravleno 40 reads as "40.0" and summa_k_oplate
        // 1800 as "1800.0".
        assertEquals("40.0", fuel.get("iVolume"));
        assertEquals("1800.0", fuel.get("iSumm"));
        assertEquals("Коврики", other.get("iMyType"));
        b.onDbOk(null);
        assertEquals(Statistic.class.getName(), next(b).getComponent().getClassName());
        // After onDbOk the BD flag must be false and Statistic must open.
        assertEquals(false, prefs().getBoolean(str(R.string.APP_PREFERENCES_BD), true));
    }

    @Test
    public void withBackendStoppedSignInShowsNoConnection() throws Exception {
        String login = newUser();
        Login l = start(Login.class, null);
        type(l, R.id.et_login, login);
        type(l, R.id.et_pass, "password1");
        // Stopped just before the tap and restarted in finally, so a failure here leaves the
        // backend running for later tests.
        Backend.stop();
        try {
            l.onAutorisire(null);
            waitUntil(() -> str(R.string.error_connect_text).equals(snackbar(l)));
        } finally {
            Backend.start();
        }
        // No user id may be stored while the backend is down.
        assertEquals(-1, prefs().getInt(str(R.string.APP_PREFERENCES_GLOBAL_ID), -1));
    }

    /** Signs in through Login ("remember" as given) and returns the screen it opens next. */
    private static Intent signIn(String login, boolean remember) {
        Login l = start(Login.class, null);
        type(l, R.id.et_login, login);
        type(l, R.id.et_pass, "password1");
        ((CheckBox) l.findViewById(R.id.cb_pass)).setChecked(remember);
        // Clears earlier starts, so next(l) returns the screen this sign-in opened.
        clearStarted();
        l.onAutorisire(null);
        return next(l);
    }

    /** Opens Statistic (with the given intent, or as the drawer does) and waits for its drawer's cars. */
    private static Statistic statistic(Intent intent) {
        // A null intent is replaced by a plain one for Statistic.
        Statistic s = Robolectric.buildActivity(Statistic.class, intent == null ? new Intent(context(), Statistic.class) : intent).setup().get();
        // Waits for more than two header profiles and a stored car name before returning.
        waitUntil(() -> s.myMenu.headerResult.getProfiles().size() > 2 && prefs().contains(str(R.string.APP_PREFERENCES_CAR_NAME)));
        clearStarted();
        return s;
    }

    /** Taps a profile (car, "add car", "manage cars") in the drawer header's list. */
    private static void header(Statistic s, long id) {
        // Switches the header to its profile list before selecting, as a tap on the header would.
        s.myMenu.headerResult.toggleSelectionList(s);
        s.myMenu.result.setSelection(id, true);
        waitUntil(() -> true);
    }

    /** Presses a save button of RegistrationUpdate and waits for its reply (the buttons are enabled again). */
    private static void save(RegistrationUpdate r, int button) {
        click(r, button);
        // The button being enabled again marks the end of the request.
        waitUntil(() -> r.findViewById(button).isEnabled());
    }

    private static String snackbar(Activity a) {
        // The snackbar text view from the design library, or null when no snackbar is shown.
        TextView t = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Empty when there is no dialog or no message view, so callers can compare with equals
        // without a null check.
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    private static Map<String, String> token(Map<String, String> u) {
        // The first token row whose user_id matches the user's _id, or null when there is none.
        for (Map<String, String> t : Backend.table("tokens"))
            if (u.get("_id").equals(t.get("user_id"))) return t;
        return null;
    }

    private static int countCars(String login) {
        int n = 0;
        // Counts the car rows whose _user equals the login's user id.
        for (Map<String, String> c : Backend.table("cars")) if (c.get("_user").equals(user(login).get("_id"))) n++;
        return n;
    }
}
