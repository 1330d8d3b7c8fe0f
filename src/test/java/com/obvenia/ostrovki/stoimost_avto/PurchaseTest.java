/*
 * Robolectric tests of the paid features: buying PRO and credits, ad banners, a push notification,
 * and handing a scanned barcode back to the add screen. Purchases go through the backend stub's
 * user_pay route. That route stores each request in the payments table and then either marks the
 * user PRO or credits the user's company. BillingClient.testPaid decides whether a click completes
 * a purchase. It is static and shared by every test, so each place that sets it resets it in a
 * finally block. The helpers read state straight from Backend tables and from activity views, and
 * they use waitUntil wherever the app answers asynchronously.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.Backend;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTest {

    @Test
    public void buyProFromDrawerUnpaidStaysFreePaidIsProAtNextSignIn() throws Exception {
        String login = signedInWithCar();
        ToolPaymentPro p = proScreen();
        assertTrue(((PieChart) p.findViewById(R.id.chart)).getLegend().getEntries().length >= 8);
        // BillingClient.testPaid is still false here, so this click must leave no payment row and
        // ipro at "0". Idling the main looper first lets any callback the click posted run before
        // the checks.
        p.findViewById(R.id.bt_bye_pro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payments(login).isEmpty());
        assertEquals("0", user(login).get("ipro"));

        // In paid mode, user_pay stores the request and pay() sets ipro to "1", because my_type is
        // 0 and the SKU is creditpro.
        buyPro(login, p);
        assertEquals(1, payments(login).size());
        assertEquals("0", payments(login).get(0).get("my_type"));
        assertEquals(str(R.string.pro_on), snackbar(p));
        // The purchase does not touch the PRO preference. The preference turns true only after
        // signIn, whose autorisire reply carries ipro read from the users table.
        assertFalse(prefs().getBoolean(str(R.string.APP_PREFERENCES_GLOBAL_PRO), false));
        signIn(login);
        assertTrue(prefs().getBoolean(str(R.string.APP_PREFERENCES_GLOBAL_PRO), false));
    }

    @Test
    public void buyCreditsFromBalanceUnpaidAddsNothingPaidAddsAndConsumes() throws Exception {
        String login = signedInWithCar();
        PR pr = start(PR.class, null);
        pr.findViewById(R.id.ll_on_balance).performClick();
        // Robolectric records started activities instead of launching them, so next(pr) returns
        // ToolCreditsPay's intent and the test builds that activity itself.
        Intent toCredits = next(pr);
        assertEquals(ToolCreditsPay.class.getName(), toCredits.getComponent().getClassName());
        ToolCreditsPay c = Robolectric.buildActivity(ToolCreditsPay.class, toCredits).setup().get();
        LinearLayout list = c.findViewById(R.id.ll_list);
        // The credit rows arrive asynchronously. The test waits for all six children and then uses
        // the third row (index 2), whose count reads 500.
        waitUntil(() -> list.getChildCount() == 6);
        assertEquals("500", ((TextView) list.getChildAt(2).findViewById(R.id.tv_cred_count)).getText().toString());
        // company is the live row map from the companies table, so the balance checked later
        // already shows what pay() wrote.
        Map<String, String> company = Backend.find("companies", Integer.parseInt(user(login).get("id_company")));

        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payments(login).isEmpty());
        assertEquals(0, Double.parseDouble(company.get("balance")), 0);

        // pay() parses the five digits after "credit" in the SKU (substring(6)) and adds them to
        // the balance, so this row takes it from 0 to 500; my_type "1" marks a credits purchase.
        BillingClient.testPaid = true;
        try {
            list.getChildAt(2).performClick();
            // The purchase completes after the click returns, so the test waits for the
            // plat_snow_dost snackbar before reading the tables.
            waitUntil(() -> str(R.string.plat_snow_dost).equals(snackbar(c)));
        } finally {
            BillingClient.testPaid = false;
        }
        assertEquals(1, payments(login).size());
        assertEquals("1", payments(login).get(0).get("my_type"));
        assertEquals(500, Double.parseDouble(company.get("balance")), 0);
    }

    @Test
    public void bannersWhileAdsOnNoneForProWithAdsOff() throws Exception {
        String login = signedInWithCar();
        // While the user is free, each listed screen must hold exactly one banner. The class name
        // is the assertion message, so a failure names the screen.
        for (Class<? extends Activity> cls : Arrays.asList(Statistic.class, History.class, Plans.class, Rashodniki.class))
            assertEquals(cls.getSimpleName(), 1, banners(start(cls, null)));

        // signIn comes before Settings because, as the first test shows, PRO reaches the
        // preferences only at sign-in.
        buyPro(login, proScreen());
        signIn(login);
        Settings s = start(Settings.class, null);
        ((Switch) s.findViewById(R.id.sw_show_pr)).setChecked(false);
        assertEquals(0, banners(start(Statistic.class, null)));
    }

    @Test
    public void pushShowsCategoryNotificationThatOpensLogin() throws Exception {
        // The service is created without a message, and onMessageReceived is then called directly
        // with a RemoteMessage built from a data map.
        ToolMyFirebaseMessagingService service = Robolectric.buildService(ToolMyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Map.of("iCategory", "902", "sCarName", "Лада",
                "sParam1", "Масляный фильтр", "sParam2", "", "iParam1", "1")));

        // Robolectric's notification manager shadow keeps every posted notification, so exactly
        // one must be there.
        List<Notification> shown = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        // The title is sCarName followed by the label of category 902, which the backend stub uses
        // for consumables, in parentheses. The expected text pairs iParam1 "1" with ras_act_1 and
        // appends sParam1.
        assertEquals("Лада (" + str(R.string.f_ras_rashodnik) + ")", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(str(R.string.ras_act_1) + " Масляный фильтр", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent inside the PendingIntent must target Login.
        assertEquals(Login.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void scannedCodeReachesRashodnikAddAndScannerCloses() throws Exception {
        signedInWithCar();
        ActivityController<RashodnikAdd> add = Robolectric.buildActivity(RashodnikAdd.class, new Intent(context(), RashodnikAdd.class)).setup();
        // onScaner(null) starts the scanner, and next() hands over its intent.
        add.get().onScaner(null);
        ToolBarcodeScaner scanner = Robolectric.buildActivity(ToolBarcodeScaner.class, next(add.get())).setup().get();
        // The add screen is paused and stopped, as it is while the scanner covers it. Its result
        // therefore comes back through restart and resume.
        add.pause().stop();

        ((ZBarScannerView) ((FrameLayout) scanner.findViewById(R.id.ll_camera)).getChildAt(0)).deliver("4607001234567");
        // One delivered code is enough for the scanner to finish itself.
        assertTrue(scanner.isFinishing());
        add.restart().resume();
        assertEquals("4607001234567", ((TextView) add.get().findViewById(R.id.et_barcode)).getText().toString());
    }

    /** ToolPaymentPro opened from Statistic's drawer item "Upgrade" (id 0), its buy button ready. */
    private static ToolPaymentPro proScreen() {
        Statistic s = start(Statistic.class, null);
        // Selecting drawer item 0 must start ToolPaymentPro, whose intent next(s) returns.
        s.myMenu.result.setSelection(0, true);
        Intent toPro = next(s);
        assertEquals(ToolPaymentPro.class.getName(), toPro.getComponent().getClassName());
        ToolPaymentPro p = Robolectric.buildActivity(ToolPaymentPro.class, toPro).setup().get();
        Button buy = p.findViewById(R.id.bt_bye_pro);
        // Returns only once the buy button is enabled, so callers never press it before it is
        // ready.
        waitUntil(buy::isEnabled);
        return p;
    }

    private static void buyPro(String login, ToolPaymentPro p) {
        // The finally block resets the static flag even when one of the waits fails, so the next
        // test starts unpaid.
        BillingClient.testPaid = true;
        try {
            p.findViewById(R.id.bt_bye_pro).performClick();
            // The test waits for the server-side ipro flag and then for the snackbar, which the
            // app shows after the reply.
            waitUntil(() -> "1".equals(user(login).get("ipro")));
            waitUntil(() -> snackbar(p) != null);
        } finally {
            BillingClient.testPaid = false;
        }
    }

    private static void signIn(String login) {
        Login l = start(Login.class, null);
        // Accounts.user matches the login case-insensitively, but the password is compared
        // exactly, so "password1" must be the account's password.
        type(l, R.id.et_login, login);
        type(l, R.id.et_pass, "password1");
        clearStarted(); // each Statistic opened before queued "what's new"
        l.onAutorisire(null);
        // The intent that sign-in starts is taken and dropped, so it does not linger for a later
        // next().
        next(l);
    }

    private static List<Map<String, String>> payments(String login) {
        List<Map<String, String>> l = new ArrayList<>();
        // Rows belong to the user when myUserID equals the user's _id as a string.
        for (Map<String, String> p : Backend.table("payments"))
            if (user(login).get("_id").equals(p.get("myUserID"))) l.add(p);
        return l;
    }

    private static int banners(Activity a) {
        LinearLayout pr = a.findViewById(R.id.ll_pr);
        int n = 0;
        // Only direct children of ll_pr that are AdView instances are counted.
        for (int i = 0; i < pr.getChildCount(); i++) if (pr.getChildAt(i) instanceof AdView) n++;
        return n;
    }

    private static String snackbar(Activity a) {
        // The lookup gives null when no snackbar is shown, so callers can wait on a non-null
        // result.
        TextView t = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }
}
