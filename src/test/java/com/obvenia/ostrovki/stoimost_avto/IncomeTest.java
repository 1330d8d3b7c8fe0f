/*
 * Drives the eight income forms through Robolectric and checks what reaches Backend's "records"
 * table. A typical test signs a user in with a car, opens a form, fills it, presses the done menu
 * item and then polls the table for the saved row. roundTrip chains open, save and loaded, so a
 * stored record is reopened in edit mode and every filled field must show again. refused checks
 * that an incomplete or malformed form shows its snackbar message and leaves the table size
 * unchanged. Screens are addressed by index n from 0 to 7 and their records by category 101+n, so
 * both numberings must stay in step.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.ExpandableBadgeDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 8 income screens (DohTaxi ... DohOther, categories 101-108): save, read back for editing, their rules. */
public class IncomeTest extends AppTest {

    @Test
    public void taxi() throws Exception {
        // The odometer field's "3" comes back as the passenger count iPassazhirov. The switched-on
        // sw_eda is stored as "1", and the smoking option that was never touched is stored as "0".
        Map<String, String> r = roundTrip(0, DohTaxi.class, R.id.etOdometr, "3", R.id.etMarchA, "Вокзал",
                R.id.etMarchB, "Аэропорт", R.id.sw_eda, true, R.id.etSum, "150.0", R.id.et_comment, "ночь");
        assertEquals("3", r.get("iPassazhirov"));
        assertEquals("1", r.get("iEda"));
        assertEquals("0", r.get("iKurit"));
    }

    @Test
    public void arenda() throws Exception {
        // etNotifDay is stored as iPeriodDay. Without it the save is refused with
        // err_arenda_period, as formChecksRefuseWithTheirMessage shows.
        Map<String, String> r = roundTrip(1, DohArenda.class, R.id.etNomer, "+79001234567", R.id.etOdomA, "1000.0",
                R.id.etOdomB, "1200.0", R.id.etNotifDay, "30", R.id.etDoc, "Договор 7", R.id.etSum, "2000.0");
        assertEquals("30", r.get("iPeriodDay"));
    }

    @Test
    public void kurer() throws Exception {
        // Both switches land in the single iOptions field as their codes separated by a space.
        Map<String, String> r = roundTrip(2, DohKurer.class, R.id.etNomer, "555", R.id.etMarchA, "Склад",
                R.id.etMarchB, "Офис", R.id.sw_srochno, true, R.id.sw_cennoe, true, R.id.etSum, "300.0");
        assertEquals("2 4", r.get("iOptions"));
    }

    @Test
    public void lichVod() throws Exception {
        Map<String, String> r = roundTrip(3, DohLichVod.class, R.id.etNomer, "777", R.id.et_odomA, "1500.0",
                R.id.et_odomB, "1600.0", R.id.etDoc, "Путевой лист", R.id.etSum, "900.0");
        assertEquals("Путевой лист", r.get("iDoc"));
    }

    @Test
    public void pr() throws Exception {
        // rb_magnit is stored as type "1". The hood and roof switches become the placement codes
        // "5 7" in iRaspologenie.
        Map<String, String> r = roundTrip(4, DohPR.class, R.id.rb_magnit, true, R.id.sw_kopot, true,
                R.id.sw_krysha, true, R.id.etNotifDay, "14", R.id.etSum, "500.0");
        assertEquals("1", r.get("iType"));
        assertEquals("5 7", r.get("iRaspologenie"));
    }

    @Test
    public void gruz() throws Exception {
        // sw_srotchoe alone gives option code "2".
        Map<String, String> r = roundTrip(5, DohGruz.class, R.id.etNomer, "888", R.id.etMarshrA, "Порт",
                R.id.etMarshrB, "Завод", R.id.sw_srotchoe, true, R.id.etSum, "4000.0");
        assertEquals("2", r.get("iOptions"));
    }

    @Test
    public void jobs() throws Exception {
        // The two job switches are stored as "3 9" in iJobs, next to the free-text job typed into
        // etSvoe.
        Map<String, String> r = roundTrip(6, DohJobs.class, R.id.sw_sneg, true, R.id.sw_sliv, true,
                R.id.etSvoe, "уборка", R.id.etSum, "700.0");
        assertEquals("3 9", r.get("iJobs"));
    }

    @Test
    public void other() throws Exception {
        // This screen needs only a comment and a sum.
        Map<String, String> r = roundTrip(7, DohOther.class, R.id.et_comment, "подарок", R.id.etSum, "100.0");
        assertEquals("100.0", r.get("iSumm"));
    }

    @Test
    public void formChecksRefuseWithTheirMessage() throws Exception {
        // Each call starts from an empty form with only the listed fields filled. Once taxi has a
        // passenger count, the next failing check is the missing sum. With both its period and its
        // placement missing, the PR screen reports the period first.
        refused(DohTaxi.class, R.string.err_taxi_passazh);
        refused(DohTaxi.class, R.string.fuel_err_summ_non, R.id.etOdometr, "2");
        refused(DohArenda.class, R.string.err_arenda_period);
        refused(DohKurer.class, R.string.fuel_err_summ_non);
        refused(DohPR.class, R.string.err_pr_time);
        refused(DohPR.class, R.string.err_pr_mesto, R.id.etNotifDay, "7", R.id.etSum, "10");
        refused(DohJobs.class, R.string.err_jobs_non, R.id.etSum, "10");
        refused(DohOther.class, R.string.err_comment);
    }

