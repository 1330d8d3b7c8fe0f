/*
 * Builds and runs the navigation drawer for a host activity. The host creates ToolMenu with its
 * toolbar and itself as context, then calls onCreateMenu. That method reads user flags from
 * SharedPreferences, assembles the menu items, an account header and the drawer, marks the current
 * screen's item, and starts MyAuto. MyAuto POSTs the user id in the background, then on the UI
 * thread turns each returned car into a header profile placed before the two car-management
 * entries. Picking a car stores its data in preferences; picking a menu item starts the matching
 * activity, while exit runs MyExit, which POSTs the Firebase token and opens Login on a cleared
 * task.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableBadgeDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс отрисовки меню
 */

public class ToolMenu extends AppCompatActivity {

    /**
     * Opened from the app preference file in onCreateMenu. Both listeners and both tasks read it,
     * so it is null until onCreateMenu has run; editor is the shared editor whose writes are
     * applied with apply().
     */
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    /**
     * Identifiers of the two header entries that open AutoAdd and AutoManager. Car profile
     * identifiers start at 100, far below this range, so onProfileChanged can tell these two apart
     * from cars by identifier alone.
     */
    private static final int PROFILE_SETTING = 100000;  //Добавить Авто
    private static final int PROFILE_MANAGER = 100001;  //Менеджер Авто
    private static final int PROFILE_EXIT = 100002;
    private static Bundle savedInstanceState;
    /**
     * Static, so every ToolMenu instance shares the toolbar passed to the most recent constructor
     * call; the header listener writes its subtitle.
     */
    private static Toolbar toolbar;
    private Context context;
    private static long MENUITEM;
    /**
     * Both timeouts are in milliseconds: 300000 ms gives five minutes for connecting and for each
     * read.
     */
    private static final int READ_TIMEOUT = 300000;
    private static final int CONNECT_TIMEOUT = 300000;
    /**
     * Holds the latest car-list task. onCreateMenu and onRefresh each create a new one, because an
     * AsyncTask instance can be executed only once.
     */
    MyAuto myauto;
    /**
     * Written by either task on its background thread: true when ToolPortConnect reports no
     * connection and the request was skipped, false otherwise.
     */
    Boolean goAlterDialog = false;
    /**
     * User id from preferences, sent as user_id by MyAuto; it stays -1 when no id is stored.
     */
    int myId = -1;
    /**
     * Shown as the name on every car profile. onCreateMenu joins first name and surname with one
     * space, so it is a single space when neither is stored.
     */
    String myLogin = "";
    /**
     * Filled from the reply's message.code when the car list reply reports error 0, then shown in
     * the error dialog.
     */
    String ErrorCode = "";
    private static Boolean pr = true;
    public AccountHeader headerResult = null;
    public Drawer result = null;
    /**
     * Endpoint MyAuto posts the user id to in order to receive the car list.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/car_array";
    /**
     * Endpoint MyExit posts the Firebase token to when the user chooses exit.
     */
    String strUrlExit = ToolVars.SITE_URL + "/php/m/ver-45/firebase";
    int pr_barge = 1;
    /**
     * Reset to true on every click. Branches whose screen must open on top of the current one set
     * it to false; only the remaining ones start their screen on a cleared task.
     */
    Boolean closeOld = true;
    Boolean iPro = false;
    Boolean myEvent = true;
    String refreshedToken = "";


    /**
     * Only stores the toolbar and context; nothing is built until onCreateMenu. The context must
     * be an Activity, because both builders cast it to one.
     */
    public ToolMenu(Toolbar toolbar1, Bundle savedInstanceState1, Context context1) {
        toolbar = toolbar1;
        context = context1;
    }

