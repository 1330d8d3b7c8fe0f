/*
 * Tests the expense entry screens under Robolectric by filling their forms and then reading the
 * stored rows straight from Backend's "records" table. Before each test, signIn signs in with a
 * car and keeps its id and owner, and the record and count lookups filter rows by that car and a
 * category. Most tests follow the saveAndReload path: start a screen, fill it through fill, wait
 * for the row, reopen it through open with the edit extra, and compare every field. The other
 * tests cover refused sums, event links kept on edit, edit versus copy, receipt QR input, fuel
 * tanks and grades, and the calculator and date pickers.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 13 expense screens: a new record saved for the current car, then opened for editing as History does. */
public class ExpenseTest extends AppTest {

    /**
     * Both are set by signIn before each test. record and count compare car as a string with each
     * row's "_car", and user goes into events and records that tests insert directly.
     */
    private String car, user;

    /** The newest stored record of the category for the signed-in user's car. */
    private Map<String, String> record(int cat) {
        // Keeps the last match in the order Backend.table returns rows, so later matches replace
        // earlier ones. It stays null while nothing matches, which is the condition the waits poll
        // on.
        Map<String, String> last = null;
        for (Map<String, String> r : Backend.table("records"))
            if (String.valueOf(cat).equals(r.get("_cat")) && car.equals(r.get("_car"))) last = r;
        return last;
    }

    /**
     * Uses the same category and car test as record. Tests use it to show that a refused save
     * stored nothing and that an edit did not add a row.
     */
    private int count(int cat) {
        int n = 0;
        for (Map<String, String> r : Backend.table("records"))
            if (String.valueOf(cat).equals(r.get("_cat")) && car.equals(r.get("_car"))) n++;
        return n;
    }

    /**
     * The view must be a TextView or a subclass such as EditText; any other view fails the cast.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A box's or switch's state, or a field's text. */
    private static Object value(Activity a, int id) {
        View v = a.findViewById(id);
        // CompoundButton is checked first because it extends TextView, so a checkbox would
        // otherwise be read by its label instead of its state. The result is boxed so it equals
        // the Boolean handed to fill.
        return v instanceof CompoundButton ? (Object) ((CompoundButton) v).isChecked() : text(a, id);
    }

    /** Fills (view id, text or checked) pairs and presses done. */
    private static void fill(Activity a, Object... idText) {
        // idText alternates view id and value, e.g. (R.id.etSum, "300.0", R.id.cb_cb_moy_salon,
        // true). A Boolean sets a CompoundButton and any other value is typed as text.
        for (int k = 0; k < idText.length; k += 2)
            if (idText[k + 1] instanceof Boolean)
                ((CompoundButton) a.findViewById((Integer) idText[k])).setChecked((Boolean) idText[k + 1]);
            else type(a, (Integer) idText[k], (String) idText[k + 1]);
        // Done is pressed only after every pair is set, so the save reads the final values.
        shadowOf(a).clickMenuItem(R.id.menu_done);
    }

    /** The screen as History's edit (or copy) opens it, once the record has been loaded into the first field. */
    private static <T extends Activity> T open(Class<T> cls, Map<String, String> r, String extra, int id, String shown) {
        // The row stores "_id" as a string, so it is parsed to the int extra. The extra key is the
        // edit or copy flag and is set to true.
        Intent i = new Intent(context(), cls).putExtra(str(R.string.PUTEXTRA_ID), Integer.parseInt(r.get("_id")))
                .putExtra(extra, true);
        T a = start(cls, i);
        // The record loads after start returns, so this waits until the marker field shows the
        // expected text; checking other fields before that could find them still empty.
        waitUntil(() -> text(a, id).equals(shown));
        return a;
    }

    @Before
    public void signIn() throws Exception {
        // The row returned for the signed-in login supplies "_id" and "_user".
        Map<String, String> c = car(signedInWithCar());
        car = c.get("_id");
        user = c.get("_user");
    }

