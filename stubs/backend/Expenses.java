/*
 * Stand-in for the app's backend, expenses area: the 13 expense screens' <x>_add and
 * <x>_down (categories 201-213, kept in table records), the car's tanks (bak_load), the fuel grades of a
 * country (toplivo_down_fueltype, seeded as "fuel_types"), the event spinner's list (event_list_to, from
 * table events) and the autocomplete of fields typed before (auto_text_complete, for every form that asks),
 * and the History list rows and HisItem cards of categories 201-213.
 */
package backend;

import static backend.Backend.d;
import static backend.Backend.fail;
import static backend.Backend.find;
import static backend.Backend.i;
import static backend.Backend.ok;
import static backend.Backend.route;
import static backend.Backend.table;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Expenses {

    /*
     * Per category: the endpoint stem, then the fields its screen posts and reads back by the same names,
     * each "name type" with I int, D double, S text. Lists and cards read their keys from these too.
     */
    private static final Object[][] SCREENS = {
        {201, "toplivo", "iFuelTypeDesc I iOdometr D iVolume D iPrice D iSumm D iAddress S iFuelType I iTips D iComment S iFullBak I iNameStation S iOstVBake I"},
        {202, "cos_moyka", "iSumm D iName S iAddress S iComment S iUserType S iType S iTips D"},
        {203, "cos_strafy", "iSumm D iOplata I iComment S iUserUtotchnenie S iType I"},
        {204, "cos_shiny", "iType I iOdometr D iHranenie I iPeriodMonts I iJobs S iMyJobs S iDet S iMyDet S iSummDet D iSumm D iServiceName S iServiceAddress S iServiceNumNaryad S iComment S iNotifOn I"},
        {205, "cos_to", "iType I iOdometr D iHranenie I iPeriodMonts I iPeriodKM I iJobs S iMyJobs S iDet S iMyDet S iSummDet D iSumm D iServiceName S iServiceAddress S iServiceNumNaryad S iComment S"},
        {206, "cos_remont", "iCategory I iOdometr D iZapTchasti S iRaboti S iSumZapTchasti D iSumm D iServiceName S iServiceAddress S iServiceNumNaryad S iComment S iServisON I"},
        {207, "cos_parkovka", "iTypePar I iTypeTime I iColTime I iSumm D iName S iAddress S iComment S"},
        {208, "cos_strachovka", "iOdometr D iType I iMyType S iSumm D iNotif I iNotifMont I iName S iAddress S iComment S"},
        {209, "cos_diagnostic", "iOdometr D iType S iMyType S iSumm D iNotif I iNotifDays I iNotifKm I iName S iAddress S iNumNaryad S iComment S"},
        {210, "cos_dorogi", "iTransponder I iTrassa S iSumm D iComment S"},
        {211, "cos_lising", "iOdometr D iSumm D iName S iAddress S iComments S iType I iNotif I iNotifDay I"},
        {212, "cos_nalog", "iNalogName S iOdometr D iSumm D iNotif I iNotifMont I iName S iAddress S iComments S"},
        {213, "cos_other", "iType S iMyType S iSumm D iComment S"},
    };

    /* auto_text_complete: "category itemType field..." - the stored fields behind each autocomplete box. */
    private static final String[] AUTO = {
        "101 0 iMarshrutA iMarshrutB", "102 0 iDoc", "103 0 iMarshrutA iMarshrutB", "104 0 iDoc", "106 0 iMarshrutA iMarshrutB",
        "201 0 iNameStation", "201 1 iAddress", "202 0 iName", "202 1 iAddress",
        "204 0 iServiceName", "204 1 iServiceAddress", "204 2 iServiceNumNaryad",
        "205 0 iServiceName", "205 1 iServiceAddress", "205 2 iServiceNumNaryad",
        "206 0 iServiceName", "206 1 iServiceAddress", "206 2 iServiceNumNaryad",
        "207 0 iName", "207 1 iAddress", "208 0 iName", "208 1 iAddress", "208 2 iMyType",
        "209 0 iName", "209 1 iAddress", "209 2 iNumNaryad", "210 0 iTrassa", "211 0 iName", "211 1 iAddress",
        "212 0 iName", "212 1 iAddress", "212 2 iNalogName", "901 0 plan_name", "902 0 name",
    };

    static void register() {
        for (Object[] s : SCREENS) {
            int cat = (Integer) s[0];
            String spec = (String) s[2];
            route(s[1] + "_add", p -> add(cat, p));
            route(s[1] + "_down", p -> {
                Map<String, String> r = record(cat, i(p, "id_item", 0));
                if (r == null) return fail("no record " + p.get("id_item") + " of category " + cat);
                return ok().put("item", fields(spec, r, new JSONObject())
                        .put("iDateTime", i(r, "_date", 0)).put("idMyEvent", i(r, "_event", 0)));
            });
            Backend.Card row = (r, item) -> {
                fields(spec, r, item);
                if (cat == 201) item.put("iFuelDescript", grade(i(r, "iFuelTypeDesc", 0)));
            };
            Backend.LIST_CARDS.put(cat, row);
            Backend.FULL_CARDS.put(cat, (r, item) -> {
                row.put(r, item);
                if (cat == 201) fuelCard(r, item);
            });
        }
        route("bak_load", p -> {
            Map<String, String> car = find("cars", i(p, "user_car_id", 0));
            if (car == null) return fail("unknown car " + p.get("user_car_id"));
            JSONObject baks = new JSONObject();
            for (int n = 1; n <= 4; n++) baks.put("tank" + n, i(car, "t" + n, 0)).put("volume" + n, d(car, "v" + n));
            Map<String, String> last = null;
            for (Map<String, String> r : table("records"))
                if ("201".equals(r.get("_cat")) && car.get("_id").equals(r.get("_car"))
                        && (last == null || i(r, "_date", 0) >= i(last, "_date", 0))) last = r;
            return ok().put("baks", baks.put("last_bak", last == null ? 0 : i(last, "iFuelType", 0)));
        });
        route("toplivo_down_fueltype", p -> {
            JSONArray all = Backend.seed.optJSONArray("fuel_types"), out = new JSONArray();
            if (all == null) return fail("no fuel types seeded");
            String lang = String.valueOf(p.get("mylang"));
            for (int k = 0; k < all.length(); k++)
                if (lang.equals(all.getJSONObject(k).getString("fcountry"))) out.put(all.getJSONObject(k));
            // A country without its own list gets the "other countries" (EN) one, under its own code.
            for (int k = 0; out.length() == 0 && k < all.length(); k++)
                if ("EN".equals(all.getJSONObject(k).getString("fcountry")))
                    out.put(new JSONObject(all.getJSONObject(k).toString()).put("fcountry", lang));
            return ok().put("item", out);
        });
        route("event_list_to", p -> {
            JSONArray a = new JSONArray();
            for (Map<String, String> e : table("events"))
                if (i(e, "_user", -1) == i(p, "idUser", 0))
                    a.put(new JSONObject().put("eventId", i(e, "_id", 0)).put("eventName", e.getOrDefault("evName", ""))
                            .put("eventColor", e.getOrDefault("evColor", "ffffff"))
                            .put("eventDateFrom", i(e, "evDateFrom", 0)).put("eventDateTo", i(e, "evDateTo", 0)));
            return ok().put("strArray", a);
        });
        route("auto_text_complete", p -> {
            String cat = String.valueOf(i(p, "iCategory", 0)), start = String.valueOf(p.get("searhStr")).toLowerCase();
            String[] names = {};
            for (String a : AUTO)
                if (a.startsWith(cat + " " + i(p, "itemType", 0) + " ")) names = a.substring(6).split(" ");
            String t = History.table(i(p, "iCategory", 0));
            List<Map<String, String>> rows = table(t);
            Set<String> seen = new LinkedHashSet<>();
            for (int k = rows.size() - 1; k >= 0; k--)
                if ((!t.equals("records") || cat.equals(rows.get(k).get("_cat"))) && i(rows.get(k), "_user", -1) == i(p, "idUser", 0))
                    for (String n : names) {
                        String v = rows.get(k).getOrDefault(n, "");
                        if (!v.isEmpty() && v.toLowerCase().startsWith(start)) seen.add(v);
                    }
            JSONArray a = new JSONArray();
            for (String v : seen) a.put(new JSONObject().put("iStr", v));
            return ok().put("strArray", a);
        });
    }

    /** A new record (item_edit 0: under car item_id_car_or_id), or an edit of record item_id_car_or_id. */
    private static Object add(int cat, Map<String, String> p) throws Exception {
        Map<String, String> f = new LinkedHashMap<>(p);
        f.put("_date", String.valueOf(i(p, "iDateTime", 0)));
        f.put("_summa", BigDecimal.valueOf(d(p, "iSumm")).toPlainString());
        f.put("_event", String.valueOf(i(p, "idMyEvent", 0)));
        if (i(p, "item_edit", 0) == 1) {
            Map<String, String> r = record(cat, i(p, "item_id_car_or_id", 0));
            if (r == null) return fail("no record " + p.get("item_id_car_or_id") + " of category " + cat + " to update");
            // An edit of a fuel record sends iQr "" unless a receipt was scanned again: keep the stored one.
            if ("".equals(f.get("iQr"))) f.remove("iQr");
            r.putAll(f);
            return ok();
        }
        Map<String, String> car = find("cars", i(p, "item_id_car_or_id", 0));
        if (car == null) return fail("unknown car " + p.get("item_id_car_or_id"));
        f.put("_user", car.get("_user"));
        f.put("_car", car.get("_id"));
        f.put("_cat", String.valueOf(cat));
        Backend.insert("records", f);
        return ok();
    }

    private static Map<String, String> record(int cat, int id) {
        Map<String, String> r = find("records", id);
        return r != null && String.valueOf(cat).equals(r.get("_cat")) ? r : null;
    }

    /** Writes the spec's fields of a stored row into item, with their JSON types (missing ones as 0 or ""). */
    private static JSONObject fields(String spec, Map<String, String> r, JSONObject item) throws Exception {
        String[] t = spec.split(" ");
        for (int k = 0; k < t.length; k += 2)
            item.put(t[k], t[k + 1].equals("I") ? (Object) i(r, t[k], 0) : t[k + 1].equals("D") ? (Object) d(r, t[k])
                    : r.getOrDefault(t[k], ""));
        return item;
    }

    /** The seeded name of a fuel grade, or "null" (what the cards take for none). */
    private static String grade(int id) throws Exception {
        JSONArray all = Backend.seed.optJSONArray("fuel_types");
        for (int k = 0; all != null && k < all.length(); k++)
            if (all.getJSONObject(k).optInt("id_fuel") == id) return all.getJSONObject(k).optString("fname");
        return "null";
    }

    /*
     * The fuel card's figures, by the same full-tank method as the statistics (Statistics.consumption) over
     * the car's refuels of this tank: middleRashod over all of them, iMyRashod for the interval this refuel
     * closes, iZapasHoda the range of the tank as filled, iBakVolume the tank's capacity.
     */
    private static void fuelCard(Map<String, String> r, JSONObject item) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> o : table("records")) if (r.get("_car").equals(o.get("_car"))) rows.add(o);
        rows.sort(Comparator.comparingInt((Map<String, String> o) -> i(o, "_date", 0)).thenComparingInt(o -> i(o, "_id", 0)));
        int type = i(r, "iFuelType", 0);
        double middle = Statistics.consumption(rows, type)[0];
        double inTank = d(r, "iOstVBake") + d(r, "iVolume");
        Map<String, String> car = find("cars", i(r, "_car", 0));
        item.put("middleRashod", middle).put("iMyRashod", Statistics.consumption(rows.subList(0, rows.indexOf(r) + 1), type)[2])
                .put("iZapasHoda", middle > 0 ? inTank / middle * 100 : 0)
                .put("iBakVolume", Math.max(car == null ? 0 : d(car, "v" + type), inTank));
    }
}
