/*
 * Stand-in for the app's backend, incomes area: the endpoints of the 8 income screens (DohTaxi ... DohOther, categories 101-108):
 * inc_*_add stores a record in table "records" (item_edit=1: updates record item_id_car_or_id; else a new
 * record for car item_id_car_or_id), inc_*_down returns it. Also the list rows and full cards of 101-108
 * for history_list and hisitem.
 */
package backend;

import org.json.JSONObject;

import java.util.Map;

final class Incomes {

    /** Endpoint stem, category, and the category's own keys with their JSON type (i int, d double, s string). */
    private static final String[][] SCREENS = {
            {"inc_taxi", "101", "iPassazhirov:i iBagazh:i iEda:i iZhivotnje:i iKurit:i iMarshrutA:s iMarshrutB:s"},
            {"inc_arenda", "102", "iPhone:s iOdometrA:d iOdometrB:d iPeriodDay:i iDoc:s"},
            {"inc_kurer", "103", "iPhone:s iOptions:s iMarshrutA:s iMarshrutB:s"},
            {"inc_lich_vod", "104", "iPhone:s iOdometrA:d iOdometrB:d iDoc:s"},
            {"inc_pr", "105", "iType:i iRaspologenie:s iPeriodDay:i"},
            {"inc_gruz", "106", "iPhone:s iOptions:s iMarshrutA:s iMarshrutB:s"},
            {"inc_jobs", "107", "iJobs:s iJobsMy:s"},
            {"inc_other", "108", ""},
    };

    static void register() {
        for (String[] s : SCREENS) {
            int cat = Integer.parseInt(s[1]);
            String keys = (s[2] + " iComment:s").trim();
            Backend.Card card = (row, item) -> put(row, item, keys);
            Backend.LIST_CARDS.put(cat, card);
            Backend.FULL_CARDS.put(cat, card);
            Backend.route(s[0] + "_add", p -> add(p, cat));
            Backend.route(s[0] + "_down", p -> down(p, cat, card));
        }
    }

    private static Object add(Map<String, String> p, int cat) throws Exception {
        int id = Backend.i(p, "item_id_car_or_id", 0);
        Map<String, String> row;
        if ("1".equals(p.get("item_edit"))) {
            row = History.find(cat, id);
            if (row == null) return Backend.fail("no record " + id + " in category " + cat);
            row.putAll(p);
        } else {
            if (id <= 0) return Backend.fail("no car chosen");
            row = Backend.insert("records", p);
            Map<String, String> car = Backend.find("cars", id);
            row.put("_user", car == null ? "0" : car.getOrDefault("_user", "0"));
            row.put("_car", String.valueOf(id));
            row.put("_cat", String.valueOf(cat));
        }
        row.put("_date", String.valueOf(Backend.i(p, "iDateTime", 0)));
        row.put("_summa", String.valueOf(Backend.d(p, "iSumm")));
        row.put("_event", String.valueOf(Backend.i(p, "idMyEvent", 0)));
        return Backend.ok();
    }

    private static Object down(Map<String, String> p, int cat, Backend.Card card) throws Exception {
        int id = Backend.i(p, "id_item", 0);
        Map<String, String> row = History.find(cat, id);
        if (row == null) return Backend.fail("no record " + id + " in category " + cat);
        JSONObject item = new JSONObject().put("iSumm", Backend.d(row, "_summa"))
                .put("iDateTime", Backend.i(row, "_date", 0)).put("idMyEvent", Backend.i(row, "_event", 0));
        card.put(row, item);
        return Backend.ok().put("item", item);
    }

    /** Writes the stored fields named in keys ("name:type ...") into item as JSON numbers or strings. */
    static void put(Map<String, String> row, JSONObject item, String keys) throws Exception {
        for (String k : keys.split(" ")) {
            String name = k.substring(0, k.length() - 2);
            switch (k.charAt(k.length() - 1)) {
                case 'i': item.put(name, Backend.i(row, name, 0)); break;
                case 'd': item.put(name, Backend.d(row, name)); break;
                default: item.put(name, row.getOrDefault(name, ""));
            }
        }
    }
}
