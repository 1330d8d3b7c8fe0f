/*
 * Stand-in for the app's backend, advertising area: the user's ad campaign (prcompany,
 * prcompany_restatus, company_status), its ads (prads_list, prads_add, prads_down, prads_restatus, prads_delete),
 * ads shown inside the app's lists (pr_mystatistic_universal, pr_mystatistic_plus_perehod, pr_mystatistic_zakladka),
 * the user's bookmarks (zakladka_list, zakladka_delete) and the gift promotions seeded under "actions"
 * (action_list, action_down).
 * Tables: companies (made by Accounts: _user, status 0 off / 1 on / 2 blocked, balance; optional moder_comm),
 * ads (_company, _user, _date, name, description, link, image, zakladka, budget, status), ad_shows and ad_clicks
 * (_ad, _company, _date), bookmarks (_ad, _company, _user, _date).
 * Ad status: 1 moderation, 2 active, 3 rejected, 4 off, 5 budget spent, 6 blocked. Nobody moderates here, so a
 * saved ad is active at once. Each impression costs PRICE credits, taken from the campaign's balance and the
 * ad's budget: an ad's balance is its budget less PRICE per impression; at the end of it the ad gets status 5.
 */
package backend;

import static backend.Backend.d;
import static backend.Backend.dateTo;
import static backend.Backend.fail;
import static backend.Backend.find;
import static backend.Backend.i;
import static backend.Backend.insert;
import static backend.Backend.ok;
import static backend.Backend.route;
import static backend.Backend.table;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Ads {

    static final double PRICE = 1;
    private static final int ALL = Integer.MAX_VALUE;

    static void register() {
        route("prcompany", p -> {
            Map<String, String> c = find("companies", i(p, "myCompanyID", -1));
            if (c == null) return fail("unknown campaign " + p.get("myCompanyID"));
            int from = i(p, "fdatefrom", 0), to = dateTo(p);
            String id = c.get("_id");
            return ok().put("item", new JSONObject().put("iBalance", d(c, "balance"))
                    .put("iPokas", count("ad_shows", "_company", id, from, to))
                    .put("iPerehod", count("ad_clicks", "_company", id, from, to))
                    .put("iSakladki", count("bookmarks", "_company", id, from, to))
                    .put("iStatus", i(c, "status", 0)).put("iModerComm", c.getOrDefault("moder_comm", "")));
        });
        route("prcompany_restatus", p -> {
            Map<String, String> c = find("companies", i(p, "myCompanyID", -1));
            if (c == null) return fail("unknown campaign " + p.get("myCompanyID"));
            if (i(c, "status", 0) == 2) return fail("campaign " + c.get("_id") + " is blocked by moderation");
            c.put("status", i(p, "myRead", 0) == 1 ? "1" : "0");
            return ok();
        });
        route("company_status", p -> {
            Map<String, String> c = find("companies", i(p, "myCompanyID", -1));
            if (c == null) return fail("unknown campaign " + p.get("myCompanyID"));
            return ok().put("item", new JSONObject().put("iStatus", i(c, "status", 0)));
        });
        route("prads_list", Ads::list);
        route("prads_add", Ads::add);
        route("prads_down", p -> {
            Map<String, String> ad = find("ads", i(p, "prads_id", -1));
            if (ad == null) return fail("unknown ad " + p.get("prads_id"));
            return ok().put("item", new JSONObject().put("name", ad.get("name")).put("description", ad.get("description"))
                    .put("link", ad.get("link")).put("image", ad.get("image")).put("zakladka", i(ad, "zakladka", 0))
                    .put("budget", d(ad, "budget")).put("status", i(ad, "status", 0)));
        });
        route("prads_restatus", p -> {
            Map<String, String> ad = find("ads", i(p, "id_item", -1));
            if (ad == null) return fail("unknown ad " + p.get("id_item"));
            ad.put("status", "4");
            return ok();
        });
        route("prads_delete", p -> {
            Map<String, String> ad = find("ads", i(p, "id_item", -1));
            if (ad == null) return fail("unknown ad " + p.get("id_item"));
            table("ads").remove(ad);
            table("bookmarks").removeIf(b -> ad.get("_id").equals(b.get("_ad")));
            return ok();
        });
        route("pr_mystatistic_universal", Ads::show);
        route("pr_mystatistic_plus_perehod", p -> {
            Map<String, String> ad = find("ads", i(p, "id_item_or_like", -1));
            if (ad == null) return fail("unknown ad " + p.get("id_item_or_like"));
            event("ad_clicks", ad, 0);
            return ok();
        });
        route("pr_mystatistic_zakladka", p -> {
            int user = i(p, "myId", 0), id = i(p, "id_item_or_like", -1);
            if (i(p, "item_add", 0) == 0) {
                if (find("bookmarks", id) == null) return fail("unknown bookmark " + id);
                Backend.delete("bookmarks", id);
                return ok();
            }
            Map<String, String> ad = find("ads", id);
            if (ad == null) return fail("unknown ad " + id);
            if (i(ad, "zakladka", 0) != 1) return fail("ad " + id + " does not allow bookmarks");
            Map<String, String> b = bookmark(ad, user);
            if (b == null) b = event("bookmarks", ad, user);
            return ok().put("message", new JSONObject().put("code", Integer.parseInt(b.get("_id"))));
        });
        route("zakladka_list", p -> {
            if (find("users", i(p, "my_id", -1)) == null) return fail("unknown user " + p.get("my_id"));
            int from = i(p, "fdatefrom", 0), to = dateTo(p);
            List<JSONObject> l = new ArrayList<>();
            for (Map<String, String> b : table("bookmarks")) {
                int date = i(b, "_date", 0);
                if (b.get("_user").equals(p.get("my_id")) && date >= from && date <= to)
                    l.add(0, card(find("ads", i(b, "_ad", -1))).put("iZakladkaType", 1).put("iId", i(b, "_id", 0)));
            }
            return page(l, p);
        });
        route("zakladka_delete", p -> {
            if (find("bookmarks", i(p, "id_item", -1)) == null) return fail("unknown bookmark " + p.get("id_item"));
            Backend.delete("bookmarks", i(p, "id_item", -1));
            return ok();
        });
        route("action_list", p -> {
            int from = i(p, "fdatefrom", 0), to = dateTo(p), status = i(p, "fstatus", 0);
            List<JSONObject> l = new ArrayList<>();
            JSONArray a = Backend.seed.optJSONArray("actions");
            for (int k = 0; a != null && k < a.length(); k++) {
                JSONObject o = a.getJSONObject(k);
                if (o.getInt("date_from") <= to && o.getInt("date_to") >= from && (status == 0 || status == running(o)))
                    l.add(new JSONObject().put("id", o.getInt("id")).put("name", o.getString("name"))
                            .put("description", o.getString("description")).put("imgsrc", o.getString("imgsrc")));
            }
            return page(l, p);
        });
        route("action_down", p -> {
            JSONArray a = Backend.seed.optJSONArray("actions");
            for (int k = 0; a != null && k < a.length(); k++) {
                JSONObject o = a.getJSONObject(k);
                if (o.getInt("id") != i(p, "id_item", 0)) continue;
                Map<String, String> u = find("users", i(p, "myID", 0));
                int count = 0;
                for (Map<String, String> v : table("users")) if ("1".equals(v.get("ipro"))) count++;
                return ok().put("item", new JSONObject().put("name", o.getString("name"))
                        .put("descript", o.getString("description")).put("date_from", o.getInt("date_from"))
                        .put("date_to", o.getInt("date_to")).put("winner_id", o.getInt("winner_id"))
                        .put("src_img", o.getString("imgsrc")).put("url_advert", o.getString("url_advert"))
                        .put("url_specifik", o.getString("url_specifik")).put("status", running(o))
                        .put("action_show", o.getInt("action_show")).put("date_add", o.getInt("date_add"))
                        .put("mypro", u != null && "1".equals(u.get("ipro")) ? 1 : 0).put("count", count)
                        .put("winner", o.getString("winner")).put("my_condition", o.getString("my_condition")));
            }
            return fail("unknown promotion " + p.get("id_item"));
        });
    }

    /** One page of the campaign's ads that pass the filter (date added, statuses, counters, budget), newest first. */
    private static Object list(Map<String, String> p) throws Exception {
        Map<String, String> c = find("companies", i(p, "company_id", -1));
        if (c == null) return fail("unknown campaign " + p.get("company_id"));
        int from = i(p, "fdatefrom", 0), to = dateTo(p);
        List<String> statuses = Arrays.asList(String.valueOf(p.get("FILTR_STATUS")).replaceAll("[^0-9,]", "").split(","));
        List<JSONObject> l = new ArrayList<>();
        for (Map<String, String> ad : table("ads")) {
            String id = ad.get("_id");
            int date = i(ad, "_date", 0), shows = count("ad_shows", "_ad", id, 0, ALL),
                    clicks = count("ad_clicks", "_ad", id, 0, ALL), stars = count("bookmarks", "_ad", id, 0, ALL);
            if (ad.get("_company").equals(c.get("_id")) && date >= from && date <= to && statuses.contains(ad.get("status"))
                    && in(p, "FILTR_POK", shows) && in(p, "FILTR_PER", clicks) && in(p, "FILTR_ZAK", stars)
                    && in(p, "FILTR_BUD", d(ad, "budget")))
                l.add(0, new JSONObject().put("iID", Integer.parseInt(id)).put("iName", ad.get("name"))
                        .put("iStatus", i(ad, "status", 0)).put("iDateAdd", date).put("iShow", shows)
                        .put("iStar", stars).put("iFollow", clicks).put("iBalance", left(ad)));
        }
        return page(l, p);
    }

    private static Object add(Map<String, String> p) throws Exception {
        // PRAdsAdd saves an ad with POST prads_id (0 = a new ad, else the id of the ad to update), id_company,
        // user_id, name, description, link (absolute http(s) URL), image (picture name under SITE_URL_ADS,
        // no leading slash), zakladka (1 = bookmarks allowed, 0 = not), budget (credits) -> {"data":{"error":1}}.
        // It loads one with POST prads_id -> {"data":{"error":1},"item":{"name":s,"description":s,"link":s,
        // "image":s,"zakladka":0|1,"budget":double,"status":1-6}}.
        int id = i(p, "prads_id", 0);
        Map<String, String> ad;
        if (id == 0) {
            Map<String, String> c = find("companies", i(p, "id_company", -1));
            if (c == null) return fail("unknown campaign " + p.get("id_company"));
            ad = insert("ads", p);
            ad.put("_company", c.get("_id"));
            ad.put("_user", c.get("_user"));
            ad.put("_date", String.valueOf(System.currentTimeMillis() / 1000));
        } else {
            ad = find("ads", id);
            if (ad == null) return fail("unknown ad " + id);
            ad.putAll(p);
        }
        ad.put("status", left(ad) >= PRICE ? "2" : "5");
        return ok();
    }

    /** Picks the least shown active ad of a running campaign with credits, not in noload, and charges one impression. */
    private static Object show(Map<String, String> p) throws Exception {
        int user = i(p, "download_ad", 0);
        List<String> skip = Arrays.asList(String.valueOf(p.get("noload")).replaceAll("[^0-9,]", "").split(","));
        Map<String, String> best = null;
        int least = 0;
        for (Map<String, String> ad : table("ads")) {
            Map<String, String> c = find("companies", i(ad, "_company", -1));
            int n = count("ad_shows", "_ad", ad.get("_id"), 0, ALL);
            if ("2".equals(ad.get("status")) && !skip.contains(ad.get("_id")) && c != null && i(c, "status", 0) == 1
                    && d(c, "balance") >= PRICE && (best == null || n < least)) {
                best = ad;
                least = n;
            }
        }
        if (best == null) return fail("no ad to show");
        Map<String, String> c = find("companies", i(best, "_company", -1));
        c.put("balance", String.valueOf(d(c, "balance") - PRICE));
        event("ad_shows", best, user);
        if (left(best) < PRICE) best.put("status", "5");
        Map<String, String> b = bookmark(best, user);
        return ok().put("item", card(best).put("iId", i(best, "_id", 0)).put("iZakladka", i(best, "zakladka", 0))
                .put("iZakladkaID", b == null ? 0 : i(b, "_id", 0))
                .put("iZakladkaColl", count("bookmarks", "_ad", best.get("_id"), 0, ALL)));
    }

    /** The ad's fields that its cards show. */
    private static JSONObject card(Map<String, String> ad) throws Exception {
        return new JSONObject().put("iName", ad.get("name")).put("iDescription", ad.get("description"))
                .put("iImgUrl", ad.get("image")).put("iPrUrl", ad.get("link"));
    }

    /** What is left of the ad's budget after its impressions. */
    private static double left(Map<String, String> ad) {
        return d(ad, "budget") - PRICE * count("ad_shows", "_ad", ad.get("_id"), 0, ALL);
    }

    /** Stores an impression, click or bookmark of the ad, now. */
    private static Map<String, String> event(String table, Map<String, String> ad, int user) {
        Map<String, String> e = new HashMap<>();
        e.put("_ad", ad.get("_id"));
        e.put("_company", ad.get("_company"));
        e.put("_user", String.valueOf(user));
        e.put("_date", String.valueOf(System.currentTimeMillis() / 1000));
        return insert(table, e);
    }

    private static Map<String, String> bookmark(Map<String, String> ad, int user) {
        for (Map<String, String> b : table("bookmarks"))
            if (ad.get("_id").equals(b.get("_ad")) && String.valueOf(user).equals(b.get("_user"))) return b;
        return null;
    }

    /** Rows of the table whose key is id and whose _date lies in [from, to]. */
    private static int count(String table, String key, String id, int from, int to) {
        int n = 0;
        for (Map<String, String> r : table(table)) {
            int date = i(r, "_date", 0);
            if (id.equals(r.get(key)) && date >= from && date <= to) n++;
        }
        return n;
    }

    /** Whether v lies within the filter's <k>_MIN .. <k>_MAX. */
    private static boolean in(Map<String, String> p, String k, double v) {
        return v >= i(p, k + "_MIN", 0) && v <= i(p, k + "_MAX", ALL);
    }

    /** 1 while the promotion runs, else 2 (the fstatus values of action_list). */
    private static int running(JSONObject o) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        return o.getInt("date_from") <= now && now <= o.getInt("date_to") ? 1 : 2;
    }

    /** The rows limit_from .. limit_from+limit of l, with data.coll = all of them. */
    private static JSONObject page(List<JSONObject> l, Map<String, String> p) throws Exception {
        int from = Math.max(0, i(p, "limit_from", 0)), to = Math.min(l.size(), from + i(p, "limit", 15));
        JSONObject r = ok().put("item", new JSONArray(from < to ? l.subList(from, to) : new ArrayList<>()));
        r.getJSONObject("data").put("coll", l.size());
        return r;
    }
}