    @Test
    public void aLoneDecimalPointIsRefusedNotACrash() throws Exception {
        // A sum or odometer of just "." must produce a message instead of a crash. Some screens
        // treat it as no sum (fuel_err_summ_non), others report the generic f_error. The other
        // fields are filled so that the dot is the only fault left.
        refused(DohTaxi.class, R.string.f_error, R.id.etOdometr, "2", R.id.etSum, ".");
        refused(DohArenda.class, R.string.f_error, R.id.etNotifDay, "30", R.id.etOdomA, ".", R.id.etSum, "10");
        refused(DohKurer.class, R.string.fuel_err_summ_non, R.id.etSum, ".");
        refused(DohLichVod.class, R.string.f_error, R.id.et_odomB, ".", R.id.etSum, "10");
        refused(DohPR.class, R.string.f_error, R.id.etNotifDay, "7", R.id.sw_kopot, true, R.id.etSum, ".");
        refused(DohGruz.class, R.string.fuel_err_summ_non, R.id.etSum, ".");
        refused(DohJobs.class, R.string.fuel_err_summ_non, R.id.etSvoe, "уборка", R.id.etSum, ".");
        refused(DohOther.class, R.string.fuel_err_summ_non, R.id.et_comment, "подарок", R.id.etSum, ".");
    }

    @Test
    public void editUpdatesAndCopyAddsANewRecord() throws Exception {
        // r is the map object held in Backend.table("records"), so waiting on it sees the edit
        // applied in place. The count of 1 proves that edit did not add a row.
        String car = car(signedInWithCar()).get("_id");
        Map<String, String> r = save(open(7, DohOther.class), car, 108, 1, R.id.et_comment, "чаевые", R.id.etSum, "50.0");
        Activity e = loaded(DohOther.class, r, R.string.PUTEXTRA_EDIT);
        type(e, R.id.etSum, "75.0");
        shadowOf(e).clickMenuItem(R.id.menu_done);
        waitUntil(() -> "75.0".equals(r.get("iSumm")));
        assertEquals(1, records(car, 108).size());

        // Copy reopens the edited record and saves it as a second row. That row carries the edited
        // sum 75.0 and the original comment.
        Activity c = loaded(DohOther.class, r, R.string.PUTEXTRA_COPY);
        shadowOf(c).clickMenuItem(R.id.menu_done);
        waitUntil(() -> records(car, 108).size() == 2);
        Map<String, String> copy = records(car, 108).get(1);
        assertEquals("75.0", copy.get("iSumm"));
        assertEquals("чаевые", copy.get("iComment"));
    }

    @Test
    public void eventChosenInTheSpinnerIsStored() throws Exception {
        String login = signedInWithCar();
        EventAdd ev = start(EventAdd.class, null);
        type(ev, R.id.et_name, "Рейс");
        shadowOf(ev).clickMenuItem(R.id.menu_done);
        List<Map<String, String>> events = Backend.table("events");
        // The event counts as saved once the newest row of the events table belongs to this user.
        // Its _id is the value the income record must then refer to.
        waitUntil(() -> !events.isEmpty() && user(login).get("_id").equals(events.get(events.size() - 1).get("_user")));
        String event = events.get(events.size() - 1).get("_id");

        Activity a = open(6, DohJobs.class);
        Spinner sp = a.findViewById(R.id.sp_event);
        // The spinner has two entries once events are loaded. After selecting 0 and then 1, index
        // 1 is current, and save must store the event created above as idMyEvent.
        waitUntil(() -> sp.getCount() == 2);
        sp.setSelection(0);
        sp.setSelection(1);
        Map<String, String> r = save(a, car(login).get("_id"), 107, 1, R.id.etSvoe, "такси", R.id.etSum, "20.0");
        assertEquals(event, r.get("idMyEvent"));
    }

    @Test
    public void routeFieldSuggestsEarlierRoutes() throws Exception {
        String car = car(signedInWithCar()).get("_id");
        // One earlier save makes "Порт" a known route. Typing its first letter on a new form must
        // give an adapter with exactly that one suggestion. The adapter can be missing at first,
        // hence the null check.
        save(open(5, DohGruz.class), car, 106, 1, R.id.etMarshrA, "Порт", R.id.etSum, "10.0");
        Activity a = open(5, DohGruz.class);
        type(a, R.id.etMarshrA, "П");
        AutoCompleteTextView route = a.findViewById(R.id.etMarshrA);
        waitUntil(() -> route.getAdapter() != null && route.getAdapter().getCount() == 1);
        assertEquals("Порт", route.getAdapter().getItem(0).toString());
    }

