/*
 * Stand-in for the app's backend, accounts area: sign-in, registration, account
 * edits, the user's cars, push tokens, logs, the warning banner, the notification setting, fuel-type
 * countries, support tickets, car brands, the export of old local data, purchases.
 * Tables: users (login, email, password, firstname, surname, dateadd, ipro, id_company, notif),
 * companies (_user, status, balance), cars (_user, name, marka, fodom, t1..t4, v1..v4, odomlast),
 * tokens, logs, support, payments (each user_pay request as sent); exported old records go to records, old consumables (902) to rashodniki.
 */
package backend;

import static backend.Backend.find;
import static backend.Backend.fail;
import static backend.Backend.i;
import static backend.Backend.d;
import static backend.Backend.insert;
import static backend.Backend.ok;
import static backend.Backend.route;
import static backend.Backend.seed;
import static backend.Backend.table;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Accounts {

    /*
     * upload_old_db: for each old category, the fields its own add screen posts, each "name" (text, ""),
     * "name#" (int, 0) or "name." (double, 0.0), and "=x" to take the value of the old field x, or x itself
     * when no such field was sent. Consumables (902) use rashodnik_add's fields.
     */
    private static final String COMMON = "idMyEvent# iDateTime#=date iSumm.=summa iComment ", INC = "iSumm.=summ iComment=comment ";
    private static final Map<Integer, String> OLD = new HashMap<>();
    static {
        OLD.put(101, INC + "iPassazhirov# iBagazh# iEda# iZhivotnje# iKurit# iMarshrutA iMarshrutB");
        OLD.put(102, INC + "iPhone iOdometrA. iOdometrB. iPeriodDay# iDoc");
        OLD.put(103, INC + "iPhone iOptions iMarshrutA iMarshrutB");
        OLD.put(104, INC + "iPhone iOdometrA. iOdometrB. iDoc");
        OLD.put(105, INC + "iType# iRaspologenie iPeriodDay#");
        OLD.put(108, INC);
        OLD.put(201, "iOdometr.=odometr iVolume.=volume iPrice.=price iAddress iFuelType#=1 iTips. iFullBak# iNameStation iOstVBake# iFuelTypeDesc# iQr");
        OLD.put(202, "iName iAddress iUserType=mytype iType iTips.");
        OLD.put(203, "iComment=opisanie iOplata#=oplacheno iUserUtotchnenie iType#=categori_shtraf");
        OLD.put(204, "iType# iOdometr. iHranenie#=hranenie iNotifOn#=hranenie iPeriodMonts# iJobs iMyJobs=jobs iDet iMyDet=material iSummDet. iServiceName iServiceAddress iServiceNumNaryad");
        OLD.put(205, "iType#=itypeto iOdometr.=odometr iHranenie# iPeriodMonts# iPeriodKM# iJobs iMyJobs=jobs iDet iMyDet=material iSummDet. iServiceName=iservisname iServiceAddress=address iServiceNumNaryad=naryad");
        OLD.put(206, "iCategory#=category_remont iOdometr. iZapTchasti=material iRaboti=jobs iSumZapTchasti. iServiceName iServiceAddress iServiceNumNaryad iServisON#");
        OLD.put(207, "iTypePar#=typepar iTypeTime# iColTime#=tchasov iName iAddress");
        OLD.put(208, "iOdometr. iType#=3 iMyType iNotif# iNotifMont# iName=name_str iAddress=address");
        OLD.put(213, "iType iMyType=name");
        OLD.put(902, "name=NAME date_add#=DATA_ADD action#=myaction odometr.=ODOM_ADD notif_status#=mySTATUS notif_odom_stat#=PO_ODOM notif_odom_count#=ODOM_PER notif_time_stat#=PO_TIME notif_time_count#=TIME_PER notif_time_type#=STATUS_TIME barcode rating#=randPro comment");
    }

    static void register() {
        route("autorisire", Accounts::signIn);
        route("saveuser", Accounts::signUp);
        route("repassword", p -> {
            Map<String, String> u = user("login", p.get("iRePass"));
            if (u == null) u = user("email", p.get("iRePass"));
            return u == null ? fail("no account with the login or e-mail " + p.get("iRePass")) : ok();
        });
        route("saveuserupdate", Accounts::update);
        route("car_array", p -> {
            Map<String, String> u = find("users", i(p, "user_id", -1));
            if (u == null) return fail("unknown user " + p.get("user_id"));
            JSONArray a = new JSONArray();
            for (Map<String, String> c : cars(u.get("_id")))
                a.put(new JSONObject().put("id", c.get("_id") + "_" + odometer(c)).put("car", c.get("name")));
            return ok().put("cars", a);
        });
        route("firebase", p -> {
            if (p.containsKey("exit")) {
                table("tokens").removeIf(t -> Objects.equals(t.get("refreshedToken"), p.get("user_key")));
                return ok();
            }
            if (find("users", i(p, "user_id", -1)) == null) return fail("unknown user " + p.get("user_id"));
            table("tokens").removeIf(t -> Objects.equals(t.get("refreshedToken"), p.get("refreshedToken")));
            insert("tokens", p);
            return ok();
        });
        route("myerror_log", p -> { insert("logs", p); return ok(); });
        route("serv_attantion", p -> {
            JSONObject a = seed.optJSONObject("attention");
            if (a == null || a.optString("text").isEmpty()) return fail("no warning");
            return ok().put("att", new JSONObject().put("attMes", a.getString("text")).put("attMesType", a.optInt("type")));
        });
        route("user_notif_change", p -> {
            boolean read = p.containsKey("userNotifStatus");
            Map<String, String> u = find("users", i(p, read ? "userNotifStatus" : "userId", -1));
            if (u == null) return fail("unknown user " + p.get(read ? "userNotifStatus" : "userId"));
            if (read) return ok().put("item", new JSONObject().put("userNotif", Integer.parseInt(u.get("notif"))));
            u.put("notif", String.valueOf(i(p, "userNotifChange", 1)));
            return ok();
        });
        route("toplivo_down_fueltype_country", p -> seeded("countries", "item"));
        route("download_car_marka", p -> seeded("brands", "marks"));
        route("support_add", p -> ok().put("message", new JSONObject().put("code", insert("support", p).get("_id"))));
        route("autoadd", p -> {
            if (i(p, "car_insert_type", 0) == 1) {
                Map<String, String> c = find("cars", i(p, "car_myId", -1));
                if (c == null) return fail("unknown car " + p.get("car_myId"));
                setCar(c, p);
                return ok();
            }
            Map<String, String> u = find("users", i(p, "car_myId", -1));
            if (u == null) return fail("unknown user " + p.get("car_myId"));
            setCar(insert("cars", Map.of("_user", u.get("_id"))), p);
            return ok();
        });
        route("download_car_param", p -> {
            Map<String, String> c = find("cars", i(p, "car_parametrs_down", -1));
            if (c == null) return fail("unknown car " + p.get("car_parametrs_down"));
            JSONObject o = new JSONObject().put("name", c.get("name")).put("marka", Integer.parseInt(c.get("marka")))
                    .put("fodom", num(c.get("fodom"))).put("myCarOdomLast", num(c.get("odomlast")));
            for (int n = 1; n <= 4; n++)
                o.put("t" + n, Integer.parseInt(c.get("t" + n))).put("v" + n, num(c.get("v" + n)));
            return ok().put("parametrs", o);
        });
        route("upload_old_db", Accounts::upload);
        route("user_pay", p -> { insert("payments", p); return "MYSERVEROTVET" + pay(p); });
    }

    private static Object signIn(Map<String, String> p) throws Exception {
        Map<String, String> u = user("login", p.get("user_login"));
        if (u == null || !u.get("password").equals(p.get("user_password"))) return fail("wrong login or password");
        return ok().put("user", new JSONObject().put("id", Integer.parseInt(u.get("_id"))).put("email", u.get("email"))
                .put("firstname", u.get("firstname")).put("surname", u.get("surname"))
                .put("carcount", cars(u.get("_id")).size()).put("dateadd", Integer.parseInt(u.get("dateadd")))
                .put("id_company", Integer.parseInt(u.get("id_company"))).put("ipro", Integer.parseInt(u.get("ipro"))));
    }

    private static Object signUp(Map<String, String> p) throws Exception {
        if (!Objects.equals(p.get("reg_password"), p.get("reg_password_reped"))) return refuse("passwords do not match", 0);
        if (user("login", p.get("reg_login")) != null || user("email", p.get("reg_email")) != null)
            return refuse("login or e-mail already taken", 1);
        Map<String, String> u = new LinkedHashMap<>();
        u.put("login", p.get("reg_login"));
        u.put("email", p.get("reg_email"));
        u.put("password", p.get("reg_password"));
        u.put("firstname", p.get("reg_firstname"));
        u.put("surname", p.get("reg_surname"));
        u.put("dateadd", String.valueOf(System.currentTimeMillis() / 1000));
        u.put("ipro", "0");
        u.put("notif", "1");
        u = insert("users", u);
        u.put("id_company", insert("companies", Map.of("_user", u.get("_id"), "status", "1", "balance", "0")).get("_id"));
        return ok();
    }

    private static Object update(Map<String, String> p) throws Exception {
        Map<String, String> u = find("users", i(p, "userID", -1));
        if (u == null) return refuse("unknown user " + p.get("userID"), 0);
        switch (i(p, "typeupdate", -1)) {
            case 0:
                Map<String, String> o = user("email", p.get("reg_email"));
                if (o != null && o != u) return refuse("e-mail already taken", 1);
                u.put("email", p.get("reg_email"));
                return ok();
            case 1:
                if (!u.get("password").equals(p.get("old_password"))) return refuse("wrong old password", 2);
                if (!Objects.equals(p.get("reg_password"), p.get("reg_password_reped"))) return refuse("passwords do not match", 0);
                u.put("password", p.get("reg_password"));
                return ok();
            case 2:
                u.put("firstname", p.get("reg_firstname"));
                u.put("surname", p.get("reg_surname"));
                return ok();
            default:
                return refuse("unknown typeupdate " + p.get("typeupdate"), 0);
        }
    }

    /** An old car (ITEM_TYPE 0) becomes a car of the user; each old record joins its car's records. */
    private static Object upload(Map<String, String> p) throws Exception {
        int type = i(p, "ITEM_TYPE", -1);
        if (type == 0) {
            Map<String, String> u = find("users", i(p, "myUserID", -1));
            if (u == null) return fail("unknown user " + p.get("myUserID"));
            Map<String, String> f = new HashMap<>();
            f.put("car_myCarName", p.get("CAR_NAME"));
            f.put("car_myCarMark", "103");
            f.put("car_myCarOdometrFirst", p.get("CAR_ODOMETR"));
            f.put("car_myCarTank1", "1");
            Map<String, String> c = insert("cars", Map.of("_user", u.get("_id")));
            setCar(c, f);
            return ok().put("car", new JSONObject().put("id", Integer.parseInt(c.get("_id"))));
        }
        Map<String, String> c = find("cars", i(p, "idCar", -1));
        if (c == null) return fail("unknown car " + p.get("idCar"));
        if (!OLD.containsKey(type)) return fail("unknown ITEM_TYPE " + p.get("ITEM_TYPE"));
        Map<String, String> r = new LinkedHashMap<>(p);
        r.putAll(fields(type == 902 ? OLD.get(type) : COMMON + OLD.get(type), p));
        r.put("_user", c.get("_user"));
        r.put("_car", c.get("_id"));
        r.put("_cat", String.valueOf(type));
        r.put("_event", "0");
        r.put("forevCarID", c.get("_id"));
        if (type == 902) {
            r.put("user_id", c.get("_user"));
            r.put("_date", r.get("date_add"));
            insert("rashodniki", r);
        } else {
            r.put("_date", r.get("iDateTime"));
            r.put("_summa", r.get("iSumm"));
            insert("records", r);
        }
        return ok();
    }

    private static JSONObject pay(Map<String, String> p) throws Exception {
        Map<String, String> u = find("users", i(p, "myUserID", -1));
        if (u == null) return fail("unknown user " + p.get("myUserID"));
        String sku = String.valueOf(p.get("MY_SKU"));
        int type = i(p, "my_type", -1);
        if (type == 0 && sku.equals("creditpro")) {
            u.put("ipro", "1");
        } else if (type == 1 && sku.matches("credit\\d{5}")) {
            Map<String, String> c = find("companies", i(p, "myCompanyID", -1));
            if (c == null) return fail("unknown company " + p.get("myCompanyID"));
            c.put("balance", String.valueOf(num(c.get("balance")) + Integer.parseInt(sku.substring(6))));
        } else {
            return fail("unknown purchase " + sku + " of type " + p.get("my_type"));
        }
        JSONObject r = ok();
        r.getJSONObject("data").put("token", p.get("MY_TOKEN"));
        return r;
    }

    private static void setCar(Map<String, String> c, Map<String, String> p) {
        c.put("name", p.get("car_myCarName"));
        c.put("marka", String.valueOf(i(p, "car_myCarMark", 103)));
        c.put("fodom", String.valueOf(d(p, "car_myCarOdometrFirst")));
        for (int n = 1; n <= 4; n++) {
            c.put("t" + n, String.valueOf(i(p, "car_myCarTank" + n, 0)));
            c.put("v" + n, String.valueOf(d(p, "car_myCarVolume" + n)));
        }
        c.put("odomlast", String.valueOf(d(p, "myCarOdomLast")));
    }

    /** The car's last known odometer: its start and last odometer, or a higher one on its records. */
    static double odometer(Map<String, String> c) {
        double o = Math.max(num(c.get("fodom")), num(c.get("odomlast")));
        for (Map<String, String> r : table("records"))
            if (c.get("_id").equals(r.get("_car"))) o = Math.max(o, num(r.get("iOdometr")));
        return o;
    }

    private static List<Map<String, String>> cars(String user) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> c : table("cars")) if (user.equals(c.get("_user"))) l.add(c);
        return l;
    }

    private static Map<String, String> user(String k, String v) {
        for (Map<String, String> u : table("users")) if (v != null && v.equalsIgnoreCase(u.get(k))) return u;
        return null;
    }

    private static Map<String, String> fields(String spec, Map<String, String> p) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String t : spec.trim().split(" ")) {
            String[] kv = t.split("=", 2);
            String k = kv[0], v = kv.length > 1 ? p.getOrDefault(kv[1], kv[1]) : "";
            if (k.endsWith("#")) v = String.valueOf((int) num(v));
            else if (k.endsWith(".")) v = String.valueOf(num(v));
            else if (v.equals("null")) v = "";
            r.put(k.replaceAll("[#.]$", ""), v);
        }
        return r;
    }

    private static Object seeded(String key, String as) throws Exception {
        JSONArray a = seed.optJSONArray(key);
        return a == null || a.length() == 0 ? fail("no " + key + " seeded") : ok().put(as, a);
    }

    /** A refusal with the reason kind (coreResp) that the account forms tell apart. */
    private static JSONObject refuse(String code, int core) throws Exception {
        JSONObject r = fail(code);
        r.getJSONObject("message").put("coreResp", core);
        return r;
    }

    private static double num(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }
}
