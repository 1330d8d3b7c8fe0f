/*
 * Stand-in for the app's backend, statistics area: the endpoints of the Statistic screen's cards. Each computes its figures from the stored
 * income and expense records (table "records") of car onStatisticCarId dated fdatefrom..fdateto (unix s),
 * of event idMyEvent only when that is not 0. A card with nothing to show gets what its client code drops:
 * zero totals, an empty list, or (last refuel) a failure.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Statistics {

    /** Reply keys of the expense pie (categories 201..213 in order) and of the income pie (101..108). */
    private static final String[] RAS = {"iTop", "iMoy", "iSht", "iShi", "iTO", "iRem", "iPar", "iStr", "iDia",
            "iDor", "iLis", "iNal", "iOth"};
    private static final String[] DOH = {"iTax", "iArn", "iKur", "iVod", "iPR", "iGrz", "iJob", "iOth"};
    /** Odometer readings a record may carry (expense screens; rental and driver incomes). */
    private static final String[] ODOMETERS = {"iOdometr", "iOdometrA", "iOdometrB"};
    /** Views of the taxi card a user without PRO gets free. */
    private static final int TAXI_FREE_VIEWS = 10;

    private interface Calc {
        /** The reply's item from the filtered records (oldest first), or null when there is none. */
        Object of(List<Map<String, String>> rows, Map<String, String> p) throws Exception;
    }

    static void register() {
        route("mystatistic_pie_ras_doh", (rows, p) -> new JSONObject()
                .put("iRashod", total(rows, 201, 213)).put("iDohod", total(rows, 101, 108)));
        route("mystatistic_pie_rashod", (rows, p) -> byCategory(rows, RAS, 201));
        route("mystatistic_pie_dohod", (rows, p) -> byCategory(rows, DOH, 101));
        route("mystatistic_gist_dohras", (rows, p) -> {
            JSONArray a = new JSONArray();
            for (Map<String, String> r : rows)
                a.put(new JSONObject().put("iDate", date(r)).put("iType", cat(r) > 200 ? 1 : 0).put("iSumm", sum(r)));
            return a;
        });
        Backend.route("mystatistic_taxi_pro", p -> {
            JSONObject reply = stat(p, (rows, q) -> {
                JSONArray a = new JSONArray();
                for (Map<String, String> r : rows)
                    if (cat(r) == 101) a.put(new JSONObject().put("iDate", date(r)).put("iSumm", sum(r))
                            .put("iUser", Backend.i(r, "iPassazhirov", 0)));
                return a;
            });
            JSONArray item = reply.optJSONArray("item");
            if (item != null)
                reply.getJSONObject("data").put("leftshow", freeViews(Backend.i(p, "onStatisticUserId", 0), item.length() > 0));
            return reply;
        });
        route("statistic_zatraty", (rows, p) -> {
            double spent = 0, min = 0, max = 0;
            for (Map<String, String> r : rows) {
                if (cat(r) > 200 && Backend.i(p, "category_" + cat(r), 0) == 1) spent += sum(r);
                for (String k : ODOMETERS) {
                    double o = Backend.d(r, k);
                    if (o > 0) { min = min == 0 ? o : Math.min(min, o); max = Math.max(max, o); }
                }
            }
            return new JSONObject().put("zatraty", max > min ? spent / (max - min) : -1).put("odomold", min).put("odomnew", max);
        });
        route("mystatistic_chart_remont", (rows, p) -> {
            Map<Integer, Double> kinds = new TreeMap<>();
            for (Map<String, String> r : rows)
                if (cat(r) == 206) kinds.merge(Backend.i(r, "iCategory", 0), sum(r), Double::sum);
            JSONArray a = new JSONArray();
            for (Map.Entry<Integer, Double> e : kinds.entrySet())
                a.put(new JSONObject().put("iCategory", e.getKey()).put("iSumm", e.getValue()));
            return a;
        });
        route("mystatistic_fuel_costs", (rows, p) -> {
            JSONArray a = new JSONArray();
            for (Map<String, String> r : rows) {
                int type = Backend.i(r, "iFuelType", 0);
                // iDate is a day number: the client multiplies it by 86400 * 1000.
                if (cat(r) == 201 && type >= 1 && type <= 4)
                    a.put(new JSONObject().put("iPrice", Backend.d(r, "iPrice")).put("iDate", date(r) / 86400).put("iType", type));
            }
            return a;
        });
        route("mystatistic_distance_fuel", (rows, p) -> {
            JSONArray a = new JSONArray();
            double prev = 0;
            for (Map<String, String> r : rows) {
                double o = Backend.d(r, "iOdometr");
                if (cat(r) != 201 || o <= 0) continue;
                if (prev > 0) a.put(new JSONObject().put("iDistance", o - prev).put("iTime", date(r)));
                prev = o;
            }
            return a;
        });
        route("statistic_rashod_fuel", (rows, p) -> {
            Map<String, String> last = lastRefuel(rows);
            double[] c = last == null ? new double[3] : consumption(rows, Backend.i(last, "iFuelType", 0));
            return new JSONObject().put("middleRashod", c[0]).put("lastRashod", c[1]);
        });
        route("mystatistic_last_toplovo", (rows, p) -> {
            Map<String, String> r = lastRefuel(rows);
            if (r == null) return null;
            int type = Backend.i(r, "iFuelType", 0);
            double[] c = consumption(rows, type);
            double inTank = Backend.d(r, "iOstVBake") + Backend.d(r, "iVolume");
            Map<String, String> car = Backend.find("cars", Backend.i(p, "onStatisticCarId", 0));
            return new JSONObject().put("iDateTime", date(r)).put("iSumm", sum(r)).put("iVolume", Backend.d(r, "iVolume"))
                    .put("iPrice", Backend.d(r, "iPrice")).put("iOdometr", Backend.d(r, "iOdometr")).put("iFuelType", type)
                    .put("iFullBak", Backend.i(r, "iFullBak", 0)).put("iOstVBake", Backend.d(r, "iOstVBake"))
                    .put("iFuelDescript", fuelName(Backend.i(r, "iFuelTypeDesc", 0)))
                    .put("iZapasHoda", c[0] > 0 ? inTank / c[0] * 100 : 0).put("iMyRashod", c[2])
                    .put("iBakVolume", Math.max(Backend.d(car, "v" + type), inTank)).put("middleRashod", c[0]);
        });
    }

    private static void route(String name, Calc calc) {
        Backend.route(name, p -> stat(p, calc));
    }

    private static JSONObject stat(Map<String, String> p, Calc calc) throws Exception {
        int car = Backend.i(p, "onStatisticCarId", 0);
        if (Backend.find("cars", car) == null) return Backend.fail("no car " + car);
        int from = Backend.i(p, "fdatefrom", 0), to = Backend.dateTo(p), ev = Backend.i(p, "idMyEvent", 0);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : Backend.table("records"))
            if (Backend.i(r, "_car", 0) == car && date(r) >= from && date(r) <= to && (ev == 0 || Backend.i(r, "_event", 0) == ev))
                rows.add(r);
        rows.sort(Comparator.comparingInt(Statistics::date).thenComparingInt(r -> Backend.i(r, "_id", 0)));
        Object item = calc.of(rows, p);
        return item == null ? Backend.fail("no refuel of car " + car + " in the period") : Backend.ok().put("item", item);
    }

    private static int cat(Map<String, String> r) { return Backend.i(r, "_cat", 0); }

    private static int date(Map<String, String> r) { return Backend.i(r, "_date", 0); }

    private static double sum(Map<String, String> r) { return Backend.d(r, "_summa"); }

    private static double total(List<Map<String, String>> rows, int first, int last) {
        double s = 0;
        for (Map<String, String> r : rows) if (cat(r) >= first && cat(r) <= last) s += sum(r);
        return s;
    }

    private static JSONObject byCategory(List<Map<String, String>> rows, String[] keys, int first) throws Exception {
        JSONObject o = new JSONObject();
        for (int k = 0; k < keys.length; k++) o.put(keys[k], total(rows, first + k, first + k));
        return o;
    }

    private static Map<String, String> lastRefuel(List<Map<String, String>> rows) {
        Map<String, String> last = null;
        for (Map<String, String> r : rows) if (cat(r) == 201) last = r;
        return last;
    }

    /**
     * Consumption per 100 km of one fuel type by the full-tank (tank-to-tank) method: between two full-tank
     * refuels, the fuel used is what the refuels after the first one put in (the closing full one included)
     * and the distance is the difference of their odometer readings. Returns {average over all such intervals
     * (sum of fuel / sum of distance * 100), the last interval's, the interval closed by the type's last refuel
     * (0 if that one closes none)}. rows: records oldest first.
     */
    static double[] consumption(List<Map<String, String>> rows, int type) {
        double fuel = 0, dist = 0, anchor = 0, used = 0, last = 0, own = 0;
        for (Map<String, String> r : rows) {
            if (cat(r) != 201 || Backend.i(r, "iFuelType", 0) != type) continue;
            double o = Backend.d(r, "iOdometr");
            used += Backend.d(r, "iVolume");
            own = 0;
            if (Backend.i(r, "iFullBak", 0) != 1) continue;
            if (anchor > 0 && o > anchor) {
                fuel += used;
                dist += o - anchor;
                own = last = used / (o - anchor) * 100;
            }
            anchor = o;
            used = 0;
        }
        return new double[]{dist > 0 ? fuel / dist * 100 : 0, last, own};
    }

    /** The name of fuel brand id (RasToplivo's iFuelTypeDesc) among the seeded fuel types; "null" (none) if absent. */
    private static String fuelName(int id) {
        for (Iterator<String> keys = Backend.seed.keys(); keys.hasNext(); ) {
            JSONArray a = Backend.seed.optJSONArray(keys.next());
            for (int j = 0; a != null && j < a.length(); j++) {
                JSONObject o = a.optJSONObject(j);
                if (id != 0 && o != null && o.optInt("id_fuel") == id) return o.optString("fname");
            }
        }
        return "null";
    }

    /** Free views of the taxi card the user has left (the client walls the card at 0); a view with data uses one. */
    private static int freeViews(int user, boolean view) {
        Map<String, String> row = null;
        for (Map<String, String> r : Backend.table("taxi_views")) if (Backend.i(r, "_user", 0) == user) row = r;
        if (row == null) row = Backend.insert("taxi_views", Map.of("_user", "" + user, "left", "" + TAXI_FREE_VIEWS));
        int left = Backend.i(row, "left", 0);
        if (view && left > 0) row.put("left", "" + (left - 1));
        return left;
    }
}