    /** Adds a record on screen n for a new user's car, then opens it as History does for editing and checks the form. */
    private Map<String, String> roundTrip(int n, Class<? extends Activity> cls, Object... fields) throws Exception {
        // The car is new, so the record saved on screen n is the first of category 101+n, and
        // count is 1.
        String car = car(signedInWithCar()).get("_id");
        Map<String, String> r = save(open(n, cls), car, 101 + n, 1, fields);
        Activity e = loaded(cls, r, R.string.PUTEXTRA_EDIT);
        // Fields come as id/value pairs. A String value must reappear as the view's text. Any
        // other value stands for a switch that was set on, so the view must be checked.
        for (int i = 0; i < fields.length; i += 2) {
            View v = e.findViewById((Integer) fields[i]);
            if (fields[i + 1] instanceof String) assertEquals(fields[i + 1], ((TextView) v).getText().toString());
            else assertTrue(((CompoundButton) v).isChecked());
        }
        return r;
    }

    /** Screen n (0-7) for a new record: the drawer's incomes item 1001+n and Statistic's quick add (hot item n) open it. */
    private <T extends Activity> T open(int n, Class<T> cls) {
        // With n stored as the hot item, Statistic's floating button opens the same screen as the
        // n-th incomes sub-item in the drawer, so both paths get checked against cls.
        prefs().edit().putInt(str(R.string.SETTING_HOT_ITEM), n).apply();
        Statistic st = start(Statistic.class, null);
        // Drawer position 2 is the expandable incomes group. Its sub-items are indexed in the same
        // order as the screen numbers.
        ExpandableBadgeDrawerItem incomes = (ExpandableBadgeDrawerItem) st.myMenu.result.getDrawerItem(2);
        IDrawerItem item = incomes.getSubItems().get(n);
        st.myMenu.result.getOnDrawerItemClickListener().onItemClick(null, 0, item);
        assertEquals(cls.getName(), started(st).getComponent().getClassName());
        // This second started intent, from the floating button, is the one the returned activity
        // is built from.
        st.goFloatAB(null);
        return Robolectric.buildActivity(cls, started(st)).setup().get();
    }

    private static Intent started(Activity a) {
        Intent i;
        // Intents to WhatsNew are skipped, so the caller gets the first intent to any other
        // screen.
        do i = next(a); while (i.getComponent().getClassName().equals(WhatsNew.class.getName()));
        return i;
    }

    /** Fills the fields (id, text or id, true for a switch), presses done and returns the count-th record of the car. */
    private Map<String, String> save(Activity a, String car, int cat, int count, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof String) type(a, (Integer) fields[i], (String) fields[i + 1]);
            else ((CompoundButton) a.findViewById((Integer) fields[i])).setChecked(true);
        }
        shadowOf(a).clickMenuItem(R.id.menu_done);
        // The wait ends only when exactly count records of this car and category exist. Rows are
        // taken in table order, so index count-1 is the newest.
        waitUntil(() -> records(car, cat).size() == count);
        return records(car, cat).get(count - 1);
    }

    /** Opens the record as History does (PUTEXTRA_ID + the edit or copy flag) and waits for it to be shown. */
    private Activity loaded(Class<? extends Activity> cls, Map<String, String> r, int flag) {
        Intent intent = new Intent(context(), cls);
        // The record's _id is stored as a string but passed to the screen as an int extra.
        intent.putExtra(str(R.string.PUTEXTRA_ID), Integer.parseInt(r.get("_id")));
        intent.putExtra(str(flag), true);
        Activity a = start(cls, intent);
        // A non-empty etSum shows that the record has been read back into the form. Every income
        // form has this field.
        waitUntil(() -> ((TextView) a.findViewById(R.id.etSum)).length() > 0);
        return a;
    }

    private static List<Map<String, String>> records(String car, int cat) {
        List<Map<String, String>> out = new ArrayList<>();
        // The scan holds the Backend class monitor, so it cannot interleave with code that
        // synchronises on the same class.
        synchronized (Backend.class) {
            for (Map<String, String> r : Backend.table("records"))
                if (car.equals(r.get("_car")) && String.valueOf(cat).equals(r.get("_cat"))) out.add(r);
        }
        return out;
    }

    /** A form left incomplete or with a bad number (fields as in save): done shows the message and nothing is sent. */
    private void refused(Class<? extends Activity> cls, int message, Object... fields) {
        // The table size before the attempt is the baseline that must still hold after the refused
        // save.
        int before = Backend.table("records").size();
        Activity a = start(cls, null);
        for (int i = 0; i < fields.length; i += 2)
            if (fields[i + 1] instanceof String) type(a, (Integer) fields[i], (String) fields[i + 1]);
            else ((CompoundButton) a.findViewById((Integer) fields[i])).setChecked(true);
        shadowOf(a).clickMenuItem(R.id.menu_done);
        View[] bar = new View[1];
        // Polls the window for the design library's snackbar text view. The one-element array
        // carries the found view out of the lambda.
        waitUntil(() -> (bar[0] = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text)) != null);
        assertEquals(str(message), ((TextView) bar[0]).getText().toString());
        assertEquals(before, Backend.table("records").size());
    }
}