    /**
     * Must be called once, from the host activity's UI thread (AsyncTask.execute requires it),
     * before onRefresh or getClassSetPosition, because it creates mSettings, headerResult and
     * result. It builds the items in display order, wires both listeners, highlights the host
     * screen and then starts loading cars. Car profiles appear only later, in
     * MyAuto.onPostExecute.
     */
    public void onCreateMenu() {
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "" + context.getString(R.string.APP_PREFERENCES));
        }
        // MODE_PRIVATE keeps the file readable only by this app; the same file name comes from
        // resources everywhere it is opened.
        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // myId and myLogin are read once here; later changes in preferences reach the drawer only
        // if onCreateMenu runs again.
        myId = mSettings.getInt(context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);
        myLogin = mSettings.getString(context.getString(R.string.APP_PREFERENCES_USER_FIRSTNAME), "") +
                " " + mSettings.getString(context.getString(R.string.APP_PREFERENCES_USER_SURNAME), "");
        // Defaults apply when a key is absent: the PR and events entries are shown, PRO is off,
        // and the upgrade badge reads 1.
        pr = mSettings.getBoolean(context.getString(R.string.APP_PREFERENS_SHOW_PR_COMPANY), true);
        iPro = mSettings.getBoolean(context.getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false);
        pr_barge = mSettings.getInt(context.getString(R.string.APP_UPGRADE_NOTIF), 1);
        myEvent = mSettings.getBoolean(context.getString(R.string.APP_SHOW_EVENT), true);

        // Специально разобью на блоки, чтобы удобночитать было

        IDrawerItem item1;

        // The statistics entry gets a blue PRO badge only when the user has PRO and the PRO-view
        // preference, default true, is on. Both other cases build the same plain entry with
        // identifier 1.
        if (iPro) {
            if (mSettings.getBoolean(context.getString(R.string.APP_PREFERENCES_USER_PRO_VIEW), true)) {
                item1 = new PrimaryDrawerItem().withName(R.string.f_statistic).withIcon(R.drawable.zz_statistik).withIdentifier(1).withSelectable(true)
                        .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_blue_500)).
                                withBadge("PRO");
            } else {// Этот код исполнится, когда у пользователя Про и он переключил просмотр в режим обычного пользователя (отключил PRO)
                item1 = new PrimaryDrawerItem().withName(R.string.f_statistic).withIcon(R.drawable.zz_statistik).withIdentifier(1).withSelectable(true);
            }
        } else {
            item1 = new PrimaryDrawerItem().withName(R.string.f_statistic).withIcon(R.drawable.zz_statistik).withIdentifier(1).withSelectable(true);
        }

        // Expandable group with identifier 2. It is not selectable itself and only opens its eight
        // children, whose identifiers 1001 to 1008 are mapped to screens in onItemClick.
        IDrawerItem item2 = new ExpandableBadgeDrawerItem().withName(R.string.f_dohody).withIcon(R.drawable.zz_arow_up).withIdentifier(2).withSelectable(false)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700))
                .withSubItems(
                        new PrimaryDrawerItem().withName(R.string.f_taxi).withIcon(R.drawable.zz_taxi).withIdentifier(1001).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_arenda).withIcon(R.drawable.zz_arenda_auto).withIdentifier(1002).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_kurer).withIcon(R.drawable.zz_kurer).withIdentifier(1003).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_lichnj_voditel).withIcon(R.drawable.zz_lichnj_voditel).withIdentifier(1004).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_reklama_na_auto).withIcon(R.drawable.zz_reklama).withIdentifier(1005).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_grusoperevozki).withIcon(R.drawable.zz_truck).withIdentifier(1006).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_jobs_for_auto).withIcon(R.drawable.zz_excavator).withIdentifier(1007).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_protchee).withIcon(R.drawable.zz_other).withIdentifier(1008).withSelectable(true).withLevel(2)
                );

        // Same pattern for the second group: identifier 3, with thirteen children whose
        // identifiers 2001 to 2013 are each handled separately in onItemClick.
        IDrawerItem item3 = new ExpandableBadgeDrawerItem().withName(R.string.f_rashody).withIcon(R.drawable.zz_arow_bot).withIdentifier(3).withSelectable(false)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700))
                .withSubItems(
                        new PrimaryDrawerItem().withName(R.string.f_toplivo).withIcon(R.drawable.zz_fuel).withIdentifier(2001).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_moyka).withIcon(R.drawable.zz_carwatch).withIdentifier(2002).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_shtrafj).withIcon(R.drawable.zz_shtrafj).withIdentifier(2003).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_shinomantag).withIcon(R.drawable.zz_koleso).withIdentifier(2004).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_to).withIcon(R.drawable.zz_to).withIdentifier(2005).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_remont).withIcon(R.drawable.zz_remont).withIdentifier(2006).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_stoyanka).withIcon(R.drawable.zz_parking).withIdentifier(2007).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_strahovha).withIcon(R.drawable.f_shield).withIdentifier(2008).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_diagnostika).withIcon(R.drawable.zz_tcheck).withIdentifier(2009).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_plat_doroga).withIcon(R.drawable.zz_road).withIdentifier(2010).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.lising_credit).withIcon(R.drawable.f_carprice).withIdentifier(2011).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_nalog).withIcon(R.drawable.f_ras_nalog).withIdentifier(2012).withSelectable(true).withLevel(2),
                        new PrimaryDrawerItem().withName(R.string.f_protchee).withIcon(R.drawable.zz_other).withIdentifier(2013).withSelectable(true).withLevel(2)
                );

        IDrawerItem item4 = new PrimaryDrawerItem().withName(R.string.f_history).withIcon(R.drawable.zz_history).withIdentifier(4).withSelectable(true);

        IDrawerItem item5 = new PrimaryDrawerItem().withName(R.string.f_rashodniki).withIcon(R.drawable.zz_rashodniki).withIdentifier(5).withSelectable(true)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));
        IDrawerItem item6 = new PrimaryDrawerItem().withName(R.string.f_plany).withIcon(R.drawable.zz_planj).withIdentifier(6).withSelectable(true)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));

        // One divider instance, added to the list twice: once before settings and once before
        // exit.
        IDrawerItem item7 = new DividerDrawerItem();

        IDrawerItem item8 = new PrimaryDrawerItem().withName(R.string.f_settings).withIcon(R.drawable.zz_gear).withIdentifier(8).withSelectable(true);

        IDrawerItem item9 = new PrimaryDrawerItem().withName(R.string.f_napis_razrab).withIcon(R.drawable.zz_close_enve).withIdentifier(9).withSelectable(true);

        // This entry carries identifier 7, and item13 below carries 10. onItemClick and
        // getClassSetPosition go by identifiers, not by these variable numbers.
        IDrawerItem item10 = new PrimaryDrawerItem().withName(R.string.f_pr_reklamnaya_kompaniya).withIcon(R.drawable.f_pr_megaphone).withIdentifier(7).withSelectable(true)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));

        IDrawerItem item13 = new PrimaryDrawerItem().withName(R.string.f_menu_zakladki).withIcon(R.drawable.f_star_det).withIdentifier(10).withSelectable(true)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));

        IDrawerItem item11 = new PrimaryDrawerItem().withName(R.string.f_actions).withIcon(R.drawable.f_boxgift).withIdentifier(11).withSelectable(true)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));

        // Exit entry. Identifier 500 makes onItemClick start MyExit instead of an activity.
        IDrawerItem item45 = new PrimaryDrawerItem().withName(R.string.f_exit).withIcon(R.drawable.f_exitgo).withIdentifier(500).withSelectable(true);


        IDrawerItem item46 = new PrimaryDrawerItem().withName("").withIdentifier(700).withSelectable(false)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_blue_500)).withBadge("v 3.4");

        // Upgrade entry with identifier 0. Its badge shows pr_barge as text; for example, a stored
        // 3 shows "3".
        IDrawerItem item14 = new PrimaryDrawerItem().withName(R.string.upgrade).withIcon(R.drawable.f_upgrade).withIdentifier(0).withSelectable(true)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)).withBadge("" + pr_barge);

        IDrawerItem item17 = new PrimaryDrawerItem().withName(R.string.events).withIcon(R.drawable.event_2).withIdentifier(12).withSelectable(true);


        // Addition order is the drawer order: 0 (only without PRO), 1 to 6, then 12 and 7 when
        // their flags allow, then 10, 11, a divider, 8, 9, a second divider and 500.
        List<IDrawerItem> iMenu = new ArrayList<IDrawerItem>();
        if (!iPro) {
            iMenu.add(item14);
        }
        iMenu.add(item1);
        iMenu.add(item2);
        iMenu.add(item3);
        iMenu.add(item4);
        iMenu.add(item5);
        iMenu.add(item6);

        if (myEvent) {
            iMenu.add(item17);
        }
        if (pr) {
            iMenu.add(item10);
        }
        iMenu.add(item13);
        iMenu.add(item11);

        iMenu.add(item7);
        iMenu.add(item8);
        iMenu.add(item9);
        iMenu.add(item7);
        iMenu.add(item45);

        // The drawer builder takes an array, so the list is copied into one sized to its current
        // length.
        IDrawerItem[] iDrawerItems = iMenu.toArray(new IDrawerItem[iMenu.size()]);


        // The header starts with only the two car-management entries. MyAuto later inserts cars in
        // front of them, so these two stay the last two entries; the insert index in MyAuto relies
        // on that.
        headerResult = new AccountHeaderBuilder()
                .withActivity((Activity) context)
                .withProfileImagesVisible(false)
                .withTranslucentStatusBar(true)
                .withHeaderBackground(R.drawable.auto)
                .withHeaderBackgroundScaleType(ImageView.ScaleType.CENTER_CROP)
                .addProfiles(
                        new ProfileSettingDrawerItem().withName(context.getResources().getString(R.string.f_addauto)).withIcon(R.drawable.f_car_adds_car).withIdentifier(PROFILE_SETTING),
                        new ProfileSettingDrawerItem().withName(context.getResources().getString(R.string.f_manager_akk)).withIcon(R.drawable.f_car_manager).withIdentifier(PROFILE_MANAGER)
                )
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    // Called when any header entry is picked, including when MyAuto sets the
                    // active profile with firing on. The two management entries open their
                    // screens; any other entry is treated as a car, and its data is saved for the
                    // rest of the app.
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        if (profile instanceof IDrawerItem && profile.getIdentifier() == PROFILE_SETTING) {
                            Intent intent = new Intent(context, AutoAdd.class);
                            context.startActivity(intent);
                        }
                        else if (profile instanceof IDrawerItem && profile.getIdentifier() == PROFILE_MANAGER) {
                            Intent intent = new Intent(context, AutoManager.class);
                            context.startActivity(intent);
                        }
                        else {
                            // The car name is shown as the toolbar subtitle only on screens not
                            // listed here; on listed screens the subtitle is left unchanged.
                            if (context.getClass() != Support.class && context.getClass() != Zakladki.class && context.getClass() != ActionsGift.class
                                    && context.getClass() != ActionGiftOne.class && context.getClass() != Settings.class
                                    && context.getClass() != ToolPaymentPro.class && context.getClass() != ToolBarcodeScaner.class
                                    && context.getClass() != ToolCreditsPay.class && context.getClass() != UserRatingsComments.class
                                    && context.getClass() != AutoAdd.class && context.getClass() != AutoManager.class
                                    ) {
                                toolbar.setSubtitle(profile.getEmail().toString());
                            }

                            // Reached for every entry other than the two management ones, so it
                            // assumes the only other entries are car profiles built as
                            // ProfileDrawerItem, as MyAuto creates them.
                            ProfileDrawerItem selectedItem = (ProfileDrawerItem) profile;
                            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d(context.getString(R.string.MyLog), "Identifier = " + profile.getIdentifier() + "   CarID = " +
                                        selectedItem.getTag().toString());
                            }
                            // Тег авто имеет вид "id_пробег"
                            String carID_ODMETR = selectedItem.getTag().toString();
                            // The tag is split at the first underscore: for tag "17_52340.5",
                            // db_id is 17 and db_odom is 52340.5. A tag with no underscore makes
                            // indexOf return -1, and substring then throws.
                            int db_id = Integer.parseInt(carID_ODMETR.substring(0, carID_ODMETR.indexOf('_')));
                            float db_odom = Float.parseFloat(carID_ODMETR.substring(carID_ODMETR.indexOf('_') + 1));
                            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d(context.getString(R.string.MyLog), "db_id = " + db_id + "  db_odom = " + db_odom);
                            }

                            // Saves the car id and odometer, the profile identifier (100 plus the
                            // car's position in the server list, used by MyAuto to restore the
                            // selection), and the car name taken from the profile's email field.
                            editor.putInt(context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), db_id);
                            editor.putFloat(context.getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), db_odom);
                            editor.putLong(context.getString(R.string.APP_PREFERENCES_ACTIVE_PROFILE), profile.getIdentifier());
                            editor.putString(context.getString(R.string.APP_PREFERENCES_CAR_NAME), profile.getEmail().toString());
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background, so screens opened next read the new car right
                            // away.
                            editor.apply();
                        }
                        // Returning false leaves the library's default handling of the profile
                        // switch in place.
                        return false;
                    }
                })
                .build();
        // Attaches the drawer to the host activity and toolbar, with the header above the items.
        // Stable ids are switched on, matching the unique identifiers given to the items that
        // setSelection and the click branches use.
        result = new DrawerBuilder()
                .withActivity((Activity) context)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(true)
                .withFullscreen(true)
                .withHasStableIds(true)

                .withAccountHeader(headerResult)
                .addDrawerItems(iDrawerItems)

                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    // Maps the clicked item's identifier to a target activity. intent stays null,
                    // and nothing starts, when the target is the current screen, for group headers
                    // 2 and 3, and for exit.
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem item) {
                        if (item != null) {
                            // Reset per click, because the field outlives each click and an
                            // earlier branch may have set it to false.
                            closeOld = true;
                            Intent intent = null;
                            if (item.getIdentifier() == 0) {
                                closeOld = false;
                                // Comparing the host's class avoids reopening the screen the user
                                // is already on; most branches below repeat this guard.
                                if (context.getClass() != ToolPaymentPro.class) {
                                    intent = new Intent(context, ToolPaymentPro.class);
                                }
                            } else if (item.getIdentifier() == 1) {
                                if (context.getClass() != Statistic.class) {
                                    intent = new Intent(context, Statistic.class);
                                }
                            } else if (item.getIdentifier() == 4) {
                                if (context.getClass() != History.class) {
                                    intent = new Intent(context, History.class);
                                }
                            } else if (item.getIdentifier() == 5) {
                                if (context.getClass() != Rashodniki.class) {
                                    intent = new Intent(context, Rashodniki.class);
                                }
                            } else if (item.getIdentifier() == 6) {
                                if (context.getClass() != Plans.class) {
                                    intent = new Intent(context, Plans.class);
                                }
                            } else if (item.getIdentifier() == 7) {  // PR Компания
                                // This branch has no same-screen check, so PR opens even from
                                // itself. It also records the PR on/off flag as true first.
                                intent = new Intent(context, PR.class);
                                SharedPreferences.Editor e = mSettings.edit();
                                e.putBoolean(context.getString(R.string.APP_PREFERENCES_PR_ONOFF), true);
                                e.apply();
                            } else if (item.getIdentifier() == 8) {
                                // Settings, support, upgrade and every child of both groups clear
                                // closeOld, so these screens open on top of the current one and
                                // Back returns to it.
                                closeOld = false;
                                if (context.getClass() != Settings.class) {
                                    intent = new Intent(context, Settings.class);
                                }
                            } else if (item.getIdentifier() == 9) {
                                closeOld = false;
                                if (context.getClass() != Support.class) {
                                    intent = new Intent(context, Support.class);
                                }
                            } else if (item.getIdentifier() == 10) {
                                if (context.getClass() != Zakladki.class) {
                                    intent = new Intent(context, Zakladki.class);
                                }
                            } else if (item.getIdentifier() == 11) {
                                if (context.getClass() != ActionsGift.class) {
                                    intent = new Intent(context, ActionsGift.class);
                                }
                            } else if (item.getIdentifier() == 12) {
                                if (context.getClass() != Events.class) {
                                    intent = new Intent(context, Events.class);
                                }
                            } else if (item.getIdentifier() == 500) {
                                // Отправляем на сервер запрос на выход с токеном Firebase
                                refreshedToken = FirebaseInstanceId.getInstance().getToken();
                                // The token is read on the UI thread just before the task starts,
                                // so MyExit sends the current value. The saved-password flag is
                                // cleared at once, without waiting for the server reply.
                                new MyExit().execute(strUrlExit);
                                editor.putBoolean(context.getString(R.string.APP_PREFERENCES_PASSWORD_SAVE), false);
                                editor.apply();
                                // После этого переходим на Login активити
                            } else if (item.getIdentifier() == 1001) { // Подменю Такси
                                closeOld = false;
                                if (context.getClass() != DohTaxi.class) {
                                    intent = new Intent(context, DohTaxi.class);
                                }
                            } else if (item.getIdentifier() == 1002) {
                                closeOld = false;// Аренда
                                if (context.getClass() != DohArenda.class) {
                                    intent = new Intent(context, DohArenda.class);
                                }
                            } else if (item.getIdentifier() == 1003) {
                                closeOld = false;// Курьер
                                if (context.getClass() != DohKurer.class) {
                                    intent = new Intent(context, DohKurer.class);
                                }
                            } else if (item.getIdentifier() == 1004) {
                                closeOld = false;// Личный водитель
                                if (context.getClass() != DohLichVod.class) {
                                    intent = new Intent(context, DohLichVod.class);
                                }
                            } else if (item.getIdentifier() == 1005) {
                                closeOld = false;// Реклама на авто
                                if (context.getClass() != DohPR.class) {
                                    intent = new Intent(context, DohPR.class);
                                }
                            } else if (item.getIdentifier() == 1006) {
                                closeOld = false;// Грузоперевозки
                                if (context.getClass() != DohGruz.class) {
                                    intent = new Intent(context, DohGruz.class);
                                }
                            } else if (item.getIdentifier() == 1007) {
                                closeOld = false;// Вакансии для водителей
                                if (context.getClass() != DohJobs.class) {
                                    intent = new Intent(context, DohJobs.class);
                                }
                            } else if (item.getIdentifier() == 1008) {
                                closeOld = false;// Другие доходы
                                if (context.getClass() != DohOther.class) {
                                    intent = new Intent(context, DohOther.class);
                                }
                            } else if (item.getIdentifier() == 2001) {
                                closeOld = false;// Расходы Бензин - Топливо
                                if (context.getClass() != RasToplivo.class) {
                                    intent = new Intent(context, RasToplivo.class);
                                }
                            } else if (item.getIdentifier() == 2002) {
                                closeOld = false;// Расходы Мойка
                                if (context.getClass() != RasMoyka.class) {
                                    intent = new Intent(context, RasMoyka.class);
                                }
                            } else if (item.getIdentifier() == 2003) {
                                closeOld = false;// Расходы Штрафы ГИБДД
                                if (context.getClass() != RasShtrafj.class) {
                                    intent = new Intent(context, RasShtrafj.class);
                                }
                            } else if (item.getIdentifier() == 2004) {
                                closeOld = false;// Расходы Шиномонтаж
                                if (context.getClass() != RasShinj.class) {
                                    intent = new Intent(context, RasShinj.class);
                                }
                            } else if (item.getIdentifier() == 2005) {
                                closeOld = false;// Расходы ТО
                                if (context.getClass() != RasTO.class) {
                                    intent = new Intent(context, RasTO.class);
                                }
                            } else if (item.getIdentifier() == 2006) {
                                closeOld = false;// Расходы Ремонт на СТО
                                if (context.getClass() != RasRemont.class) {
                                    intent = new Intent(context, RasRemont.class);
                                }
                            } else if (item.getIdentifier() == 2007) {
                                closeOld = false;// Расходы Стоянка/Парковка
                                if (context.getClass() != RasParkovka.class) {
                                    intent = new Intent(context, RasParkovka.class);
                                }
                            } else if (item.getIdentifier() == 2008) {
                                closeOld = false;// Расходы Страхование ОСАГО
                                if (context.getClass() != RasStrahovka.class) {
                                    intent = new Intent(context, RasStrahovka.class);
                                }
                            } else if (item.getIdentifier() == 2009) {
                                closeOld = false;// Расходы Диагностика
                                if (context.getClass() != RasDiagnostic.class) {
                                    intent = new Intent(context, RasDiagnostic.class);
                                }
                            } else if (item.getIdentifier() == 2010) {
                                closeOld = false;// Расходы Платные дороги
                                if (context.getClass() != RasDorogi.class) {
                                    intent = new Intent(context, RasDorogi.class);
                                }
                            } else if (item.getIdentifier() == 2011) {
                                closeOld = false;// Расходы Лиизние, кредит
                                if (context.getClass() != RasLising.class) {
                                    intent = new Intent(context, RasLising.class);
                                }
                            } else if (item.getIdentifier() == 2012) {
                                closeOld = false;// Расходы Налоги
                                if (context.getClass() != RasNalog.class) {
                                    intent = new Intent(context, RasNalog.class);
                                }
                            } else if (item.getIdentifier() == 2013) {
                                closeOld = false;// Расходы Другие
                                if (context.getClass() != RasOther.class) {
                                    intent = new Intent(context, RasOther.class);
                                }
                            }

                            // Exit leaves intent null in any case; MyExit opens Login itself once
                            // its request ends.
                            if (item.getIdentifier() != 500) { //Это в случае EXIT
                                if(intent != null) {
                                    // Every screen opened from the drawer gets this extra set to
                                    // true, the same extra MyExit sets for Login.
                                    intent.putExtra(context.getString(R.string.ITEM_PARAM_STATUS), true);
                                    // NEW_TASK together with CLEAR_TASK finishes every activity in
                                    // the task before starting the target, so main sections open
                                    // as the only activity in the task.
                                    if (closeOld) {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | // - создает новый стек для нашей активити.
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);       // - очищает весь наш стек активити.
                                    }

                                    context.startActivity(intent);
                                }
                            }
                        }
                        // Returning false does not consume the click, so the drawer keeps its
                        // default behaviour, such as closing after a selection.
                        return false;
                    }
                })
                .build();


        // Must follow build(), since it selects through result.
        getClassSetPosition();

        // Получение списка Авто

        myauto = new MyAuto();
        // Car profiles are added only when this task finishes, after onCreateMenu has already
        // returned.
        myauto.execute(strUrl);

    }

    /**
     * Highlights the host screen's entry without firing its click listener, which would start that
     * screen again. Only eight screens have an entry here; any other host gets 100500, which no
     * item built in onCreateMenu carries. ToolPaymentPro maps to 0, and that item exists only for
     * users without PRO.
     */
    public void getClassSetPosition() {
        if (context.getClass() == ToolPaymentPro.class) {
            result.setSelection(0, false);
        } else if (context.getClass() == Statistic.class) {
            result.setSelection(1, false);
        } else if (context.getClass() == History.class) {
            result.setSelection(4, false);
        } else if (context.getClass() == Plans.class) {
            result.setSelection(6, false);
        } else if (context.getClass() == Rashodniki.class) {
            result.setSelection(5, false);
        } else if (context.getClass() == Zakladki.class) {
            result.setSelection(10, false);
        } else if (context.getClass() == ActionsGift.class) {
            result.setSelection(11, false);
        } else if (context.getClass() == Events.class) {
            result.setSelection(12, false);
        } else {
            result.setSelection(100500, false);
        }
    }

    /**
     * Reloads the car list: clear removes every header entry, including old car profiles, so none
     * are duplicated. The two management entries are restored so MyAuto's insert index stays
     * valid, then the list is fetched again. Requires onCreateMenu to have run, since headerResult
     * is created there.
     */
    public void onRefresh() {
        headerResult.clear();
        headerResult.addProfiles(
                new ProfileSettingDrawerItem().withName(context.getResources().getString(R.string.f_addauto)).withIcon(R.drawable.f_car_adds_car).withIdentifier(PROFILE_SETTING),
                new ProfileSettingDrawerItem().withName(context.getResources().getString(R.string.f_manager_akk)).withIcon(R.drawable.f_car_manager).withIdentifier(PROFILE_MANAGER)
        );
        myauto = new MyAuto();
        myauto.execute(strUrl);
    }

    // Класс выхода из аккаунта
    private class MyExit extends AsyncTask<String, String, String> {
        /**
         * Starts as the text "null" and keeps it when offline or when the request fails; here the
         * value is only logged.
         */
        String resultToDisplay = "null";

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread: checks connectivity, POSTs a form body with user_key and exit,
         * and reads the reply as UTF-8 text. Any exception while connecting is caught and logged,
         * leaving inputStream null, so the read is skipped.
         */
        protected String doInBackground(String... param) {
            String myUrl = param[0];

            //проверка интернет соединения
            ToolPortConnect pr_con = new ToolPortConnect();
            // When offline, it returns before opening any connection; onPostExecute still runs and
            // opens Login.
            if (!pr_con.isOnline()) {  // Интернет не доступен
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            InputStream inputStream = null;
            HttpURLConnection conn = null;

            // HTTP POST
            try {

                URL url = new URL(myUrl);

                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The concatenation turns a null token into the text "null" rather than failing.
                String authData = "" + refreshedToken;
                String authComand = "exit";

                // Builds a form-encoded body; for a token T the query is user_key=T&exit=exit.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("user_key", authData)
                        .appendQueryParameter("exit", authComand);
                String query = builder.build().getEncodedQuery();

                // Opening and writing the output stream sends the request with the body; connect
                // below has no further effect once the connection is open.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(query);

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                //receive the response from the server
                inputStream = new BufferedInputStream(conn.getInputStream());

            } catch (Exception e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "Exception");
                }
            }


            // convert inputstream to string
            if (inputStream != null) {
                try {
                    // Reads the whole reply into one string. closeQuietly in finally also covers
                    // the path where reading throws.
                    resultToDisplay = IOUtils.toString(inputStream, "UTF-8");
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "ExitresultToDisplay=" + resultToDisplay);
                    }
                    inputStream.close();
                } catch (IOException e) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "IOException");
                    }
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
            // Disconnect runs on every path that opened a connection, including ones whose read
            // failed.
            if (conn != null) {
                conn.disconnect();
            }


            return resultToDisplay;
        }

