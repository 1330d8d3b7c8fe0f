/*
 * Robolectric tests of the campaign dashboard, the campaign's ads, the ad editor, ads shown in
 * History and Rashodniki, bookmarks and promotions. Each test seeds rows straight into the Backend
 * tables or signs a user in through the screens with signedInWithCar. It then opens a screen
 * through the Statistic drawer, drives its views and waits with waitUntil until the Backend rows
 * or the ll_list rows change. The row and popup helpers find list rows by their tv_name and pick
 * popup menu items. Users, cars and companies stay in the tables between tests, so each test works
 * with a freshly registered login.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTest {

    /** Ads left on the shared stand-in would show up in other tests' lists. */
    @After
    public void noAds() {
        // Only these two tables are emptied, so a test that reads bookmarks.get(0) sees just its
        // own bookmark.
        Backend.table("ads").clear();
        Backend.table("bookmarks").clear();
    }

    /**
     * Balance is shown with one decimal, rounded up from the half: "12.25" shows as "12.3" and
     * "0.15" as "0.2".
     */
    @Test
    public void campaignDashboardFromDrawer() throws Exception {
        String login = signedInWithCar();
        // The test writes into the returned map and expects the screens to show those values, so
        // it uses the map as the table's row itself.
        Map<String, String> c = company(login);
        // One show dated now, so the unfiltered dashboard counts "1" shows.
        event("ad_shows", ad(c, "Шиномонтаж"), now());
        // Set after ad(), because ad() resets the balance to "50".
        c.put("balance", "12.25");
        PR pr = fromDrawer(7, PR.class);
        waitUntil(() -> "12.3".equals(text(pr, R.id.tv_myBallance)));
        assertEquals("1", text(pr, R.id.tv_my_show));
        assertEquals("0", text(pr, R.id.tv_my_floating));

        // Turning the switch off is expected to write status "0" to the company row.
        pr.switchMenu.setChecked(false);
        waitUntil(() -> "0".equals(c.get("status")));

        c.put("balance", "0.15");
        // now() is in seconds, so adding 86400 and multiplying by 1000 moves the filter start one
        // day ahead in milliseconds, past today's show, and the count drops to "0".
        pr.filtrDateFrom.dateAndTime.setTimeInMillis((now() + 86400) * 1000L);
        // goFAB applies the filter and reloads, which also picks up the new balance.
        pr.goFAB(null);
        waitUntil(() -> "0".equals(text(pr, R.id.tv_my_show)));
        assertEquals("0.2", text(pr, R.id.tv_myBallance));

        click(pr, R.id.ll_on_balance);
        assertEquals(ToolCreditsPay.class.getName(), next(pr).getComponent().getClassName());
    }

    /**
     * Two ads, one already at status "4". Ticking cb_status_4 and applying leaves only "Мойка".
     * The restatus popup item then moves that ad to "4", and delete removes its Backend row and
     * its list row.
     */
    @Test
    public void campaignAdsFilterSwitchOffDelete() throws Exception {
        String login = signedInWithCar();
        Map<String, String> c = company(login);
        Map<String, String> on = ad(c, "Мойка"), off = ad(c, "Шины");
        off.put("status", "4");
        PR pr = fromDrawer(7, PR.class);
        // Item 2 of PR's own drawer builds the PRAds Intent.
        PRAds ads = Robolectric.buildActivity(PRAds.class, pick(pr, pr.myMenu.result, 2)).setup().get();
        // Both rows must be loaded before filtering, or the later one-row check could pass on a
        // half-loaded list.
        row(ads, "Шины");
        row(ads, "Мойка");

        click(ads, R.id.cb_status_4);
        ads.goFAB(null);
        // ACTIVE_DB must be false first, so the count is taken after the reload, not during it.
        waitUntil(() -> !ads.ACTIVE_DB && names(ads).size() == 1);
        View row = row(ads, "Мойка");

        popup(row, R.id.restatus);
        waitUntil(() -> "4".equals(on.get("status")));
        assertEquals(str(R.string.f_status_a) + " " + str(R.string.ads_status_4), text(row, R.id.tv_status));

        popup(row, R.id.delete);
        waitUntil(() -> Backend.find("ads", id(on)) == null);
        waitUntil(() -> names(ads).isEmpty());
    }

    /**
     * Adds an ad through the floating button, edits it through the rename popup item, then copies
     * it once the PRO preference is set. Each save returns to PRAds.
     */
    @Test
    public void adAddEditCopy() throws Exception {
        String login = signedInWithCar();
        PRAds ads = start(PRAds.class, null);
        // The button only becomes visible once the list has loaded.
        waitUntil(() -> ads.floatAB.getVisibility() == View.VISIBLE);
        ads.goFloatAB(null);
        PRAdsAdd add = Robolectric.buildActivity(PRAdsAdd.class, next(ads)).setup().get();
        type(add, R.id.et_name, "Мойка");
        type(add, R.id.et_description, "Мойка у дома");
        type(add, R.id.et_link, "https://wash.example");
        type(add, R.id.et_image, "wash.png");
        // The switch starts off; one click makes the saved zakladka "1".
        click(add, R.id.sw_zakladka);
        type(add, R.id.et_budget, "100");
        shadowOf(add).clickMenuItem(R.id.menu_done);
        waitUntil(() -> mine(login).size() == 1);
        Map<String, String> ad = mine(login).get(0);
        assertEquals("https://wash.example", ad.get("link"));
        assertEquals("1", ad.get("zakladka"));
        // A new ad is saved with status "2", the same status the ad() helper gives.
        assertEquals("2", ad.get("status"));
        assertEquals(PRAds.class.getName(), next(add).getComponent().getClassName());

        // A fresh PRAds, so the new ad appears in its list.
        PRAds list = start(PRAds.class, null);
        popup(row(list, "Мойка"), R.id.rename);
        PRAdsAdd edit = Robolectric.buildActivity(PRAdsAdd.class, next(list)).setup().get();
        // Waits for the saved values to fill the form, so the name typed next is not replaced by
        // the loaded one.
        waitUntil(() -> "wash.png".equals(text(edit, R.id.et_image)));
        type(edit, R.id.et_name, "Мойка 24");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // ad is the same map the app updates, so the rename shows up in it.
        waitUntil(() -> "Мойка 24".equals(ad.get("name")));
        assertEquals(PRAds.class.getName(), next(edit).getComponent().getClassName());

        // Set before the copy item is used; the earlier add and edit run without it.
        prefs().edit().putBoolean(str(R.string.APP_PREFERENCES_GLOBAL_PRO), true).commit();
        popup(row(list, "Мойка"), R.id.copy);
        PRAdsAdd copy = Robolectric.buildActivity(PRAdsAdd.class, next(list)).setup().get();
        waitUntil(() -> "Мойка 24".equals(text(copy, R.id.et_name)));
        shadowOf(copy).clickMenuItem(R.id.menu_done);
        waitUntil(() -> mine(login).size() == 2);
        // mine() keeps table order, so the copy is the second row.
        assertEquals("Мойка 24", mine(login).get(1).get("name"));
    }

    /**
     * The ad belongs to another user's company. The signed-in user bookmarks and unbookmarks it in
     * History, then opens its link. The click is expected to add one ad_clicks row.
     */
    @Test
    public void adInHistoryCountsClickAndBookmarks() throws Exception {
        Map<String, String> ad = ad(company(newUser()), "Автосервис");
        String login = signedInWithCar();
        History h = fromDrawer(4, History.class);
        View row = row(h, "Автосервис");

        row.findViewById(R.id.ll_zakladka).performClick();
        waitUntil(() -> "1".equals(text(row, R.id.tv_zaklad)));
        // Valid only because noAds clears bookmarks, leaving this the single row.
        assertEquals(user(login).get("_id"), Backend.table("bookmarks").get(0).get("_user"));
        row.findViewById(R.id.ll_zakladka).performClick();
        waitUntil(() -> "0".equals(text(row, R.id.tv_zaklad)));
        // Unbookmarking deletes the row rather than marking it.
        assertEquals(0, count("bookmarks", ad));

        row.performClick();
        Intent web = next(h);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://ad.example/Автосервис", web.getData().toString());
        waitUntil(() -> count("ad_clicks", ad) == 1);
    }

    /**
     * Sixteen rashodniki plus the ad card make 17 names once the second page is loaded. The ad
     * must still be recorded as shown once and listed once.
     */
    @Test
    public void adShownOnceInList() throws Exception {
        Map<String, String> ad = ad(company(newUser()), "Автомойка");
        String login = signedInWithCar();
        for (int i = 0; i < 16; i++) {
            Map<String, String> r = new HashMap<>();
            r.put("_user", user(login).get("_id"));
            r.put("_car", car(login).get("_id"));
            r.put("date_add", String.valueOf(now()));
            r.put("name", "Фильтр " + i);
            r.put("action", "0");
            r.put("notif_status", "1");
            r.put("rating", "3");
            Backend.insert("rashodniki", r);
        }
        Rashodniki list = fromDrawer(5, Rashodniki.class);
        View card = row(list, "Автомойка");
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_click).getVisibility());
        // Scrolling before the first load ends could start a second load that the check below
        // would miss.
        waitUntil(() -> !list.ACTIVE_DB);
        // Scrolls by the height of the scroll view's content, to its end, so the next page is due.
        list.scroll_list.scrollTo(0, list.scroll_list.getChildAt(0).getHeight());
        // The next page loads on the scroll event, which Robolectric sends only on a draw.
        java.lang.reflect.Method scrolled = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        // dispatchOnScrollChanged is not public, hence getDeclaredMethod and setAccessible.
        scrolled.setAccessible(true);
        scrolled.invoke(list.scroll_list.getViewTreeObserver());
        waitUntil(() -> !list.ACTIVE_DB && names(list).size() == 17);
        // About a second (25 × 40 ms) of running the looper, so any second show request would
        // reach Backend before it is counted.
        for (int i = 0; i < 25; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        assertEquals(1, count("ad_shows", ad));
        assertEquals(1, java.util.Collections.frequency(names(list), "Автомойка"));
    }

    /**
     * One bookmark at a fixed old time and one at now. Moving the filter start between them leaves
     * only "Шины", which is then deleted.
     */
    @Test
    public void bookmarksFilterAndDelete() throws Exception {
        Map<String, String> c = company(newUser());
        Map<String, String> old = ad(c, "Мойка"), fresh = ad(c, "Шины");
        String login = signedInWithCar();
        // event() sets _user to "0"; both bookmarks are reassigned to the signed-in user so
        // Zakladki lists them.
        event("bookmarks", old, 1577836800).put("_user", user(login).get("_id"));
        Map<String, String> b = event("bookmarks", fresh, now());
        b.put("_user", user(login).get("_id"));
        Zakladki z = fromDrawer(10, Zakladki.class);
        row(z, "Мойка");
        row(z, "Шины");

        z.filtrDateFrom.dateAndTime.setTimeInMillis(1735689600000L);
        z.goFAB(null);
        waitUntil(() -> !z.ACTIVE_DB && names(z).size() == 1);

        popup(row(z, "Шины"), R.id.delete);
        waitUntil(() -> Backend.find("bookmarks", id(b)) == null);
        waitUntil(() -> names(z).isEmpty());
    }

    /**
     * The promotions come from whatever the Backend tables hold at start, since this test seeds
     * none. The user has no PRO, so the single-promotion screen shows the block for users without
     * it and the buy button opens ToolPaymentPro.
     */
    @Test
    public void promotionsFilterAndOne() throws Exception {
        signedInWithCar();
        ActionsGift list = fromDrawer(11, ActionsGift.class);
        row(list, "Год бесплатного топлива");
        click(list, R.id.rb_off);
        // a refresh before applying keeps the status picked
        list.onRefresh();
        list.filtrDateFrom.dateAndTime.setTimeInMillis(1704067200000L);
        list.goFAB(null);
        waitUntil(() -> !list.ACTIVE_DB && names(list).size() == 2);
        assertTrue(names(list).contains("Комплект зимних шин"));

        row(list, "Комплект зимних шин").findViewById(R.id.but_go_action).performClick();
        ActionGiftOne one = Robolectric.buildActivity(ActionGiftOne.class, next(list)).setup().get();
        waitUntil(() -> "Комплект зимних шин одному из пользователей PRO-версии.".equals(text(one, R.id.tv_description)));
        // Visible because the PRO preference was never set for this user.
        assertEquals(View.VISIBLE, one.findViewById(R.id.ll_user_off).getVisibility());
        assertEquals("Для участия нужна PRO-версия приложения.", text(one, R.id.tv_dlya_utchastiya));
        click(one, R.id.bt_kupit);
        assertEquals(ToolPaymentPro.class.getName(), next(one).getComponent().getClassName());
    }

    /**
     * Opening PR from the drawer once makes the next sign-in go to PR instead of Statistic. From
     * there, PR's drawer item 4 leads back to Statistic.
     */
    @Test
    public void chosenCampaignOpensAtSignInUntilCarCosts() throws Exception {
        String login = signedInWithCar();
        // Opening PR once is what the later sign-in is expected to remember.
        fromDrawer(7, PR.class);
        Login l = start(Login.class, null);
        type(l, R.id.et_login, login);
        type(l, R.id.et_pass, "password1");
        l.onAutorisire(null);
        Intent toPR = next(l);
        assertEquals(PR.class.getName(), toPR.getComponent().getClassName());

        PR pr = Robolectric.buildActivity(PR.class, toPR).setup().get();
        assertEquals(Statistic.class.getName(), pick(pr, pr.myMenu.result, 4).getComponent().getClassName());
        // The default passed is true, so this passes only if false was actually stored.
        assertEquals(false, prefs().getBoolean(str(R.string.APP_PREFERENCES_PR_ONOFF), true));
    }

    // ---- helpers

    /** The screen that the main drawer's item opens (from Statistic), with the Intent the drawer builds. */
    private static <T extends Activity> T fromDrawer(long item, Class<T> cls) {
        // A new Statistic each call, so the drawer always starts from the same screen.
        Statistic s = start(Statistic.class, null);
        Intent intent = pick(s, s.myMenu.result, item);
        // Fails early if the drawer item leads somewhere other than the class asked for.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The Intent that the drawer's item starts; the item must be in the drawer. */
    private static Intent pick(Activity a, Drawer drawer, long item) {
        // Without this, next() could return an Intent started earlier instead of the drawer's.
        clearStarted();
        // Calls the drawer's click listener directly with the item found by its identifier, with
        // no view and position 0, so the drawer never has to be opened.
        drawer.getOnDrawerItemClickListener().onItemClick(null, 0, drawer.getDrawerItem(item));
        return next(a);
    }

    private static long now() {
        // Unix seconds; callers multiply by 1000 where Android wants milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    private static int id(Map<String, String> row) {
        // Integer.parseInt throws NumberFormatException if the row has no _id.
        return Integer.parseInt(row.get("_id"));
    }

    private static Map<String, String> company(String login) {
        // The user row's id_company leads to the company row.
        return Backend.find("companies", Integer.parseInt(user(login).get("id_company")));
    }

    /** An active ad of the campaign (bookmarks allowed), on a campaign with credits to show it. */
    private static Map<String, String> ad(Map<String, String> company, String name) {
        // Resets the balance on every call, so tests that need another balance set it after their
        // last ad().
        company.put("balance", "50");
        Map<String, String> ad = new HashMap<>();
        ad.put("_company", company.get("_id"));
        ad.put("_user", company.get("_user"));
        ad.put("_date", String.valueOf(now()));
        ad.put("name", name);
        ad.put("description", name + " рядом");
        ad.put("link", "https://ad.example/" + name);
        ad.put("image", name + ".png");
        ad.put("zakladka", "1");
        ad.put("budget", "100");
        ad.put("status", "2");
        return Backend.insert("ads", ad);
    }

    private static Map<String, String> event(String table, Map<String, String> ad, long date) {
        Map<String, String> e = new HashMap<>();
        e.put("_ad", ad.get("_id"));
        e.put("_company", ad.get("_company"));
        // "0" until a caller puts a real user, as the bookmark tests do.
        e.put("_user", "0");
        e.put("_date", String.valueOf(date));
        return Backend.insert(table, e);
    }

    private static int count(String table, Map<String, String> ad) {
        int n = 0;
        // Rows match by the ad's _id string in _ad; rows from other ads or without _ad are
        // skipped.
        for (Map<String, String> r : Backend.table(table)) if (ad.get("_id").equals(r.get("_ad"))) n++;
        return n;
    }

    private static List<Map<String, String>> mine(String login) {
        List<Map<String, String>> rows = new ArrayList<>();
        // Rows are matched by the user's _id in _user, keeping table order.
        for (Map<String, String> r : Backend.table("ads")) if (user(login).get("_id").equals(r.get("_user"))) rows.add(r);
        return rows;
    }

    /** The names shown in ll_list (shown rows and cards only). */
    private static List<String> names(Activity a) {
        LinearLayout ll = a.findViewById(R.id.ll_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) {
            View name = ll.getChildAt(i).findViewById(R.id.tv_name);
            // Hidden rows and children without tv_name are left out, so a filtered-out row that is
            // still attached does not count.
            if (name != null && name.isShown()) names.add(((TextView) name).getText().toString());
        }
        return names;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        // A missing id gives null from findViewById, and getText then throws NullPointerException.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row of ll_list whose tv_name shows the name, once loaded. */
    private static View row(Activity a, String name) {
        // A one-element array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        LinearLayout ll = a.findViewById(R.id.ll_list);
        waitUntil(() -> {
            for (int i = 0; i < ll.getChildCount(); i++) {
                View n = ll.getChildAt(i).findViewById(R.id.tv_name);
                // The assignment yields a non-null child, so the expression is always true and
                // ends the wait with the row stored.
                if (n != null && n.isShown() && name.equals(((TextView) n).getText().toString())) return (found[0] = ll.getChildAt(i)) != null;
            }
            return false;
        });
        return found[0];
    }

    /** Opens the row's popup menu (iv_menu) and picks the item. */
    private static void popup(View row, int itemId) {
        // The popup appears only after the main looper runs.
        row.findViewById(R.id.iv_menu).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
        String[] roots = g.getViewRootNames();
        // The newest window roots come last, so the search runs backwards to reach the just-opened
        // popup before any older list.
        for (int r = roots.length - 1; r >= 0; r--) {
            ListView lv = find(g.getRootView(roots[r]));
            if (lv == null || lv.getAdapter() == null) continue;
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (((MenuItem) lv.getAdapter().getItem(i)).getItemId() == itemId) {
                    lv.performItemClick(null, i, 0);
                    // Runs the looper again so the item's action and any request it starts begin
                    // before the caller waits.
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    return;
                }
        }
        // Thrown when no open window holds the item, for example when the popup did not open.
        throw new AssertionError("no popup item " + itemId);
    }

    private static ListView find(View v) {
        // Depth-first search that returns the first ListView found.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView t = find(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }
}
