/*
 * Tests the History list, its filter panel, row menus and the HisItem card screen under
 * Robolectric. Records are added through the DohOther and RasRemont forms with their dates set to
 * fixed times from T0, so list order and period filters do not depend on the clock. Other
 * categories, events, plans and consumables are inserted into Backend directly. openHistory waits
 * for History's ACTIVE_DB flag to clear before rows are read. Cards are built from the Intent that
 * the tapped row started.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTest {

    /**
     * One day in milliseconds, used to space record dates.
     */
    private static final long DAY = 86400000L;
    /**
     * A fixed instant in milliseconds that every dated record is offset from.
     */
    private static final long T0 = 1700000000000L;

    /** The car's records as History lists them, newest first; pull to refresh brings a new one. */
    @Test
    public void listsTheCarsRecordsNewestFirstAndRefreshes() throws Exception {
        signedInWithCar();
        addOther(100, T0);
        // The repair is a day later than the income, so it must be listed first.
        addRepair(700, T0 + DAY, "");
        History h = openHistory();
        assertEquals(2, rows(h).size());
        assertEquals(str(R.string.f_remont), rowName(h, 0));
        // The income's sum is shown with two decimals.
        assertEquals("100.00", rowSum(h, 1));
        addOther(50, T0 + 2 * DAY);
        // Calls the refresh handler directly, as the pull-to-refresh gesture would.
        h.onRefresh();
        waitUntil(() -> rows(h).size() == 3);
        assertEquals(str(R.string.f_protchee), rowName(h, 0));
    }

    /** A record of every category: a page holds LIMIT_PERIOD rows, scrolling to the end loads the rest; each row opens its card. */
    @Test
    public void everyCategoryPagesInAndOpensItsCard() throws Exception {
        signedInWithCar();
        addOther(10, T0);
        // The last stored row, the income just added, serves as a template so each inserted copy
        // keeps its user and car. Only category, date, fuel type and volume are replaced.
        Map<String, String> first = Backend.table("records").get(Backend.table("records").size() - 1);
        int[] cats = {101, 102, 103, 104, 105, 106, 107, 108, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213};
        for (int n = 0; n < cats.length; n++) {
            Map<String, String> r = new HashMap<>(first);
            // Each copy is dated a minute after the one before it, starting one minute after T0,
            // in seconds.
            r.putAll(fields("_cat", "" + cats[n], "_date", String.valueOf(T0 / 1000 + (n + 1) * 60), "iFuelType", "1", "iVolume", "10"));
            Backend.insert("records", r);
        }
        History h = openHistory();
        // 21 copies plus the template make 22 rows, of which the first page shows LIMIT_PERIOD.
        assertEquals(h.LIMIT_PERIOD, rows(h).size());
        h.scroll_list.scrollTo(0, 1000000);
        // After scrolling, the scroll-changed event is dispatched through reflection to start the
        // next page load.
        ReflectionHelpers.callInstanceMethod(h.scroll_list.getViewTreeObserver(), "dispatchOnScrollChanged");
        waitUntil(() -> rows(h).size() == 22);
        // dbColl must count all 22 rows once loading is complete.
        assertEquals(22, h.dbColl);
        for (View row : rows(h)) {
            row.findViewById(R.id.ll_click).performClick();
            // Each row's tap must start HisItem, and the card built from that Intent must show one
            // item.
            HisItem card = Robolectric.buildActivity(HisItem.class, next(h)).setup().get();
            waitUntil(() -> list(card).getChildCount() == 1);
        }
    }

    /** The panel's period, categories and sums filter the list, and the filter is kept for the next visit. */
    @Test
    public void filterByPeriodCategoriesAndSumIsKept() throws Exception {
        signedInWithCar();
        addOther(100, T0);
        addOther(900, T0 + 10 * DAY);
        addRepair(300, T0 + 10 * DAY, "");
        addRepair(800, T0 + 20 * DAY, "");
        History h = openHistory();
        assertEquals(4, rows(h).size());
        shadowOf(h).clickMenuItem(R.id.menu_filtr);
        // Advances the main looper by one simulated second so the panel finishes opening before
        // the bar is touched.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the panel opens
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) // a tap on the bar's lower thumb
            h.rangeSeekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 0, 5, 0));
        assertEquals("1000000", h.et_summ_to.getText().toString());
        // Of the four records, this period keeps only the two dated T0 + 10 days.
        pickDate(h, true, T0 + 5 * DAY);
        pickDate(h, false, T0 + 10 * DAY); // the last day counts whole
        type(h, R.id.et_summ_from, "200");
        type(h, R.id.et_summ_to, "850");
        click(h, R.id.cb108);
        click(h, R.id.fab);
        waitUntil(() -> !h.ACTIVE_DB);
        // With sums from 200 to 850 the 900 income is dropped, and cb108 is unchecked, so only the
        // 300 repair remains.
        assertEquals(1, rows(h).size());
        assertEquals("300.00", rowSum(h, 0));

        // A new History instance must restore the saved filter: the same one row, cb108 off, cb206
        // on, and an upper sum of 850.
        History again = openHistory();
        assertEquals(1, rows(again).size());
        assertFalse(again.cb108.isChecked());
        assertTrue(again.cb206.isChecked());
        assertEquals("850", again.et_summ_to.getText().toString());
    }

    /** Row menu: edit opens the record's screen in edit mode, copy without PRO offers PRO, delete removes it. */
    @Test
    public void rowMenuEditsCopiesAndDeletes() throws Exception {
        signedInWithCar();
        addOther(100, T0);
        addRepair(300, T0 + DAY, "");
        History h = openHistory();
        // The last stored row is the repair, which is newer and so shown as row 0.
        int id = Integer.parseInt(Backend.table("records").get(Backend.table("records").size() - 1).get("_id"));

        rowMenu(h, 0, R.id.rename);
        Intent edit = next(h);
        assertEquals(RasRemont.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra(str(R.string.PUTEXTRA_ID), 0));
        assertTrue(edit.getBooleanExtra(str(R.string.PUTEXTRA_EDIT), false));

        // Without PRO, copy shows the PRO offer; its positive button must open ToolPaymentPro.
        rowMenu(h, 0, R.id.copy);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.f_pro_text), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ToolPaymentPro.class.getName(), next(h).getComponent().getClassName());
        // With PRO set, the same menu item must start RasRemont with the copy flag.
        prefs().edit().putBoolean(str(R.string.APP_PREFERENCES_GLOBAL_PRO), true).apply();
        rowMenu(h, 0, R.id.copy);
        Intent copy = next(h);
        assertEquals(RasRemont.class.getName(), copy.getComponent().getClassName());
        assertTrue(copy.getBooleanExtra(str(R.string.PUTEXTRA_COPY), false));

        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the delete waits, as behind a page load
        rowMenu(h, 0, R.id.delete);
        rows(h).get(1).findViewById(R.id.iv_menu).performClick(); // another row's menu opens meanwhile
        ShadowPausedAsyncTask.reset();
        // The held delete runs only after the executor is reset and another row's menu has opened;
        // afterwards one row, the income, must remain.
        held.forEach(Runnable::run);
        waitUntil(() -> rows(h).size() == 1);
        assertNull(Backend.find("records", id));
        assertEquals(str(R.string.f_protchee), rowName(h, 0));
    }

    /** The quick-add button opens the add screen of the hot item (fuel by default). */
    @Test
    public void quickAddOpensTheHotItemsScreen() throws Exception {
        signedInWithCar();
        History h = openHistory();
        click(h, R.id.floatAB);
        assertEquals(RasToplivo.class.getName(), next(h).getComponent().getClassName());
    }

    /** A History row opens its card; a repair done by a service shows the service; the card edits, copies, deletes. */
    @Test
    public void rowOpensTheRepairCardWithItsService() throws Exception {
        signedInWithCar();
        // A service name makes the card show its address block with that name.
        addRepair(300, T0, "Автосервис 1");
        History h = openHistory();
        rows(h).get(0).findViewById(R.id.ll_click).performClick();
        HisItem card = Robolectric.buildActivity(HisItem.class, next(h)).setup().get();
        waitUntil(() -> list(card).getChildCount() == 1);
        View v = list(card).getChildAt(0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_addr).getVisibility());
        assertEquals("Автосервис 1", ((TextView) v.findViewById(R.id.tv_service_name)).getText().toString());

        shadowOf(card).clickMenuItem(R.id.edit);
        Intent edit = next(card);
        assertEquals(RasRemont.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra(str(R.string.PUTEXTRA_EDIT), false));
        shadowOf(card).clickMenuItem(R.id.copy);
        assertEquals(str(R.string.f_pro_text), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The id is read before deleting, since the card finishes afterwards.
        int id = card.mITEM_ID;
        shadowOf(card).clickMenuItem(R.id.delete);
        waitUntil(card::isFinishing);
        assertNull(Backend.find("records", id));
    }

    /** Events (404), Plans (901) and Consumables (902) open their items' cards. */
    @Test
    public void eventPlanAndConsumableOpenTheirCards() throws Exception {
        String login = signedInWithCar();
        // Items are inserted with the user and car ids of the signed-in login, and all dates are
        // epoch seconds.
        String user = user(login).get("_id"), car = car(login).get("_id");
        Backend.insert("events", fields("_user", user, "evName", "Отпуск", "evDesc", "Море",
                "evColor", "ff2196f3", "evDateFrom", "1700000000", "evDateTo", "1700900000", "evDateAdd", "1700000000"));
        Backend.insert("plans", fields("_user", user, "_car", car, "_cat", "901", "name", "Ремень",
                "description", "заменить", "date_to", "1900000000", "status", "0", "zatratj", "1", "date_add", "1700000000"));
        Backend.insert("rashodniki", fields("_user", user, "_car", car, "_cat", "902", "name", "Фильтр",
                "action", "0", "odometr", "1500", "notif_status", "1", "rating", "4", "barcode", "", "date_add", "1700000000"));
        assertEquals("Отпуск", cardFrom(Events.class));
        assertEquals("Ремень", cardFrom(Plans.class));
        assertEquals("Фильтр", cardFrom(Rashodniki.class));
    }

    // ---- helpers ----

    /** Opens History as the drawer's item 4 does, and waits for the first page. */
    private History openHistory() {
        // Started with a plain Intent that has no extras.
        History h = start(History.class, new Intent(context(), History.class));
        // ACTIVE_DB is true while History is loading, so rows are read only after it clears.
        waitUntil(() -> !h.ACTIVE_DB);
        return h;
    }

    private static LinearLayout list(Activity a) {
        return a.findViewById(R.id.ll_list);
    }

    /** History's record rows; the ads that ToolLoadPR puts in the list (no sum) are left out. */
    private static List<View> rows(History h) {
        List<View> rows = new ArrayList<>();
        // Only children that have tv_summa count, so the indices used by rowName and rowSum refer
        // to records only.
        for (int i = 0; i < list(h).getChildCount(); i++)
            if (list(h).getChildAt(i).findViewById(R.id.tv_summa) != null) rows.add(list(h).getChildAt(i));
        return rows;
    }

    private static String rowName(History a, int n) {
        return ((TextView) rows(a).get(n).findViewById(R.id.tv_name)).getText().toString();
    }

    private static String rowSum(History a, int n) {
        return ((TextView) rows(a).get(n).findViewById(R.id.tv_summa)).getText().toString();
    }

    /** Opens row n's ⋮ menu and picks an item of its popup. */
    private static void rowMenu(History h, int n, int item) {
        rows(h).get(n).findViewById(R.id.iv_menu).performClick();
        // The popup's content is a ListView whose adapter items are MenuItems; the one with the
        // wanted id is clicked, and none is clicked if no id matches.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item)
                list.performItemClick(null, i, i);
        // Idling runs the chosen action before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the filter's date through the panel's date picker. */
    private static void pickDate(History h, boolean from, long ms) {
        // The handler is called directly, with a null View.
        if (from) h.onFiltrDateFrom(null); else h.onFiltrDateTo(null);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Calendar's month is zero-based like DatePicker's, so it is passed unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds an "other income" through DohOther at the given time. */
    private static void addOther(int sum, long ms) {
        // Takes the size of the whole table and waits for one more row, whatever the category or
        // car.
        int n = Backend.table("records").size();
        DohOther d = start(DohOther.class, null);
        type(d, R.id.et_comment, "доход " + sum);
        type(d, R.id.etSum, "" + sum);
        // The date is set on the form's myDate before saving, without using the pickers.
        d.myDate.dateAndTime.setTimeInMillis(ms);
        shadowOf(d).clickMenuItem(R.id.menu_done);
        waitUntil(() -> Backend.table("records").size() == n + 1);
    }

    /** Adds a repair through RasRemont at the given time, done by the named service ("" = none). */
    private static void addRepair(int sum, long ms, String service) {
        int n = Backend.table("records").size();
        RasRemont r = start(RasRemont.class, null);
        type(r, R.id.etOdometr, "1600");
        type(r, R.id.etSum, "" + sum);
        type(r, R.id.etServiceName, service);
        // The date is set as in addOther, after the fields are typed and before done is pressed.
        r.myDate.dateAndTime.setTimeInMillis(ms);
        shadowOf(r).clickMenuItem(R.id.menu_done);
        waitUntil(() -> Backend.table("records").size() == n + 1);
    }

    /** Opens the list screen, taps its first row, and returns the name on the card that opens. */
    private static String cardFrom(Class<? extends Activity> screen) {
        Activity list = start(screen, null);
        View[] row = new View[1];
        // Waits until the first child's ll_click carries the item id tag, and keeps that view for
        // the tap.
        waitUntil(() -> list(list).getChildCount() > 0
                && (row[0] = list(list).getChildAt(0).findViewById(R.id.ll_click)).getTag(R.integer.f_tag_item_id) != null);
        row[0].performClick();
        HisItem card = Robolectric.buildActivity(HisItem.class, next(list)).setup().get();
        waitUntil(() -> list(card).getChildCount() == 1);
        return ((TextView) list(card).getChildAt(0).findViewById(R.id.tv_name)).getText().toString();
    }

    /**
     * kv holds keys and values in turn; a repeated key keeps its last value.
     */
    private static Map<String, String> fields(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}