    /**
     * Starts the screen directly with the extra that the drawer sends (or with the given Intent), fills the pairs and saves; checks the record
     * is stored for the car, then opens it for editing as History does and checks every field shows what was
     * entered. Returns the edit screen.
     */
    private <T extends Activity> T saveAndReload(Class<T> cls, Intent from, int cat, Object... idText) {
        // With no Intent given, the screen gets ITEM_PARAM_STATUS set to true.
        T a = start(cls, from != null ? from : new Intent(context(), cls).putExtra(str(R.string.ITEM_PARAM_STATUS), true));
        Spinner tanks = a.findViewById(R.id.sp_fuel_type);
        // Only screens that have sp_fuel_type wait for its entries before typing. On other screens
        // findViewById returns null and the wait is skipped.
        if (tanks != null) waitUntil(() -> tanks.getCount() > 0);
        fill(a, idText);
        // The row is polled for because the save may finish after done is pressed.
        waitUntil(() -> record(cat) != null);
        // The first pair also serves as the marker that loading has finished, so it must be a text
        // field. A Boolean there would fail the String cast.
        T e = open(cls, record(cat), str(R.string.PUTEXTRA_EDIT), (Integer) idText[0], (String) idText[1]);
        // Each value must come back exactly as entered, so texts are given in their stored form,
        // e.g. "1600.0" rather than "1600".
        for (int k = 0; k < idText.length; k += 2) assertEquals(idText[k + 1], value(e, (Integer) idText[k]));
        return e;
    }

    @Test
    public void fuelFromStatisticQuickAdd() {
        // The test uses the Intent that Statistic's floating button actually launched, not a new
        // one, so the quick-add path itself is what gets saved.
        Statistic st = start(Statistic.class, null);
        click(st, R.id.floatAB);
        Intent quickAdd = next(st);
        assertEquals(RasToplivo.class.getName(), quickAdd.getComponent().getClassName());
        // Category 201 is the one record and count look up for fuel. The same number is used in
        // every fuel test below.
        saveAndReload(RasToplivo.class, quickAdd, 201, R.id.et_namegjfuel, "Лукойл", R.id.etOdometr, "1600.0",
                R.id.etCost, "50.0", R.id.etVolume, "20.0", R.id.et_sum, "1000.0");
    }

    @Test
    public void washAndItsNameOfferedNextTime() {
        // After this wash is saved, a fresh wash screen is expected to offer "Волна" once "в" is
        // typed.
        saveAndReload(RasMoyka.class, null, 202, R.id.etSum, "300.0", R.id.etServiceName, "Волна", R.id.cb_cb_moy_salon, true);
        RasMoyka b = start(RasMoyka.class, null);
        AutoCompleteTextView name = b.findViewById(R.id.etServiceName);
        name.setText("в");
        // The adapter is filled after the text changes, so the test polls until it has entries.
        waitUntil(() -> name.getAdapter() != null && name.getAdapter().getCount() > 0);
        assertEquals("Волна", name.getAdapter().getItem(0));
    }

    @Test
    public void fine() {
        saveAndReload(RasShtrafj.class, null, 203, R.id.etSum, "500.0", R.id.et_utotcnenie, "12.9", R.id.et_comment, "камера",
                R.id.sw_oplata, false);
    }

    @Test
    public void tyres() {
        saveAndReload(RasShinj.class, null, 204, R.id.etSum, "2000.0", R.id.etOdometr, "1600.0", R.id.etServiceName, "Шинсервис",
                R.id.rbWinter, true, R.id.cb_shi_cb_balans, true, R.id.cb_shi_cb_mat_nippel, true);
    }

    @Test
    public void service() {
        saveAndReload(RasTO.class, null, 205, R.id.etSum, "7000.0", R.id.etOdometr, "1600.0", R.id.etServiceName, "Дилер",
                R.id.rb_to, true, R.id.cbTof_to_cb_to_torm, true, R.id.cbMatf_to_mat_cb_mat_to_mf, true);
    }

    @Test
    public void repair() {
        saveAndReload(RasRemont.class, null, 206, R.id.etSum, "4000.0", R.id.etOdometr, "1600.0", R.id.etJobSvoy, "замена ремня",
                R.id.rb_servis, true);
    }

    @Test
    public void parking() {
        saveAndReload(RasParkovka.class, null, 207, R.id.etSum, "150.0", R.id.etDlit, "3", R.id.etServiceName, "Центр", R.id.rb_day, true);
    }

    @Test
    public void insurance() {
        saveAndReload(RasStrahovka.class, null, 208, R.id.etSum, "9000.0", R.id.etOdometr, "1600.0", R.id.etServiceName, "Росгосстрах",
                R.id.rb_casco, true);
    }

