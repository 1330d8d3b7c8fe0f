/*
 * Exercises the event, plan and consumable screens, checking their effects on the "events",
 * "plans" and "rashodniki" tables in Backend. Rows are created through the add forms or inserted
 * directly with seed. List screens are then driven by finding a row by its name text, opening its
 * popup menu and picking an item such as rename, copy or delete. Intents caught with next build
 * the following screen. Results appear later, so checks poll with waitUntil on the table maps, on
 * list contents or on the screen's ACTIVE_DB flag. Copying is done only with the pro preference
 * set; without it the copy item leads to the payment screen.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.Backend;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlanningTest extends AppTest {

    @Test
    public void eventAddListEditCopyDelete() throws Exception {
        String login = signedInWithCar();
        Events empty = start(Events.class, null);
        // On an empty list, the floating button's intent is what builds the add form.
        empty.goFloatAB(null);
        EventAdd add = Robolectric.buildActivity(EventAdd.class, next(empty)).setup().get();
        type(add, R.id.et_name, "Отпуск");
        type(add, R.id.et_description, "Море");
        // The palette opens a list dialog. Clicking its first item picks the colour that is later
        // stored as evColor.
        add.onColorPalette(null);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(add).clickMenuItem(R.id.menu_done);
        waitUntil(() -> mine("events", login).size() == 1);
        Map<String, String> ev = mine("events", login).get(0);
        assertEquals("Море", ev.get("evDesc"));
        assertEquals("fff44336", ev.get("evColor"));
        // The default date range must end after it starts, compared as the stored integers.
        assertTrue(Integer.parseInt(ev.get("evDateFrom")) < Integer.parseInt(ev.get("evDateTo")));

        Events list = start(Events.class, null);
        // row is kept and reused for rename, copy and delete, so this same list screen instance
        // has to keep showing it.
        View row = row(list, "Отпуск");
        popup(list, row, R.id.rename);
        EventAdd edit = Robolectric.buildActivity(EventAdd.class, next(list)).setup().get();
        waitUntil(() -> "Отпуск".equals(text(edit, R.id.et_name)));
        type(edit, R.id.et_name, "Поездка");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // ev is the map in the events table, so the rename shows up in place on the same row.
        waitUntil(() -> "Поездка".equals(ev.get("evName")));

        // commit writes the pro flag synchronously, before the copy item is chosen.
        prefs().edit().putBoolean(str(R.string.APP_PREFERENCES_GLOBAL_PRO), true).commit();
        popup(list, row, R.id.copy);
        EventAdd copy = Robolectric.buildActivity(EventAdd.class, next(list)).setup().get();
        waitUntil(() -> "Поездка".equals(text(copy, R.id.et_name)));
        shadowOf(copy).clickMenuItem(R.id.menu_done);
        waitUntil(() -> mine("events", login).size() == 2);

        // The list was started before the copy existed. After the delete it shows no rows, while
        // the copy stays in the table with the original's colour.
        popup(list, row, R.id.delete);
        waitUntil(() -> mine("events", login).size() == 1 && names(list).isEmpty());
        assertEquals("fff44336", mine("events", login).get(0).get("evColor"));
    }

    @Test
    public void eventChosenOnExpenseIsStoredWithIt() throws Exception {
        String login = signedInWithCar();
        EventAdd add = start(EventAdd.class, null);
        type(add, R.id.et_name, "Отпуск");
        shadowOf(add).clickMenuItem(R.id.menu_done);
        waitUntil(() -> mine("events", login).size() == 1);
        RasShtrafj fine = start(RasShtrafj.class, null);
        // The spinner lists two entries once the event is loaded. Selecting position 1 must store
        // that event's _id as the record's _event.
        Spinner events = fine.findViewById(R.id.sp_event);
        waitUntil(() -> events.getCount() == 2);
        events.setSelection(1);
        type(fine, R.id.etSum, "500");
        shadowOf(fine).clickMenuItem(R.id.menu_done);
        waitUntil(() -> !mine("records", login).isEmpty());
        assertEquals(mine("events", login).get(0).get("_id"), mine("records", login).get(0).get("_event"));
    }

    @Test
    public void planAddListEditCopyDelete() throws Exception {
        String login = signedInWithCar();
        Plans list = start(Plans.class, null);
        list.goFloatAB(null);
        PlanAdd add = Robolectric.buildActivity(PlanAdd.class, next(list)).setup().get();
        type(add, R.id.et_name, "Замена резины");
        type(add, R.id.et_description, "Зимняя");
        ((Switch) add.findViewById(R.id.sw_servis)).setChecked(true);
        shadowOf(add).clickMenuItem(R.id.menu_done);
        waitUntil(() -> mine("plans", login).size() == 1);
        Map<String, String> plan = mine("plans", login).get(0);
        // A new plan is bound to the user's car. sw_servis gives services "1", while zatratj and
        // status start at "0".
        assertEquals(car(login).get("_id"), plan.get("_car"));
        assertEquals("1", plan.get("services"));
        assertEquals("0", plan.get("zatratj"));
        assertEquals("0", plan.get("status"));

        // A freshly started list is needed so that it loads the plan just saved.
        list = start(Plans.class, null);
        View row = row(list, "Замена резины");
        popup(list, row, R.id.rename);
        PlanAdd edit = Robolectric.buildActivity(PlanAdd.class, next(list)).setup().get();
        waitUntil(() -> "Зимняя".equals(text(edit, R.id.et_description)));
        ((Switch) edit.findViewById(R.id.sw_set)).setChecked(true);
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        waitUntil(() -> "1".equals(plan.get("status")));

        prefs().edit().putBoolean(str(R.string.APP_PREFERENCES_GLOBAL_PRO), true).commit();
        popup(list, row, R.id.copy);
        PlanAdd copy = Robolectric.buildActivity(PlanAdd.class, next(list)).setup().get();
        waitUntil(() -> "Зимняя".equals(text(copy, R.id.et_description)));
        shadowOf(copy).clickMenuItem(R.id.menu_done);
        waitUntil(() -> mine("plans", login).size() == 2);
        // The copy keeps the services flag of the original.
        assertEquals("1", mine("plans", login).get(1).get("services"));

        popup(list, row, R.id.delete);
        // contains compares maps by their contents, so the wait ends once no plan row equals the
        // original.
        waitUntil(() -> !mine("plans", login).contains(plan));
    }

    @Test
    public void consumableAddScanListDoneEditCopyDelete() throws Exception {
        String login = signedInWithCar();
        Rashodniki list = start(Rashodniki.class, null);
        list.goFloatAB(null);
        // The controller is kept so the form can be paused and resumed, the way it is when
        // returning from another screen.
        ActivityController<RashodnikAdd> c = Robolectric.buildActivity(RashodnikAdd.class, next(list)).setup();
        RashodnikAdd add = c.get();
        type(add, R.id.et_name, "Масляный фильтр");
        // cb_odom and cb_potime turn on the odometer and time reminders. rb_mesyac picks the unit
        // that is stored as notif_time_type "1".
        click(add, R.id.cb_odom);
        type(add, R.id.et_per_odom, "10000");
        click(add, R.id.cb_potime);
        type(add, R.id.et_per_time, "6");
        click(add, R.id.rb_mesyac);
        add.onScaner(null);
        scan(next(add), "4607001234567");
        // The scanner has finished. This lifecycle round trip is what brings the scanned code into
        // et_barcode.
        c.pause().stop().restart().start().resume();
        assertEquals("4607001234567", text(add, R.id.et_barcode));
        ((RatingBar) add.findViewById(R.id.rat_bar_kachestvo)).setRating(4);
        type(add, R.id.et_userratecomments, "Хороший");
        shadowOf(add).clickMenuItem(R.id.menu_done);
        waitUntil(() -> mine("rashodniki", login).size() == 1);
        // After a successful save the form stays open and clears itself for the next entry.
        waitUntil(() -> text(add, R.id.et_name).isEmpty());
        c.pause().stop().restart().start().resume(); // back from another screen: the old scan stays out
        assertEquals("", text(add, R.id.et_barcode));
        assertEquals("", text(add, R.id.et_userratecomments)); // the next one starts without this review
        Map<String, String> det = mine("rashodniki", login).get(0);
        assertEquals("4607001234567", det.get("barcode"));
        assertEquals("4", det.get("rating"));
        // The odometer reminder is stored as notif_odom_stat "1" with the typed count, and the
        // time reminder as the count 6 with the month unit.
        assertEquals("1", det.get("notif_odom_stat"));
        assertEquals("10000", det.get("notif_odom_count"));
        assertEquals("6", det.get("notif_time_count"));
        assertEquals("1", det.get("notif_time_type"));

        list = start(Rashodniki.class, null);
        View row = row(list, "Масляный фильтр");
        popup(list, row, R.id.setthis);
        // The setthis item must answer with the f_ras_obnovlen snackbar.
        snack(list, str(R.string.f_ras_obnovlen));

        popup(list, row, R.id.rename);
        RashodnikAdd edit = Robolectric.buildActivity(RashodnikAdd.class, next(list)).setup().get();
        // Edit must reload both the scanned barcode and the user's review before the name is
        // changed.
        waitUntil(() -> "4607001234567".equals(text(edit, R.id.et_barcode)) && "Хороший".equals(text(edit, R.id.et_userratecomments)));
        type(edit, R.id.et_name, "Фильтр масляный");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        waitUntil(() -> "Фильтр масляный".equals(det.get("name")));
        // Saving the rename keeps the reminder settings that were not touched.
        assertEquals("1", det.get("notif_time_type"));
        assertEquals("10000", det.get("notif_odom_count"));

        prefs().edit().putBoolean(str(R.string.APP_PREFERENCES_GLOBAL_PRO), true).commit();
        popup(list, row, R.id.copy);
        RashodnikAdd copy = Robolectric.buildActivity(RashodnikAdd.class, next(list)).setup().get();
        waitUntil(() -> "Фильтр масляный".equals(text(copy, R.id.et_name)) && "Хороший".equals(text(copy, R.id.et_userratecomments)));
        shadowOf(copy).clickMenuItem(R.id.menu_done);
        waitUntil(() -> mine("rashodniki", login).size() == 2);
        assertEquals("4607001234567", mine("rashodniki", login).get(1).get("barcode"));

        popup(list, row, R.id.delete);
        waitUntil(() -> !mine("rashodniki", login).contains(det));
    }

    @Test
    public void ratingsAndCommentsByBarcode() throws Exception {
        String login = signedInWithCar();
        // The user's own row gives this barcode a rating of 4 and a comment.
        seed("rashodniki", login, "name", "Фильтр Х", "barcode", "4600000000017", "rating", "4", "comment", "Хороший",
                "notif_status", "1");
        // A second row, from another user id with the same barcode, brings the barcode to two
        // ratings in all.
        Map<String, String> other = new java.util.HashMap<>();
        other.put("_user", "999999");
        other.put("barcode", "4600000000017");
        other.put("rating", "2");
        other.put("comment", "Течёт");
        Backend.insert("rashodniki", other);

        RashodnikAdd add = start(RashodnikAdd.class, null);
        type(add, R.id.et_barcode, "4600000000017");
        // Typing the barcode triggers a lookup. The form shows the other user's comment and a
        // count of 2, and fills in this user's own comment and rating.
        waitUntil(() -> "Течёт".equals(text(add, R.id.tv_ruser_comm)));
        assertEquals("2", text(add, R.id.tv_users_kol));
        assertEquals("Хороший", text(add, R.id.et_userratecomments));
        assertEquals(4, (int) ((RatingBar) add.findViewById(R.id.rat_bar_kachestvo)).getRating());
        add.onSeeAllUserComments(null);
        UserRatingsComments all = Robolectric.buildActivity(UserRatingsComments.class, next(add)).setup().get();
        waitUntil(() -> names(all, R.id.rtv_comment).size() == 2);
        assertEquals("Фильтр Х", text(all, R.id.tv_name_det));
        assertTrue(names(all, R.id.rtv_comment).contains("Течёт"));

        Rashodniki list = start(Rashodniki.class, null);
        // Clicking a row's ll_click opens HisItem. Its all-comments button leads to the ratings
        // screen showing the same count.
        row(list, "Фильтр Х").findViewById(R.id.ll_click).performClick();
        HisItem item = Robolectric.buildActivity(HisItem.class, next(list)).setup().get();
        waitUntil(() -> item.findViewById(R.id.bt_comm_all) != null);
        click(item, R.id.bt_comm_all);
        UserRatingsComments fromItem = Robolectric.buildActivity(UserRatingsComments.class, next(item)).setup().get();
        waitUntil(() -> "2".equals(text(fromItem, R.id.tv_users_kol)));

        shadowOf(list).clickMenuItem(R.id.menu_search);
        // The list's search menu opens the ratings screen directly. A scanned code is searched
        // there, and an unknown code such as "123" reveals ll_code_not_found.
        ActivityController<UserRatingsComments> c = Robolectric.buildActivity(UserRatingsComments.class, next(list)).setup();
        UserRatingsComments search = c.get();
        click(search, R.id.iv_searh);
        scan(next(search), "4600000000017");
        c.pause().stop().restart().start().resume();
        assertEquals("4600000000017", text(search, R.id.actv_barcode));
        click(search, R.id.bt_search);
        waitUntil(() -> "2".equals(text(search, R.id.tv_users_kol)));
        type(search, R.id.actv_barcode, "123");
        click(search, R.id.bt_search);
        waitUntil(() -> search.findViewById(R.id.ll_code_not_found).getVisibility() == View.VISIBLE);
    }

    @Test
    public void formChecksStopTheSave() throws Exception {
        // Each press of done shows the message of the first failing check. The test fixes one
        // fault at a time to reach the next check.
        EventAdd ev = start(EventAdd.class, null);
        shadowOf(ev).clickMenuItem(R.id.menu_done);
        snack(ev, str(R.string.event_error_name));
        type(ev, R.id.et_name, "Отпуск");
        // Setting the end equal to the start leaves an empty range, which is refused with
        // event_error_date.
        ev.filtrDateTo.dateAndTime.setTimeInMillis(ev.filtrDateFrom.dateAndTime.getTimeInMillis());
        shadowOf(ev).clickMenuItem(R.id.menu_done);
        snack(ev, str(R.string.event_error_date));

        PlanAdd plan = start(PlanAdd.class, null);
        type(plan, R.id.et_name, "План");
        shadowOf(plan).clickMenuItem(R.id.menu_done);
        snack(plan, str(R.string.f_plan_err_discr));
        type(plan, R.id.et_description, "Описание");
        shadowOf(plan).clickMenuItem(R.id.menu_done);
        snack(plan, str(R.string.f_plan_err_treb));

        RashodnikAdd det = start(RashodnikAdd.class, null);
        type(det, R.id.et_name, "Фильтр");
        shadowOf(det).clickMenuItem(R.id.menu_done);
        // With no reminder chosen the save is refused. Turning swVkl off gets past that check,
        // then f_unic_det is shown until a barcode is typed, and then the rating check refuses.
        snack(det, str(R.string.f_err_notif_no));
        ((Switch) det.findViewById(R.id.swVkl)).setChecked(false);
        shadowOf(det).clickMenuItem(R.id.menu_done);
        snack(det, str(R.string.f_unic_det));
        type(det, R.id.et_barcode, "4600000000024");
        shadowOf(det).clickMenuItem(R.id.menu_done);
        snack(det, str(R.string.f_err_rating_no));
    }

    @Test
    public void copyAsTemplateOffersProWithoutIt() throws Exception {
        String login = signedInWithCar();
        seed("events", login, "evName", "Событие", "evDateTo", "2000000000");
        seed("plans", login, "name", "Запись", "status", "0", "zatratj", "1");
        seed("rashodniki", login, "name", "Запись", "notif_status", "1");
        // For each of the three lists, without the pro flag, choosing copy shows a dialog whose
        // positive button starts ToolPaymentPro.
        for (Class<? extends Activity> cls : java.util.Arrays.asList(Events.class, Plans.class, Rashodniki.class)) {
            Activity list = start(cls, null);
            popup(list, row(list, cls == Events.class ? "Событие" : "Запись"), R.id.copy);
            Dialog d = ShadowDialog.getLatestDialog();
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(ToolPaymentPro.class.getName(), next(list).getComponent().getClassName());
        }
    }

    @Test
    public void listFiltersNarrowTheLists() throws Exception {
        String login = signedInWithCar();
        // now is in seconds, the same unit seed uses for date_add and these tests use for the date
        // fields.
        long now = System.currentTimeMillis() / 1000;
        seed("events", login, "evName", "Старое", "evDateFrom", "1420070400", "evDateTo", "1420243200");
        seed("events", login, "evName", "Новое", "evDateFrom", "" + now, "evDateTo", "" + (now + 86400));
        Events ev = start(Events.class, null);
        // Waiting for a row first makes sure the first load has finished before the filter
        // changes.
        row(ev, "Старое");
        // The filter start is set in milliseconds. In seconds it is 1577836800, later than both of
        // Старое's stored values (1420070400 and 1420243200), so only Новое remains.
        ev.filtrDateFrom.dateAndTime.setTimeInMillis(1577836800000L);
        ev.goFAB(null);
        waitUntil(() -> names(ev).equals(java.util.Arrays.asList("Новое")));

        seed("plans", login, "name", "Открыт", "status", "0", "zatratj", "1", "services", "1");
        seed("plans", login, "name", "Выполнен", "status", "1", "zatratj", "1");
        Plans plans = start(Plans.class, null);
        row(plans, "Открыт");
        // rb_filtr_plan_on leaves only the plan with status "1".
        click(plans, R.id.rb_filtr_plan_on);
        plans.goFAB(null);
        waitUntil(() -> names(plans).equals(java.util.Arrays.asList("Выполнен")));
        Plans again = start(Plans.class, null);
        row(again, "Выполнен");
        // On the fresh screen, Выполнен has zatratj "1" and no services field. It is still listed
        // after cb_filtr_cat_service is clicked, and disappears once cb_filtr_cat_zatraty is
        // clicked too.
        click(again, R.id.cb_filtr_cat_service);
        again.goFAB(null);
        // ACTIVE_DB turning false marks the reload as finished, so the list is read only after
        // that.
        waitUntil(() -> !again.ACTIVE_DB);
        assertEquals(java.util.Arrays.asList("Выполнен"), names(again));
        click(again, R.id.cb_filtr_cat_zatraty);
        again.goFAB(null);
        waitUntil(() -> !again.ACTIVE_DB);
        assertTrue(names(again).isEmpty());

        seed("rashodniki", login, "name", "Замена", "action", "0", "notif_status", "1");
        seed("rashodniki", login, "name", "Проверка", "action", "1", "notif_status", "1");
        seed("rashodniki", login, "name", "Без напоминания", "action", "1", "notif_status", "0");
        Rashodniki dets = start(Rashodniki.class, null);
        row(dets, "Замена");
        // Two of the three rows show at first. After cb_zamena and sw_notif are clicked, the list
        // must hold exactly the two rows with action "1", including the one with notif_status "0".
        // The set comparison ignores row order.
        assertEquals(2, names(dets).size());
        click(dets, R.id.cb_zamena);
        click(dets, R.id.sw_notif);
        dets.goFAB(null);
        waitUntil(() -> !dets.ACTIVE_DB);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Проверка", "Без напоминания")), new java.util.HashSet<>(names(dets)));
    }

    @Test
    public void eventListLoadsFifteenAPageThenTheNext() throws Exception {
        String login = signedInWithCar();
        // Twenty events make one full page of fifteen and a second page of five.
        for (int i = 0; i < 20; i++) seed("events", login, "evName", "Событие " + i, "evDateTo", "2000000000");
        Events list = start(Events.class, null);
        waitUntil(() -> names(list).size() == 15 && !list.ACTIVE_DB);
        // After the delete, 19 events remain and 14 are shown. The next page must bring the other
        // 5, giving 19 with none skipped or repeated.
        popup(list, row(list, names(list).get(0)), R.id.delete); // the rows after it move up by one
        waitUntil(() -> names(list).size() == 14);
        scrolled(list.scroll_list);
        waitUntil(() -> names(list).size() == 19 && !list.ACTIVE_DB);
        // At the end of the data, a further scroll starts no load, so ACTIVE_DB stays false.
        scrolled(list.scroll_list);
        assertFalse(list.ACTIVE_DB);

        // Each consumable has a time reminder with a count of 12, which decides the day wording
        // checked on the first row.
        for (int i = 0; i < 20; i++) seed("rashodniki", login, "name", "Деталь " + i, "notif_status", "1", "notif_time_stat", "1", "notif_time_count", "12");
        Rashodniki dets = start(Rashodniki.class, null);
        waitUntil(() -> names(dets).size() == 15 && !dets.ACTIVE_DB);
        View first = row(dets, names(dets).get(0));
        assertEquals(str(R.string.f_his_day6), text(first, R.id.tv_day_ost_text)); // 12 days left
        popup(dets, first, R.id.delete);
        waitUntil(() -> names(dets).size() == 14);
        scrolled(dets.scroll_list);
        waitUntil(() -> names(dets).size() == 19 && !dets.ACTIVE_DB);
    }

    // ---- helpers

    private static java.util.List<Map<String, String>> mine(String table, String login) {
        // Rows are matched by the user's _id, so rows for any of the user's cars count.
        java.util.List<Map<String, String>> rows = new java.util.ArrayList<>();
        for (Map<String, String> r : Backend.table(table))
            if (user(login).get("_id").equals(r.get("_user"))) rows.add(r);
        return rows;
    }

    /** A row of the user's (and first car's) stored on the backend stand-in, dated now. */
    private static void seed(String table, String login, String... fields) {
        // The evColor and rating defaults go in first, so fields given by the caller override
        // them. date_add is now, in seconds.
        Map<String, String> r = new java.util.HashMap<>();
        r.put("_user", user(login).get("_id"));
        r.put("_car", car(login).get("_id"));
        r.put("date_add", String.valueOf(System.currentTimeMillis() / 1000));
        r.put("evColor", "ff774433");
        r.put("rating", "3");
        for (int i = 0; i < fields.length; i += 2) r.put(fields[i], fields[i + 1]);
        Backend.insert(table, r);
    }

    /** The names the list shows (its rows with a badge letter; not the promotions between them). */
    private static java.util.List<String> names(Activity a) {
        return names(a, R.id.tv_name);
    }

    private static java.util.List<String> names(Activity a, int id) {
        LinearLayout ll = a.findViewById(R.id.ll_list);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) {
            // When names are wanted, a child counts only if it has tv_name_kat. Otherwise it
            // counts only if it has the requested view. Children without it are skipped.
            if (ll.getChildAt(i).findViewById(id == R.id.tv_name ? R.id.tv_name_kat : id) != null)
                names.add(text(ll.getChildAt(i), id));
        }
        return names;
    }

    /** Scrolls the list to its end and tells its scroll listeners, as the next drawn frame does. */
    private static void scrolled(View list) throws Exception {
        // Scrolls far past any content so the view sits at its end.
        list.scrollTo(0, 1000000);
        // dispatchOnScrollChanged is reached through reflection with setAccessible, because the
        // test cannot call it directly. Invoking it notifies the tree's scroll-changed listeners.
        java.lang.reflect.Method m = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        m.setAccessible(true);
        m.invoke(list.getViewTreeObserver());
    }

    /** Opens the scanner screen with the Intent given and lets its camera view decode the code; the screen closes. */
    private static void scan(android.content.Intent toScanner, String code) {
        ToolBarcodeScaner scanner = Robolectric.buildActivity(ToolBarcodeScaner.class, toScanner).setup().get();
        // find walks the camera container depth first and delivers the code to the first
        // ZBarScannerView it meets.
        find(scanner.findViewById(R.id.ll_camera), ZBarScannerView.class).deliver(code);
        assertTrue(scanner.isFinishing());
    }

    private static String text(Activity a, int id) {
        // Searching from the decor view covers the whole window, not just the content view.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits until a snackbar with this text shows on the screen. */
    private static void snack(Activity a, String message) {
        waitUntil(() -> {
            // the clock moves too, so that a snackbar already showing animates out for the next one
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return shows(a.getWindow().getDecorView(), message);
        });
    }

    private static boolean shows(View v, String message) {
        // Searches the view tree depth first. Only a snackbar_text view with exactly this text
        // matches, so an older snackbar with other text does not end the wait.
        if (v.getId() == android.support.design.R.id.snackbar_text && message.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), message)) return true;
        return false;
    }

    /** The list row (of ll_list) whose tv_name shows the name, once loaded. */
    private static View row(Activity a, String name) {
        LinearLayout ll = a.findViewById(R.id.ll_list);
        View[] found = new View[1];
        waitUntil(() -> {
            for (int i = 0; i < ll.getChildCount(); i++)
                if (name.equals(((TextView) ll.getChildAt(i).findViewById(R.id.tv_name)).getText().toString()))
                    return (found[0] = ll.getChildAt(i)) != null;
            return false;
        });
        return found[0];
    }

    /** Opens the row's popup menu (iv_menu) and picks the item. */
    private static void popup(Activity a, View row, int itemId) {
        // The popup opens in its own window. Idling the main looper lets it appear before the
        // window roots are searched.
        row.findViewById(R.id.iv_menu).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Windows are searched newest first. The first ListView whose adapter holds a MenuItem
        // with this id gets the click, and the looper is idled so its action runs.
        for (View root : roots()) {
            ListView lv = find(root, ListView.class);
            if (lv == null || lv.getAdapter() == null) continue;
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (lv.getAdapter().getItem(i) instanceof MenuItem && ((MenuItem) lv.getAdapter().getItem(i)).getItemId() == itemId) {
                    lv.performItemClick(null, i, 0);
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    return;
                }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    private static java.util.List<View> roots() {
        android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
        java.util.List<View> views = new java.util.ArrayList<>();
        // Root views are collected from WindowManagerGlobal by their names and then reversed, so
        // the latest added window comes first.
        for (String n : g.getViewRootNames()) views.add(g.getRootView(n));
        java.util.Collections.reverse(views);
        return views;
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first search that returns the first view of the class, or null when the tree has
        // none.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }
}
