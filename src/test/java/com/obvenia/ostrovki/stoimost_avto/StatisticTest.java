/*
 * Robolectric tests of the Statistic screen's cards. Each test enters records through the real
 * entry screens (refuel, repair, wash, taxi), saves each one from the menu, and waits until the
 * backend's records table has one more row for the user's car. It then opens Statistic and waits
 * until every card's progress bar is gone before reading texts, legend rows or chart entries. The
 * main test checks sums, weekly bars, cost per kilometre, last-refuel figures and both filter
 * panels against numbers worked out in its comments. The other tests cover an income-only chart,
 * using up the taxi card's free views, a car with no records and the quick-add button.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StatisticTest extends AppTest {

    /**
     * 7 × 86,400 × 1,000 = 604,800,000 milliseconds; the long literal keeps the product a long.
     */
    private static final long WEEK = 7 * 86400 * 1000L;

    /** Records saved through the entry screens; every card of Statistic shows what they give. */
    @Test
    public void cardsShowTheStoredRecords() throws Exception {
        String login = signedInWithCar();
        // One shared "now" keeps "this week" and "today" consistent across every record and
        // assertion.
        long now = System.currentTimeMillis();
        // The refuels are a week apart at odometers 1600 and 2000, so fuel totals 2000 + 1560 =
        // 3560 and the distance between them is 400 km.
        refuel(login, "1600", "40", "50", "2000", now - WEEK);
        refuel(login, "2000", "30", "52", "1560", now);
        // Spinner position 2 is stored as the repair category, which the repair card later shows
        // as entry 2 of f_kategory_remont.
        RasRemont rem = start(RasRemont.class, null);
        rem.myDate.dateAndTime.setTimeInMillis(now);
        ((Spinner) rem.findViewById(R.id.sp_kategor)).setSelection(2);
        type(rem, R.id.etOdometr, "2000");
        type(rem, R.id.etSum, "4500");
        save(login, rem);
        RasMoyka moy = start(RasMoyka.class, null); // its body-wash box is on by default
        moy.myDate.dateAndTime.setTimeInMillis(now);
        type(moy, R.id.etSum, "700");
        save(login, moy);
        // Passengers and income are 2 and 300 a week ago, then 3 and 500 now. The taxi card
        // compares the two weeks.
        taxi(login, "2", "300", now - WEEK);
        taxi(login, "3", "500", now);

        Statistic s = start(Statistic.class, null);
        ViewGroup cards = cards(s);
        // With fuel, wash, repair and taxi records present, eleven cards are built.
        assertEquals(11, cards.getChildCount());
        View rasDoh = cards.getChildAt(0), taxi = cards.getChildAt(1), ras = cards.getChildAt(2), doh = cards.getChildAt(3),
                gist = cards.getChildAt(4), km = cards.getChildAt(5), rem2 = cards.getChildAt(6), costs = cards.getChildAt(7),
                last = cards.getChildAt(8), dist = cards.getChildAt(9), cons = cards.getChildAt(10);
        // expenses 2000 + 1560 + 4500 + 700, incomes 300 + 500
        assertEquals("8760.00", text(rasDoh, R.id.tv_ras));
        assertEquals("800.00", text(rasDoh, R.id.tv_doh));
        // tv_ch is income minus expenses: 800 − 8760 = −7960, shown with two decimals.
        assertEquals("-7960.00", text(rasDoh, R.id.tv_ch));
        // The expense rows come in the order fuel, wash, repair, and fuel sums both refuels: 2000
        // + 1560 = 3560.
        assertEquals("[" + str(R.string.f_toplivo) + " 3560.0, " + str(R.string.f_moyka) + " 700.0, " + str(R.string.f_remont) + " 4500.0]",
                legend(ras).toString());
        assertEquals("[" + str(R.string.f_taxi) + " 800.0]", legend(doh).toString());
        // a week apart: [expense, income] per week
        List<Entry> bars = values(gist);
        assertEquals(2, bars.size());
        // Last week holds the first refuel and the first taxi ride. This week holds 1560 + 4500 +
        // 700 = 6760 of expenses against 500 of income.
        assertArrayEquals(new float[]{2000, 300}, ((BarEntry) bars.get(0)).getYVals(), 0.001f);
        assertArrayEquals(new float[]{6760, 500}, ((BarEntry) bars.get(1)).getYVals(), 0.001f);
        // taxi: all, this week (+40% on 300), passengers 3 (+33.3% on 2); the free views of a user without PRO
        assertEquals("800.0", text(taxi, R.id.tv_sum_all));
        assertEquals("500.0", text(taxi, R.id.tv_summ));
        // The change is taken against the current week: (500 − 300) / 500 = 40%, and for
        // passengers (3 − 2) / 3 = 33.3%.
        assertEquals("+40.0%", text(taxi, R.id.tv_summ_proc));
        assertEquals("3", text(taxi, R.id.tv_man));
        assertEquals("+33.3%", text(taxi, R.id.tv_man_proc));
        assertEquals("(10 " + str(R.string.stat_taxi_free) + ")", text(taxi, R.id.tv_top_free));
        assertEquals(View.VISIBLE, taxi.findViewById(R.id.bt_go_pro).getVisibility());
        assertEquals(View.GONE, taxi.findViewById(R.id.rl_visible_pro).getVisibility());
        // 8760 spent over 1600..2000 km
        assertEquals("21.90", text(km, R.id.tv_value));
        assertEquals("1600.0", text(km, R.id.tv_min));
        assertEquals("2000.0", text(km, R.id.tv_max));
        assertEquals("400.0", text(km, R.id.tv_result));
        assertEquals("[" + context().getResources().getStringArray(R.array.f_kategory_remont)[2] + " 4500.0]", legend(rem2).toString());
        // a repair of a kind that this version does not know (a newer one's) is left out of that card, not a crash
        Map<String, String> repair = null;
        // The repair is the car's record with _cat 206. Table rows are live maps, so the put below
        // changes what the next Statistic reads.
        for (Map<String, String> r : Backend.table("records")) if ("206".equals(r.get("_cat")) && car(login).get("_id").equals(r.get("_car"))) repair = r;
        repair.put("iCategory", "99");
        // Only the repair card goes away, leaving ten.
        assertEquals(10, cards(start(Statistic.class, null)).getChildCount());
        // The category is restored because the later filter steps on s recompute from these same
        // records.
        repair.put("iCategory", "2");
        // fuel price per day: 50 then 52, behind the PRO wall
        List<Entry> prices = values(costs);
        assertEquals(2, prices.size());
        assertEquals(50f, prices.get(0).getY(), 0.001f);
        assertEquals(52f, prices.get(1).getY(), 0.001f);
        // For a user without PRO, the wall over the price chart is visible.
        assertEquals(View.VISIBLE, costs.findViewById(R.id.rl_visible_pro).getVisibility());
        // last refuel: 30 l into 20 l left, 30 l over 400 km = 7.5 l/100 km, 50 l go 666 km
        assertEquals("1560.00", text(last, R.id.tv_summa));
        assertEquals("30.00", text(last, R.id.tv_volume));
        assertEquals("52.00", text(last, R.id.tv_price));
        assertEquals("F", text(last, R.id.tv_full));
        assertEquals(str(R.string.f_benzin), text(last, R.id.tv_fuel_type));
        assertEquals("2000.0", text(last, R.id.tv_odom));
        assertEquals("50.0", text(last, R.id.tv_ost_v_bake));
        assertEquals("7.5", text(last, R.id.tv_rashod));
        // 50 / 7.5 × 100 = 666.67, shown as 666: truncated, not rounded.
        assertEquals("666", text(last, R.id.tv_zapas));
        assertEquals(str(R.string.f_fuel_segodny), text(last, R.id.tv_last_day));
        List<Entry> distances = values(dist);
        // Two refuels give one distance, 2000 − 1600 = 400 km.
        assertEquals(1, distances.size());
        assertEquals(400f, distances.get(0).getY(), 0.001f);
        // With a single interval, the average and last consumption are the same 7.5.
        assertEquals("7.5", text(cons, R.id.tv_val_mid));
        assertEquals("7.5", text(cons, R.id.tv_val_last));

        // the cost-per-km card's own panel: go is refused while no category is ticked; without fuel, 5200 over 400 km
        int[] kinds = {R.id.chb1, R.id.chb2, R.id.chb3, R.id.chb4, R.id.chb5, R.id.chb6, R.id.chb7, R.id.chb8, R.id.chb9, R.id.chb10, R.id.chb11, R.id.chb12, R.id.chb13};
        // Opens the card's own filter panel.
        km.findViewById(R.id.iv_filtr_on).performClick();
        for (int k : kinds) ((CheckBox) km.findViewById(k)).setChecked(false);
        km.findViewById(R.id.fab_go).performClick();
        assertEquals(View.VISIBLE, km.findViewById(R.id.tv_filtr_err).getVisibility());
        // Every category except chb1, which per the comment above is fuel, is ticked; go then
        // closes the panel.
        for (int k : kinds) ((CheckBox) km.findViewById(k)).setChecked(k != R.id.chb1);
        km.findViewById(R.id.fab_go).performClick();
        assertEquals(View.GONE, km.findViewById(R.id.ll_body_filtr).getVisibility());
        // Without fuel, 8760 − 3560 = 5200 over 400 km gives 13.00. cards(s) waits for the card to
        // reload before index 5 is read again.
        assertEquals("13.00", text(cards(s).getChildAt(5), R.id.tv_value));

        // the filter panel: from yesterday on, without the taxi card; one refuel left gives no distance nor consumption
        s.filtrDateFrom.dateAndTime.setTimeInMillis(now - 86400000L);
        ((CheckBox) s.findViewById(R.id.cb_taxi_pro)).setChecked(false);
        // goFAB applies the date and card filters, and the cards reload.
        s.goFAB(null);
        // The return value is unused: cards already points to the same ll_content group, and this
        // call only waits for loading to finish.
        cards(s);
        // Eleven cards minus the taxi card, distance and consumption leaves eight.
        assertEquals(8, cards.getChildCount());
        // Only today's records remain: 1560 + 4500 + 700 = 6760 spent and 500 earned.
        assertEquals("6760.00", text(cards.getChildAt(0), R.id.tv_ras));
        assertEquals("500.00", text(cards.getChildAt(0), R.id.tv_doh));
    }

    @Test
    public void incomeAloneIsGreenAndTaxiCardIsWalledWhenTheFreeViewsAreUsed() throws Exception {
        String login = signedInWithCar();
        taxi(login, "1", "100", System.currentTimeMillis() - 60000); // the card counts records older than now
        Statistic s = start(Statistic.class, null);
        ViewGroup cards = cards(s);
        // With income only, the first legend entry of the pie on card 0 takes the green colour.
        assertEquals(context().getColor(R.color.md_green_200),
                ((PieChart) cards.getChildAt(0).findViewById(R.id.chart)).getLegend().getEntries()[0].formColor);
        View taxi = cards.getChildAt(1);
        assertEquals("(10 " + str(R.string.stat_taxi_free) + ")", text(taxi, R.id.tv_top_free));
        // Each refresh reloads the cards and uses one free view, so ten refreshes take the count
        // from 10 to 0. Waiting in cards(s) between refreshes keeps the loads from overlapping.
        for (int i = 0; i < 10; i++) {
            s.onRefresh();
            cards(s);
        }
        taxi = cards.getChildAt(1);
        assertEquals("(0 " + str(R.string.stat_taxi_free) + ")", text(taxi, R.id.tv_top_free));
        // Once no free views are left, the PRO wall covers the taxi card.
        assertEquals(View.VISIBLE, taxi.findViewById(R.id.rl_visible_pro).getVisibility());
    }

    @Test
    public void aCarWithoutRecordsKeepsOnlyTheCostPerKilometre() throws Exception {
        signedInWithCar();
        ViewGroup cards = cards(start(Statistic.class, null));
        // A car with no records keeps only the cost-per-km card, at 0.00.
        assertEquals(1, cards.getChildCount());
        assertEquals("0.00", text(cards.getChildAt(0), R.id.tv_value));
    }

    @Test
    public void quickAddOpensTheHotItem() throws Exception {
        // Hot item 13 is expected to make the quick-add button open RasRemont. Marking "what's
        // new" as seen keeps Statistic from starting that screen, so next(s) returns the quick-add
        // intent.
        prefs().edit().putInt(str(R.string.SETTING_HOT_ITEM), 13)
                .putInt(str(R.string.APP_PREFERENCES_HOME_WHATS_NEW), context().getResources().getInteger(R.integer.APP_PREFERENCES_ACTIVITY_SEE)).commit(); // "what's new" seen
        Statistic s = start(Statistic.class, null);
        click(s, R.id.floatAB);
        assertEquals(RasRemont.class.getName(), next(s).getComponent().getClassName());
    }

    private static void refuel(String login, String odometer, String volume, String price, String sum, long when) {
        RasToplivo r = start(RasToplivo.class, null);
        // Typing starts only after the screen has put text into etCost, so the price typed below
        // is the last value written to that field.
        waitUntil(() -> ((TextView) r.findViewById(R.id.etCost)).length() > 0);
        r.myDate.dateAndTime.setTimeInMillis(when);
        type(r, R.id.etOdometr, odometer);
        type(r, R.id.etCost, price);
        type(r, R.id.etVolume, volume);
        type(r, R.id.et_sum, sum);
        save(login, r);
    }

    private static void taxi(String login, String passengers, String sum, long when) {
        DohTaxi t = start(DohTaxi.class, null);
        t.myDate.dateAndTime.setTimeInMillis(when);
        // DohTaxi's etOdometr field receives the passenger count, which the taxi card reports as
        // tv_man.
        type(t, R.id.etOdometr, passengers);
        type(t, R.id.etSum, sum);
        save(login, t);
    }

    /** Presses save and waits for one more record of the user's car. */
    private static void save(String login, Activity a) {
        int before = records(login);
        shadowOf(a).clickMenuItem(R.id.menu_done);
        // The next step runs only after the backend table holds the new row, not after a fixed
        // delay.
        waitUntil(() -> records(login) == before + 1);
    }

    private static int records(String login) {
        int n = 0;
        // Only rows whose _car equals this user's car _id are counted.
        for (Map<String, String> r : Backend.table("records")) if (car(login).get("_id").equals(r.get("_car"))) n++;
        return n;
    }

    /** Statistic's ll_content once every card has loaded or left. */
    private static ViewGroup cards(Statistic s) {
        ViewGroup cards = s.findViewById(R.id.ll_content);
        // The wait ends when every card's pb_load is GONE. An empty container passes at once.
        waitUntil(() -> {
            for (int i = 0; i < cards.getChildCount(); i++)
                if (cards.getChildAt(i).findViewById(R.id.pb_load).getVisibility() != View.GONE) return false;
            return true;
        });
        return cards;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The card's list rows (legend layout): "name value". */
    private static List<String> legend(View card) {
        LinearLayout list = card.findViewById(R.id.ll_body_filtr);
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), R.id.tv_name) + " " + text(list.getChildAt(i), R.id.tv_value));
        return rows;
    }

    /** The entries of the card chart's first data set. */
    @SuppressWarnings("unchecked")
    private static List<Entry> values(View card) throws Exception {
        // Reads Chart's mData field by reflection and returns only the first data set's entries.
        Field f = Chart.class.getDeclaredField("mData");
        f.setAccessible(true);
        return (List<Entry>) ((ChartData) f.get(card.findViewById(R.id.chart))).getDataSets().get(0).getValues();
    }
}

