/*
 * Stand-in for the app's backend, history area: the endpoints of History and HisItem: history_list (a car's income and expense records,
 * filtered, newest first, paged), hisitem (one item with its full card) and history_delete. Items of
 * categories 101-213 live in table "records", events (404) in "events", plans (901) in "plans",
 * consumables (902) in "rashodniki"; each area registers how its categories are written (Backend cards).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class History {

    static void register() {
        Backend.route("history_list", History::list);
        Backend.route("hisitem", History::item);
        Backend.route("history_delete", p -> {
            int id = Backend.i(p, "id_item", 0), cat = Backend.i(p, "id_category", 0);
            if (find(cat, id) == null) return Backend.fail("no item " + id + " in category " + cat);
            Backend.delete(table(cat), id);
            return Backend.ok();
        });
    }

    static String table(int cat) {
        return cat == 404 ? "events" : cat == 901 ? "plans" : cat == 902 ? "rashodniki" : "records";
    }

    /** The item of category cat under id (a record only if it is of that category), or null. */
    static Map<String, String> find(int cat, int id) {
        Map<String, String> r = Backend.find(table(cat), id);
        if (r != null && table(cat).equals("records") && !String.valueOf(cat).equals(r.get("_cat"))) return null;
        return r;
    }

    private static Object list(Map<String, String> p) throws Exception {
        Set<Integer> cats = new HashSet<>();
        Matcher m = Pattern.compile("\\d+").matcher(p.getOrDefault("fcategory", ""));
        while (m.find()) cats.add(Integer.parseInt(m.group()));
        int car = Backend.i(p, "car_id", -1), ev = Backend.i(p, "idMyEvent", 0);
        int from = Backend.i(p, "fdatefrom", 0), to = Backend.dateTo(p);
        double min = Backend.d(p, "fsummfrom"), max = Backend.d(p, "fsummto");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : Backend.table("records")) {
            int date = Backend.i(r, "_date", 0);
            double sum = Backend.d(r, "_summa");
            if (Backend.i(r, "_car", 0) == car && cats.contains(Backend.i(r, "_cat", 0)) && date >= from
                    && date <= to && sum >= min && sum <= max && (ev == 0 || Backend.i(r, "_event", 0) == ev))
                rows.add(r);
        }
        rows.sort(Comparator.comparingInt((Map<String, String> r) -> Backend.i(r, "_date", 0))
                .thenComparingInt(r -> Backend.i(r, "_id", 0)).reversed());
        int start = Math.min(Math.max(0, Backend.i(p, "limit_from", 0)), rows.size());
        JSONArray items = new JSONArray();
        for (Map<String, String> r : rows.subList(start, Math.min(rows.size(), start + Backend.i(p, "limit", 20)))) {
            int cat = Backend.i(r, "_cat", 0);
            Backend.Card card = Backend.LIST_CARDS.get(cat);
            if (card == null) continue;
            JSONObject item = common(r).put("mycategory", cat).put("myiditem", Backend.i(r, "_id", 0));
            card.put(r, item);
            items.put(item);
        }
        JSONObject reply = Backend.ok();
        reply.getJSONObject("data").put("coll", rows.size());
        return reply.put("item", items);
    }

    private static Object item(Map<String, String> p) throws Exception {
        int id = Backend.i(p, "ITEM_ID", 0), cat = Backend.i(p, "CATEGORY_ID", 0);
        Map<String, String> r = find(cat, id);
        Backend.Card card = Backend.FULL_CARDS.get(cat);
        if (r == null || card == null) return Backend.fail("no item " + id + " in category " + cat);
        JSONObject item = table(cat).equals("records") ? common(r) : new JSONObject();
        card.put(r, item);
        return Backend.ok().put("item", new JSONArray().put(item));
    }

    /** Keys every record carries in a list row or card: its event (id, name, colour), date and amount. */
    private static JSONObject common(Map<String, String> r) throws Exception {
        int ev = Backend.i(r, "_event", 0);
        Map<String, String> e = ev == 0 ? null : Backend.find("events", ev);
        return new JSONObject().put("idMyEvent", ev)
                .put("evName", e == null ? "" : e.getOrDefault("evName", ""))
                .put("evColor", e == null ? "ff774433" : e.getOrDefault("evColor", "ff774433"))
                .put("iDateTime", Backend.i(r, "_date", 0)).put("iSumm", Backend.d(r, "_summa"));
    }
}