//Обработчик результата запроса к серверу
        protected void onPostExecute(String result1) {
            // The reply is not examined: Login always opens next, on a cleared task, whether or
            // not the server was reached, so no screen of the session stays behind it.
            super.onPostExecute(result1);
            //новый Intent и закрываем старый, чтобы не сбивать стек
            Intent intent = new Intent(context, Login.class);
            intent.putExtra(context.getString(R.string.ITEM_PARAM_STATUS), true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    } //Конец классс MyExit

// Класс получения списка Авто
    private class MyAuto extends AsyncTask<String, String, String> {
        /**
         * Starts as "null". onPostExecute checks this field, not its argument, to see whether a
         * reply arrived; both hold the same string, because doInBackground returns the field.
         */
        String resultToDisplay = "null";

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same flow as MyExit, but the POST body carries only user_id, for example user_id=42, or
         * user_id=-1 when no id was stored.
         */
        protected String doInBackground(String... param) {
            String myUrl = param[0];

            //проверка интернет соединения
            ToolPortConnect pr_con = new ToolPortConnect();
            // When offline, it skips the request; onPostExecute then sees "null" and adds no cars.
            if (!pr_con.isOnline()) {  // Интернет не доступен
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            InputStream inputStream = null;
            HttpURLConnection conn = null;

            // HTTP POST
            try {

                URL url = new URL(myUrl);
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "url = " + url);
                }

                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // передаём user_id методом POST
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("user_id", "" + myId);
                // getEncodedQuery gives the form-encoded pairs without a leading question mark,
                // ready to be used as a POST body.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(query);

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                //receive the response from the server
                inputStream = new BufferedInputStream(conn.getInputStream());

            } catch (Exception e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "Exception");
                }
            }


            // convert inputstream to string
            if (inputStream != null) {
                try {
                    // The reply is expected to be JSON text; it is parsed only in onPostExecute,
                    // on the UI thread.
                    resultToDisplay = IOUtils.toString(inputStream, "UTF-8");
                    inputStream.close();
                } catch (IOException e) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "IOException");
                    }
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result1) {
            // Runs on the UI thread, so it may change the header and show dialogs. It expects a
            // JSON object with data.error: 0 shows the server's message.code in a dialog, 1 turns
            // the cars array into profiles, and any other value does nothing.
            super.onPostExecute(result1);
//Обработчик результата запроса к серверу
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            // Stays 0 when no reply arrived or parsing failed early, so the final log then shows
            // 0.
            int otvet = 0;
            if (!resultToDisplay.equals("null")) {

                try {

                    JSONObject dataJsonObj = new JSONObject(result1);
                    // Data
                    JSONObject data = dataJsonObj.getJSONObject("data");
                    otvet = data.getInt("error");
                    // Error 0 is the failure case here; the dialog cannot be dismissed by Back or
                    // outside taps, only by its OK button.
                    if (otvet == 0) {
                        JSONObject my_error = dataJsonObj.getJSONObject("message");
                        ErrorCode = my_error.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.f_error))
                                .setMessage(context.getString(R.string.f_car_error_auto_down) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(context.getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else if (otvet == 1) {

                        // cars
                        JSONArray cars = dataJsonObj.getJSONArray("cars");

                        // Each car becomes a profile with identifier 100 plus its index and the
                        // server's id string as tag. Its name is myLogin, and its email field
                        // holds the car name, which onProfileChanged shows as the subtitle and
                        // saves.
                        for (int i = 0; i < cars.length(); i++) {

                            JSONObject car = cars.getJSONObject(i);
                            String db_car_id = car.getString("id");
                            String myCarName = car.getString("car");

                            final IProfile profile1 = new ProfileDrawerItem()
                                    .withName(myLogin).withEmail(myCarName)
                                    .withIdentifier(i + 100).withTag(db_car_id);
                            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d(context.getString(R.string.MyLog), "myCarName = " + myCarName);
                            }
                            // Inserting at size minus 2 keeps cars in server order ahead of the
                            // two management entries: the first car goes to index 0 of [add,
                            // manager], the second to index 1 of [car0, add, manager].
                            if (headerResult.getProfiles() != null) {
                                // Вставляем авто перед двумя пунктами управления авто
                                headerResult.addProfile(profile1, headerResult.getProfiles().size() - 2);
                            } else {
                                headerResult.addProfiles(profile1);
                            }
                        }
                        // Restores the saved active profile identifier, or 100 (the first car)
                        // when none is saved. Firing is on, so onProfileChanged runs and saves
                        // that car's id, odometer and name again.
                        if (mSettings.contains(context.getString(R.string.APP_PREFERENCES_ACTIVE_PROFILE))) {
                            // Получаем номер сохраненного профиля
                            headerResult.setActiveProfile(mSettings.getLong(context.getString(R.string.APP_PREFERENCES_ACTIVE_PROFILE), (long) 100), true);
                        } else {
                            // По умолчанию первое авто
                            headerResult.setActiveProfile((long) 100, true);
                        }
                    }
                } catch (JSONException e) {
                    // An unexpected reply is only logged; profiles added before the exception stay
                    // in the header.
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "JSONException");
                    }
                }

            }
            // Logs the final error value: 1 after a loaded list, 0 for a failure reply or no
            // reply.
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }
}