    @Test
    public void diagnostics() {
        saveAndReload(RasDiagnostic.class, null, 209, R.id.etSum, "1200.0", R.id.etOdometr, "1600.0", R.id.etSvoy, "стук",
                R.id.cb_diag_podves, true);
    }

    @Test
    public void leasing() {
        // Category 210 is left to tollRoadEditedInPlaceAndCopiedAsNew, which also covers copying.
        saveAndReload(RasLising.class, null, 211, R.id.etSum, "15000.0", R.id.etOdometr, "1600.0", R.id.etServiceName, "Банк",
                R.id.rb_credit, true);
    }

    @Test
    public void tax() {
        saveAndReload(RasNalog.class, null, 212, R.id.etSum, "2500.0", R.id.etNalog, "Транспортный", R.id.etOdometr, "1600.0",
                R.id.sw_to_notif, true, R.id.etNotifDay, "12");
    }

    @Test
    public void other() {
        saveAndReload(RasOther.class, null, 213, R.id.etSum, "80.0", R.id.etMySvoe, "щётка", R.id.cb_other_taxi, true);
    }

    @Test
    public void emptySumIsRefusedWithItsMessage() {
        // Only the comment is filled, so the sum stays empty and the save must be refused.
        RasShtrafj a = start(RasShtrafj.class, null);
        fill(a, R.id.et_comment, "камера");
        // A one-element array lets the waitUntil lambda pass out the Snackbar text view it finds,
        // since a captured local must be effectively final.
        TextView[] bar = new TextView[1];
        waitUntil(() -> (bar[0] = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text)) != null);
        assertEquals(str(R.string.fuel_err_summ_non), bar[0].getText().toString());
        // A refused save must leave no category-203 row for the car.
        assertEquals(0, count(203));
    }

    /** Each screen with its category and one more field its checks ask for before the sum is read. */
    private static final Object[][] SCREENS = {{RasDiagnostic.class, 209, R.id.etSvoy, "стук"}, {RasDorogi.class, 210, R.id.et_name, "М-11"},
            {RasLising.class, 211, R.id.et_comment, ""}, {RasMoyka.class, 202, R.id.etMyMoyka, "пена"},
            {RasNalog.class, 212, R.id.etNalog, "Транспортный"}, {RasOther.class, 213, R.id.et_comment, ""}, {RasParkovka.class, 207, R.id.etDlit, "2"}};

    @Test
    @SuppressWarnings("unchecked")
    public void loneDecimalPointInSumIsRefused() {
        // For each row of SCREENS, the sum "." must bring up the empty-sum message and store
        // nothing in that row's category.
        for (Object[] s : SCREENS) {
            // SCREENS is Object[][], so casting its class entry is unchecked; the method's
            // annotation suppresses the warning.
            Activity a = start((Class<Activity>) s[0], null);
            // The extra field is filled first so that checks run before the sum is read pass, and
            // the sum message is the one that shows.
            fill(a, s[2], s[3], R.id.etSum, ".");
            TextView[] bar = new TextView[1];
            waitUntil(() -> (bar[0] = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text)) != null);
            assertEquals(str(R.string.fuel_err_summ_non), bar[0].getText().toString());
            assertEquals(0, count((Integer) s[1]));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editKeepsTheEventLinkWhileEventsAreHidden() {
        // The event is stored with only a user and a name; its id is then kept in each record
        // inserted below.
        Map<String, String> ev = new HashMap<>();
        ev.put("_user", user);
        ev.put("evName", "Отпуск");
        String event = Backend.insert("events", ev).get("_id");
        // Events are hidden for every screen in the loop through the APP_SHOW_EVENT preference.
        prefs().edit().putBoolean(str(R.string.APP_SHOW_EVENT), false).apply();
        for (Object[] s : SCREENS) {
            Map<String, String> f = new HashMap<>();
            // Builds each row from space-separated key=value pairs, so no value may contain a
            // space or "=". The values give every screen in SCREENS what its checks ask for.
            for (String kv : ("_cat=" + s[1] + " _car=" + car + " _user=" + user + " _event=" + event
                    + " iSumm=80.0 iType=1 iTrassa=М-11 iNalogName=Транспортный iColTime=2").split(" "))
                f.put(kv.split("=")[0], kv.split("=")[1]);
            Map<String, String> r = Backend.insert("records", f);
            // Each edit screen is opened on its new row, and the sum "80.0" marks the load.
            Activity e = open((Class<Activity>) s[0], r, str(R.string.PUTEXTRA_EDIT), R.id.etSum, "80.0");
            shadowOf(e).clickMenuItem(R.id.menu_done);
            // Reads r again after the save and expects "item_edit" to be "1", so the test relies
            // on r reflecting the stored row.
            waitUntil(() -> "1".equals(r.get("item_edit")));
            // The screen class is the assertion message, so a failure names the screen that
            // dropped the link.
            assertEquals(s[0].toString(), event, r.get("_event"));
        }
    }

    @Test
    public void tollRoadEditedInPlaceAndCopiedAsNew() {
        RasDorogi e = saveAndReload(RasDorogi.class, null, 210, R.id.etSum, "350.0", R.id.et_name, "М-11", R.id.sw_transponder, true);
        // This is the map the edit below is expected to update in place.
        Map<String, String> r = record(210);
        fill(e, R.id.etSum, "400.0");
        waitUntil(() -> "400.0".equals(r.get("iSumm")));
        // Editing must not add a row; 210 still has exactly one.
        assertEquals(1, count(210));
        // The copy is opened from the edited row, so it starts with sum "400.0" and road "М-11".
        RasDorogi c = open(RasDorogi.class, r, str(R.string.PUTEXTRA_COPY), R.id.et_name, "М-11");
        fill(c, R.id.et_name, "ЦКАД");
        waitUntil(() -> count(210) == 2);
        // The copy is now the last match, with the new road name and the edited sum, while r keeps
        // "М-11".
        assertEquals("ЦКАД", record(210).get("iTrassa"));
        assertEquals("400.0", record(210).get("iSumm"));
        assertEquals("М-11", r.get("iTrassa"));
    }

    @Test
    public void fuelReceiptQrGivesSumAndDateOnce() {
        // Built through a controller so the test can stop and restart the same fuel screen around
        // the scanner.
        ActivityController<RasToplivo> ctl = Robolectric.buildActivity(RasToplivo.class).setup();
        RasToplivo a = ctl.get();
        waitUntil(() -> ((Spinner) a.findViewById(R.id.sp_fuel_type)).getCount() > 0);
        click(a, R.id.fabt_qr);
        // The fuel screen is stopped before the scanner starts, as happens when another activity
        // covers it.
        ctl.pause().stop();
        // The scanner is started with the Intent the QR button launched.
        ToolBarcodeScaner s = start(ToolBarcodeScaner.class, next(a));
        String qr = "t=20190129T1245&s=1234.00&fn=9251440300007971&i=141637&fp=4087570038&n=1";
        ((ZBarScannerView) ((FrameLayout) s.findViewById(R.id.ll_camera)).getChildAt(0)).deliver(qr);
        // Delivering one result must make the scanner finish.
        assertTrue(s.isFinishing());
        // Restarting and resuming the fuel screen is when the test expects the receipt to be
        // applied: s=1234.00 shows as "1234.0".
        ctl.restart().resume();
        assertEquals("1234.0", text(a, R.id.et_sum));
        fill(a, R.id.etOdometr, "1600.0");
        waitUntil(() -> record(201) != null);
        // The expected "_date" is 2019-01-29 12:45:00 in the default time zone, in seconds.
        // Calendar.set keeps the current milliseconds, and the integer division by 1000 drops
        // them.
        Calendar t = Calendar.getInstance();
        t.set(2019, 0, 29, 12, 45, 0);
        assertEquals(String.valueOf(t.getTimeInMillis() / 1000), record(201).get("_date"));
        assertEquals("1234.0", record(201).get("iSumm"));
        assertEquals(qr, record(201).get("iQr"));
        waitUntil(() -> text(a, R.id.et_sum).isEmpty()); // the form is cleared for the next entry
        // The receipt is used once: coming back to the form doesn't apply it again, nor does the next entry send it.
        ctl.pause().stop().restart().resume();
        assertEquals("", text(a, R.id.et_sum));
        // The second save uses a volume and sum of its own; its empty iQr shows the receipt text
        // was not stored again.
        fill(a, R.id.etVolume, "10.0", R.id.et_sum, "100.0");
        waitUntil(() -> count(201) == 2);
        assertEquals("", record(201).get("iQr"));
    }

    @Test
    public void fuelOffersTheCarsTanksAndTheirGrades() {
        RasToplivo a = start(RasToplivo.class, null);
        Spinner tanks = a.findViewById(R.id.sp_fuel_type), grades = a.findViewById(R.id.sp_fuel_type_desc);
        // Waits until the grade list is filled and enabled, and lFuelTypeId is as long as the
        // list, so position 2 has an entry.
        waitUntil(() -> grades.getCount() > 1 && grades.isEnabled() && a.lFuelTypeId.size() == grades.getCount());
        assertEquals(1, tanks.getCount());
        // The one tank's label is the petrol name followed by its volume, 50.0.
        assertEquals(str(R.string.f_benzin) + " (V 50.0)", tanks.getItemAtPosition(0));
        grades.setSelection(2);
        String grade = (String) grades.getItemAtPosition(2);
        fill(a, R.id.etOdometr, "1600.0", R.id.etVolume, "20.0", R.id.et_sum, "200.0");
        waitUntil(() -> record(201) != null);
        // The row stores "1" in iFuelType for the car's one tank.
        assertEquals("1", record(201).get("iFuelType"));
        RasToplivo e = open(RasToplivo.class, record(201), str(R.string.PUTEXTRA_EDIT), R.id.etVolume, "20.0");
        // The edit screen must select the same grade text that was picked at position 2.
        waitUntil(() -> grade.equals(((Spinner) e.findViewById(R.id.sp_fuel_type_desc)).getSelectedItem()));
    }

    @Test
    public void fuelEditAndCopyKeepTheRecordsPriceAndRemainder() {
        Map<String, String> c = Backend.find("cars", Integer.parseInt(car));
        c.put("t3", "1"); // a gas tank of 60 l beside the petrol one
        c.put("v3", "60");
        prefs().edit().putInt(str(R.string.DEFAULT_FUEL_TYPE_3), 131).apply(); // a grade remembered from the RU list
        // Saves two refuels of the second tank, at 45.5 and 50.0 a litre; 20 l at each price gives
        // the sums 910.0 and 1000.0.
        for (String[] priceSum : new String[][] {{"45.5", "910.0"}, {"50.0", "1000.0"}}) {
            RasToplivo a = start(RasToplivo.class, null);
            Spinner tanks = a.findViewById(R.id.sp_fuel_type);
            // Two tanks are listed once the car's second tank is added above, and position 1
            // selects it.
            waitUntil(() -> tanks.getCount() == 2);
            tanks.setSelection(1);
            // Waits until the screen has put a price for the chosen tank, then types the test's
            // price over it.
            waitUntil(() -> text(a, R.id.etCost).length() > 0);
            Spinner grades = a.findViewById(R.id.sp_fuel_type_desc);
            waitUntil(() -> grades.isEnabled() && grades.getCount() > 2);
            grades.setSelection(2); // a station grade, not "not selected"
            type(a, R.id.etOdometr, "1600.0");
            type(a, R.id.etCost, priceSum[0]);
            type(a, R.id.etVolume, "20.0");
            type(a, R.id.et_sum, priceSum[1]);
            ((SeekBar) a.findViewById(R.id.seekBarOst)).setProgress(10);
            // Category 201 already has a row after the first pass, so the wait counts on from the
            // size taken before saving.
            int n = count(201);
            shadowOf(a).clickMenuItem(R.id.menu_done);
            waitUntil(() -> count(201) == n + 1);
        }
        Map<String, String> first = null;
        // The 45.5 refuel is found by its price, because record would return the later 50.0 one.
        for (Map<String, String> r : Backend.table("records")) if ("45.5".equals(r.get("iPrice"))) first = r;
        // The seek bar's progress of 10 is stored as the remainder "10".
        assertEquals("10", first.get("iOstVBake"));
        // First the row is edited in place with only a new comment; then the copy adds a third
        // row.
        commentOnly(first, str(R.string.PUTEXTRA_EDIT));
        Map<String, String> edited = first;
        waitUntil(() -> "правка".equals(edited.get("iComment")));
        commentOnly(first, str(R.string.PUTEXTRA_COPY));
        waitUntil(() -> count(201) == 3);
        Map<String, String> copy = record(201);
        // The original and its copy must both keep the 45.5 refuel's price, sum, volume, remainder
        // and grade, along with the new comment.
        for (Map<String, String> r : new Map[] {first, copy}) {
            assertEquals("45.5", r.get("iPrice"));
            assertEquals("910.0", r.get("iSumm"));
            assertEquals("20.0", r.get("iVolume"));
            assertEquals("10", r.get("iOstVBake"));
            assertEquals(first.get("iFuelTypeDesc"), r.get("iFuelTypeDesc"));
            assertEquals("правка", r.get("iComment"));
        }
    }

    /** Opens the gas refuel in edit or copy mode: its own price, grade and remainder show; saves it with only a new comment. */
    private static void commentOnly(Map<String, String> r, String mode) {
        // The sum "910.0" marks that the record has loaded.
        RasToplivo e = open(RasToplivo.class, r, mode, R.id.et_sum, "910.0");
        SeekBar ost = e.findViewById(R.id.seekBarOst);
        waitUntil(() -> ost.getMax() == 40); // the gas tank is selected: 60 l less the 20 l
        assertEquals("45.5", text(e, R.id.etCost));
        // The remainder of 10 saved with the record must be restored on the seek bar.
        assertEquals(10, ost.getProgress());
        Spinner grades = e.findViewById(R.id.sp_fuel_type_desc);
        waitUntil(() -> grades.isEnabled() && grades.getSelectedItemPosition() == 2);
        assertEquals(3, grades.getCount()); // "not selected" and the two gas grades, each once
        fill(e, R.id.et_comment, "правка");
    }

    @Test
    public void runningEventCalculatorAndPickedDateGoWithTheRecord() {
        // Epoch seconds; the event runs from an hour before now to an hour after, so it is in
        // progress.
        long now = System.currentTimeMillis() / 1000;
        Map<String, String> ev = new HashMap<>();
        ev.put("_user", user);
        ev.put("evName", "Отпуск");
        ev.put("evDateFrom", String.valueOf(now - 3600));
        ev.put("evDateTo", String.valueOf(now + 3600));
        String event = Backend.insert("events", ev).get("_id");
        RasParkovka a = start(RasParkovka.class, null);
        // The test waits for two entries in the event spinner before using the calculator.
        waitUntil(() -> ((Spinner) a.findViewById(R.id.sp_event)).getCount() == 2);
        click(a, R.id.iv_calc);
        // Presses the calculator keys 1 2 + 3 = 5 + 1 0 =; the test expects the sum that reaches
        // the record to be 15.0.
        for (int k : new int[] {R.id.tb_1, R.id.tb_2, R.id.tb_plus, R.id.tb_3, R.id.tb_summ, R.id.tb_5, R.id.tb_plus, R.id.tb_1, R.id.tb_0, R.id.tb_summ}) click(a, k);
        click(a, R.id.iv_calc);
        shadowOf(a).clickMenuItem(R.id.menu_date);
        // The date menu shows a time picker and a date picker, the date one last, so both are
        // taken from the end of the shown-dialog list.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        TimePickerDialog time = (TimePickerDialog) shown.get(shown.size() - 2);
        DatePickerDialog date = (DatePickerDialog) shown.get(shown.size() - 1);
        time.updateTime(9, 30);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        // DatePicker months are zero-based, so 4 is May, which matches "2024-05-05" below.
        date.updateDate(2024, 4, 5);
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        fill(a, R.id.etDlit, "2");
        waitUntil(() -> record(207) != null);
        // The sum comes from the calculator and the event from the running event, with neither set
        // by hand.
        assertEquals("15.0", record(207).get("iSumm"));
        assertEquals(event, record(207).get("_event"));
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(Long.parseLong(record(207).get("_date")) * 1000);
        // "%tF %<tR" formats the date as yyyy-MM-dd and the time as HH:mm, and "<" reuses the same
        // Calendar argument.
        assertEquals("2024-05-05 09:30", String.format("%tF %<tR", t));
    }

    @Test
    public void loneDecimalPointIsRefusedWithoutACrash() {
        RasRemont a = start(RasRemont.class, null);
        fill(a, R.id.etOdometr, "1600", R.id.etSum, ".");
        TextView[] bar = new TextView[1];
        waitUntil(() -> (bar[0] = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text)) != null);
        // The repair screen reports "." with f_error rather than the empty-sum message.
        assertEquals(str(R.string.f_error), bar[0].getText().toString());
        fill(start(RasShtrafj.class, null), R.id.etSum, ".");
        // Neither the repair nor the fine may store a row for "."; the fine screen is filled
        // without waiting for its message.
        assertEquals(0, count(206) + count(203));
    }
}
