/*
 * Stand-in for the app's backend, planning area: the endpoints of Events, Plans, Rashodniki (consumables), RashodnikAdd and
 * UserRatingsComments: a user's events (table "events", category 404), a car's plans ("plans", 901)
 * and consumables ("rashodniki", 902), each with list, add (insert, update or copy), down and delete;
 * the ratings and comments by barcode are computed from the consumables users saved (each user's
 * latest rating of a barcode counts). Also the full cards of 404, 901 and 902 for hisitem.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Planning {

    private static final String EVENT = "evName:s evDesc:s evColor:s evDateFrom:i evDateTo:i";
    private static final String PLAN = "name:s description:s date_to:i status:i zatratj:i dohodj:i services:i vnesh:i vnutr:i date_add:i";
    private static final String RASHODNIK = "name:s action:i odometr:d notif_status:i notif_odom_stat:i notif_odom_count:i"
            + " notif_time_stat:i notif_time_count:i notif_time_type:i barcode:s date_add:i";
    /** plan_add's fields and the names they are listed under. */
    private static final String[][] PLAN_KEYS = {{"plan_name", "name"}, {"plan_description", "description"},
            {"plan_date_to", "date_to"}, {"plan_status", "status"}, {"plan_satrary", "zatratj"}, {"plan_dohody", "dohodj"},
            {"plan_service", "services"}, {"plan_vnech", "vnesh"}, {"plan_vnutr", "vnutr"}};

    static void register() {
        Backend.route("event_list", p -> {
            int user = Backend.i(p, "myid", 0), from = Backend.i(p, "fdatefrom", 0), to = Backend.dateTo(p);
            return page("events", p, r -> Backend.i(r, "_user", 0) == user
                    && Backend.i(r, "evDateFrom", 0) <= to && Backend.i(r, "evDateTo", 0) >= from, Planning::event);
        });
        Backend.route("event_add", Planning::eventAdd);
        Backend.route("event_down", p -> down("events", Backend.i(p, "evID", 0), Planning::event));
        Backend.route("event_delete", p -> remove("events", p));
        Backend.route("plans_list", Planning::plans);
        Backend.route("plan_add", Planning::planAdd);
        Backend.route("plan_down", p -> down("plans", Backend.i(p, "id_item", 0), (r, item) -> Incomes.put(r, item, PLAN)));
        Backend.route("plan_delete", p -> remove("plans", p));
        Backend.route("rashodnik_list", Planning::rashodniki);
        Backend.route("rashodnik_add", Planning::rashodnikAdd);
        Backend.route("rashodnik_down", p -> down("rashodniki", Backend.i(p, "id_item", 0),
                (r, item) -> Incomes.put(r, item, RASHODNIK)));
        Backend.route("rashodnik_delete", p -> remove("rashodniki", p));
        Backend.route("rashodnik_setthis", p -> {
            Map<String, String> r = Backend.find("rashodniki", Backend.i(p, "id_item", 0));
            if (r == null) return Backend.fail("no consumable " + p.get("id_item"));
            String now = String.valueOf(System.currentTimeMillis() / 1000);
            r.put("date_add", now);
            r.put("_date", now);
            r.put("odometr", String.valueOf(odometer(Backend.i(r, "_car", 0))));
            return Backend.ok();
        });
        Backend.route("rashodnik_user_rating", Planning::userRating);
        Backend.route("rashodnik_user_all_rating", p -> {
            List<Map<String, String>> rates = ratings(p.getOrDefault("barcode", ""));
            if (rates.isEmpty()) return new JSONObject().put("data", new JSONObject().put("error", -1));
            return Backend.ok().put("rating", summary(rates, new JSONObject()).put("iName", rates.get(0).getOrDefault("name", "")));
        });
        Backend.route("rashodnik_user_all_comments", p -> {
            List<Map<String, String>> rates = ratings(p.getOrDefault("barcode", ""));
            return slice(rates, p, Planning::comment);
        });
        Backend.FULL_CARDS.put(404, Planning::event);
        Backend.FULL_CARDS.put(901, (r, item) -> Incomes.put(r, item, PLAN));
        Backend.FULL_CARDS.put(902, (r, item) -> {
            Incomes.put(r, item, RASHODNIK);
            summary(ratings(r.getOrDefault("barcode", "")), item).put("rating", rating(r))
                    .put("mydetrate", Backend.i(r, "rating", 0)).put("myotziv", r.getOrDefault("comment", ""));
        });
    }

    private static void event(Map<String, String> r, JSONObject item) throws Exception {
        Incomes.put(r, item.put("evID", Backend.i(r, "_id", 0)).put("evDateAdd", Backend.i(r, "evDateAdd", 0)), EVENT);
    }

    private static Object eventAdd(Map<String, String> p) throws Exception {
        if (p.getOrDefault("evName", "").isEmpty()) return Backend.fail("the event has no name");
        if (!p.getOrDefault("evColor", "").matches("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))
            return Backend.fail("colour " + p.get("evColor") + " is not RRGGBB or AARRGGBB");
        int id = Backend.i(p, "id_event_or_id", 0);
        Map<String, String> row;
        if ("1".equals(p.get("event_edit"))) {
            row = Backend.find("events", id);
            if (row == null) return Backend.fail("no event " + id);
            row.putAll(p);
        } else {
            if (id <= 0) return Backend.fail("no user signed in");
            row = Backend.insert("events", p);
            row.put("_user", String.valueOf(id));
            row.put("evDateAdd", String.valueOf(System.currentTimeMillis() / 1000));
            row.put("_date", row.get("evDateAdd"));
        }
        row.put("_event_name", p.get("evName"));
        row.put("_event_color", p.get("evColor"));
        return Backend.ok();
    }

    private static Object plans(Map<String, String> p) throws Exception {
        int car = Backend.i(p, "car_id", -1), from = Backend.i(p, "fdatefrom", 0), to = Backend.dateTo(p);
        String status = p.getOrDefault("fplans", "");
        String[] flags = {"zatratj:fzatratj", "dohodj:fdohodj", "services:fservices", "vnesh:fvnesh", "vnutr:fvnutr"};
        return page("plans", p, r -> {
            boolean cat = false;
            for (String f : flags)
                cat |= Backend.i(r, f.split(":")[0], 0) == 1 && Backend.i(p, f.split(":")[1], 0) == 1;
            int date = Backend.i(r, "date_add", 0);
            return Backend.i(r, "_car", 0) == car && cat && date >= from && date <= to
                    && status.contains(String.valueOf(Backend.i(r, "status", 0)));
        }, (r, item) -> Incomes.put(r, item.put("id", Backend.i(r, "_id", 0)), PLAN));
    }

    private static Object planAdd(Map<String, String> p) throws Exception {
        if (p.getOrDefault("plan_name", "").isEmpty()) return Backend.fail("the plan has no name");
        int id = Backend.i(p, "plan_id_car_or_id", 0);
        Map<String, String> row;
        if ("1".equals(p.get("plan_edit"))) {
            row = Backend.find("plans", id);
            if (row == null) return Backend.fail("no plan " + id);
            row.putAll(p);
        } else {
            if (id <= 0) return Backend.fail("no car chosen");
            row = Backend.insert("plans", p);
            Map<String, String> car = Backend.find("cars", id);
            row.put("_user", car == null ? "0" : car.getOrDefault("_user", "0"));
            row.put("_car", String.valueOf(id));
            row.put("_cat", "901");
            row.put("date_add", String.valueOf(System.currentTimeMillis() / 1000));
            row.put("_date", row.get("date_add"));
        }
        for (String[] k : PLAN_KEYS) row.put(k[1], p.getOrDefault(k[0], "0"));
        return Backend.ok();
    }

    private static Object rashodniki(Map<String, String> p) throws Exception {
        int car = Backend.i(p, "car_id", -1), from = Backend.i(p, "fdatefrom", 0), to = Backend.dateTo(p);
        boolean notif = Backend.i(p, "FILTR_NOTIF", 0) == 1;
        int[] kinds = {Backend.i(p, "FILTR_ZAMENA", 0), Backend.i(p, "FILTR_PROVERIT", 0), Backend.i(p, "FILTR_NAPOMNIT", 0)};
        return page("rashodniki", p, r -> {
            int date = Backend.i(r, "date_add", 0), action = Backend.i(r, "action", 0);
            double odom = Backend.d(r, "odometr"), rating = rating(r);
            return Backend.i(r, "_car", 0) == car && date >= from && date <= to && action >= 0 && action < 3
                    && kinds[action] == 1 && (!notif || Backend.i(r, "notif_status", 0) == 1)
                    && odom >= Backend.d(p, "FILTR_ODOM_MIN") && odom <= Backend.d(p, "FILTR_ODOM_MAX")
                    && rating >= Backend.d(p, "FILTR_RATING_MIN") && rating <= Backend.d(p, "FILTR_RATING_MAX");
        }, (r, item) -> item.put("id", Backend.i(r, "_id", 0)).put("name", r.getOrDefault("name", ""))
                .put("dateadd", Backend.i(r, "date_add", 0)).put("action", Backend.i(r, "action", 0))
                .put("notifstatus", Backend.i(r, "notif_status", 0)).put("odometr", Backend.d(r, "odometr"))
                .put("notifodomstat", Backend.i(r, "notif_odom_stat", 0)).put("notifodomcount", Backend.i(r, "notif_odom_count", 0))
                .put("notif_time_stat", Backend.i(r, "notif_time_stat", 0)).put("notiftimecount", Backend.i(r, "notif_time_count", 0))
                .put("notiftimetype", Backend.i(r, "notif_time_type", 0)).put("rating", rating(r)));
    }

    private static Object rashodnikAdd(Map<String, String> p) throws Exception {
        if (p.getOrDefault("name", "").isEmpty()) return Backend.fail("the consumable has no name");
        if (Backend.i(p, "action", -1) < 0 || Backend.i(p, "action", -1) > 2) return Backend.fail("unknown action " + p.get("action"));
        if (Backend.i(p, "notif_status", 0) == 1 && Backend.i(p, "notif_odom_stat", 0) == 1 && Backend.i(p, "notif_odom_count", 0) <= 0)
            return Backend.fail("the reminder distance must be above 0 km");
        int id = Backend.i(p, "item_id_car_or_id", 0);
        Map<String, String> row;
        if ("1".equals(p.get("item_edit"))) {
            row = Backend.find("rashodniki", id);
            if (row == null) return Backend.fail("no consumable " + id);
            row.putAll(p);
        } else {
            if (id <= 0) return Backend.fail("no car chosen");
            row = Backend.insert("rashodniki", p);
            Map<String, String> car = Backend.find("cars", id);
            row.put("_user", Backend.i(p, "user_id", 0) > 0 ? p.get("user_id") : car == null ? "0" : car.getOrDefault("_user", "0"));
            row.put("_car", String.valueOf(id));
            row.put("_cat", "902");
        }
        row.put("_date", String.valueOf(Backend.i(p, "date_add", 0)));
        row.put("_rated", String.valueOf(System.currentTimeMillis() / 1000));
        return Backend.ok();
    }

    /** Each user's latest rating (1..5) of a barcode, newest first. */
    private static List<Map<String, String>> ratings(String barcode) {
        Map<String, Map<String, String>> last = new LinkedHashMap<>();
        for (Map<String, String> r : Backend.table("rashodniki")) {
            if (barcode.isEmpty() || !barcode.equals(r.get("barcode")) || Backend.i(r, "rating", 0) < 1 || Backend.i(r, "rating", 0) > 5)
                continue;
            Map<String, String> prev = last.get(r.get("_user"));
            if (prev == null || rated(r) >= rated(prev)) last.put(r.get("_user"), r);
        }
        List<Map<String, String>> rows = new ArrayList<>(last.values());
        rows.sort(Comparator.comparingInt(Planning::rated).reversed());
        return rows;
    }

    private static int rated(Map<String, String> r) {
        return Backend.i(r, "_rated", Backend.i(r, "date_add", 0));
    }

    /** A consumable's rating: the average over its barcode, or its own when it has no barcode. */
    private static double rating(Map<String, String> r) {
        List<Map<String, String>> rates = ratings(r.getOrDefault("barcode", ""));
        return rates.isEmpty() ? Backend.d(r, "rating") : average(rates);
    }

    private static double average(List<Map<String, String>> rates) {
        double sum = 0;
        for (Map<String, String> r : rates) sum += Backend.i(r, "rating", 0);
        return rates.isEmpty() ? 0 : sum / rates.size();
    }

    /** Writes the average, the count and the count of each star value (rat1..rat5) into s. */
    private static JSONObject summary(List<Map<String, String>> rates, JSONObject s) throws Exception {
        int[] n = new int[6];
        for (Map<String, String> r : rates) n[Backend.i(r, "rating", 0)]++;
        s.put("rating", average(rates)).put("ratingsall", rates.size());
        for (int k = 1; k <= 5; k++) s.put("rat" + k, n[k]);
        return s;
    }

    private static JSONObject comment(Map<String, String> r, JSONObject item) throws Exception {
        Map<String, String> u = Backend.find("users", Backend.i(r, "_user", 0));
        String name = u == null ? "" : (u.getOrDefault("firstname", "") + " " + u.getOrDefault("surname", "")).trim();
        return item.put("ruser", name.isEmpty() ? "#" + r.get("_user") : name).put("ruserrate", Backend.i(r, "rating", 0))
                .put("ruserratetime", rated(r)).put("rusercomment", r.getOrDefault("comment", ""));
    }

    private static Object userRating(Map<String, String> p) throws Exception {
        List<Map<String, String>> rates = ratings(p.getOrDefault("barcode", ""));
        String me = String.valueOf(Backend.i(p, "myid", 0));
        Map<String, String> other = null, mine = null;
        for (Map<String, String> r : rates) {
            if (me.equals(r.get("_user"))) mine = r;
            else if (other == null) other = r;
        }
        if (other == null) other = mine;
        JSONObject usercomm = other == null ? new JSONObject().put("ruser", "").put("ruserrate", 0)
                .put("ruserratetime", 0).put("rusercomment", "") : comment(other, new JSONObject());
        return Backend.ok().put("rating", summary(rates, new JSONObject())).put("usercomm", usercomm)
                .put("myrate", new JSONObject().put("mydetrate", mine == null ? 0 : Backend.i(mine, "rating", 0))
                        .put("myotziv", mine == null ? "" : mine.getOrDefault("comment", "")));
    }

    /** The rows of a table that pass the filter, newest first, one page as the list endpoints reply. */
    private static JSONObject page(String table, Map<String, String> p, Predicate<Map<String, String>> keep, Backend.Card card)
            throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : Backend.table(table)) if (keep.test(r)) rows.add(r);
        rows.sort(Comparator.comparingInt((Map<String, String> r) -> Backend.i(r, "_date", 0))
                .thenComparingInt(r -> Backend.i(r, "_id", 0)).reversed());
        return slice(rows, p, card);
    }

    private static JSONObject slice(List<Map<String, String>> rows, Map<String, String> p, Backend.Card card) throws Exception {
        int start = Math.min(Math.max(0, Backend.i(p, "limit_from", 0)), rows.size());
        JSONArray items = new JSONArray();
        for (Map<String, String> r : rows.subList(start, Math.min(rows.size(), start + Backend.i(p, "limit", 15)))) {
            JSONObject item = new JSONObject();
            card.put(r, item);
            items.put(item);
        }
        JSONObject reply = Backend.ok();
        reply.getJSONObject("data").put("coll", rows.size());
        return reply.put("item", items);
    }

    private static Object down(String table, int id, Backend.Card card) throws Exception {
        Map<String, String> r = Backend.find(table, id);
        if (r == null) return Backend.fail("no item " + id + " in " + table);
        JSONObject item = new JSONObject();
        card.put(r, item);
        return Backend.ok().put("item", item);
    }

    private static Object remove(String table, Map<String, String> p) throws Exception {
        int id = Backend.i(p, "id_item", 0);
        return Backend.delete(table, id) ? Backend.ok() : Backend.fail("no item " + id + " in " + table);
    }

    /** The car's current odometer, as the drawer's car list gives it. */
    private static double odometer(int car) {
        Map<String, String> c = Backend.find("cars", car);
        return c == null ? 0 : Accounts.odometer(c);
    }
}
