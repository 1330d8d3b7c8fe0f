/*
 * Builds a navigation drawer, with a one-profile account header, for the activity given as context
 * using the MaterialDrawer library, and routes item clicks to other activities. The constructor
 * only stores the toolbar and context. onCreateMenu must run next: it reads the user's names from
 * shared preferences, builds headerResult and result, and then marks the entry for the current
 * screen. Toolbar and saved state are held in static fields, so constructing another instance
 * replaces them for all instances.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

public class ToolMenuPR extends AppCompatActivity {
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    private Context context;
    String myLogin;
    private static long MENUITEM;
    private static Bundle savedInstanceState;
    private SharedPreferences mSettings;
    private static Toolbar toolbar;
    public AccountHeader headerResult = null;
    public Drawer result =null;
    public ToolMenuPR(Toolbar toolbar, Bundle savedInstanceState,Context context) {
        this.toolbar = toolbar;
        this.savedInstanceState = savedInstanceState;
        this.context = context;
    }

    /**
     * Reset to true on every click and cleared only for settings and support, this flag decides
     * whether the started activity replaces the task.
     */
    Boolean closeOld=true;
    public void onCreateMenu() {
        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), context.MODE_PRIVATE);
        // A missing first name or surname reads as an empty string, so with neither stored the
        // header shows a single space.
        myLogin = mSettings.getString((context.getString(R.string.APP_PREFERENCES_USER_FIRSTNAME)), "")+" "+mSettings.getString((context.getString(R.string.APP_PREFERENCES_USER_SURNAME)), "");
        String profileEmail = context.getResources().getString(R.string.f_lk_pr).toString();
        // Identifier 100 belongs to the header profile and takes no part in the click routing.
        IProfile<ProfileDrawerItem> profile = new ProfileDrawerItem().withName(myLogin).withEmail(profileEmail).withIdentifier(100);

        // The click listener switches on identifiers 1, 2, 4, 8 and 9; the first two items carry
        // red badge styles with white text.
        AbstractBadgeableDrawerItem ProfileItem1 = new PrimaryDrawerItem().withName(R.string.f_pr_reklamnaya_kompaniya).withIcon(R.drawable.f_pr_megaphone).withIdentifier(1).withSelectable(true);
        ProfileItem1.withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));
        AbstractBadgeableDrawerItem ProfileItem2 = new PrimaryDrawerItem().withName(R.string.f_lk_objyavleniya).withIcon(R.drawable.zz_history).withIdentifier(2).withSelectable(true);
        ProfileItem2.withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));
        IDrawerItem ProfileItem3 = new PrimaryDrawerItem().withName(R.string.f_statistic).withIcon(R.drawable.zz_statistik).withIdentifier(3).withSelectable(true);
        IDrawerItem ProfileItem4 = new PrimaryDrawerItem().withName(R.string.f_lk_avtorashod).withIcon(R.drawable.f_pr_autorashodj).withIdentifier(4).withSelectable(true);
        IDrawerItem ProfileSetting = new PrimaryDrawerItem().withName(R.string.f_settings).withIcon(R.drawable.zz_gear).withIdentifier(8).withSelectable(true);
        IDrawerItem ProfileSupport = new PrimaryDrawerItem().withName(R.string.f_napis_razrab).withIcon(R.drawable.zz_close_enve).withIdentifier(9).withSelectable(true);

        // context must be an Activity, because it is cast to one for both builders.
        headerResult = new AccountHeaderBuilder()
                .withActivity((Activity) context)
                .withProfileImagesVisible(false)
                .withTranslucentStatusBar(true)
                .withHeaderBackground(R.drawable.amoney)
                .addProfiles(
                        profile
                )
                .withProfileImagesClickable(false)
                .build();

        // The drawer lists items 1, 2 and 4, a divider, then 8 and 9; stable ids let it track
        // items by identifier rather than by position.
        result = new DrawerBuilder()
                .withActivity((Activity) context)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(true)
                .withFullscreen(true)
                .withHasStableIds(true)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        ProfileItem1,
                        ProfileItem2,
                        ProfileItem4,
                        new DividerDrawerItem(),
                        ProfileSetting,
                        ProfileSupport
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Items 1, 2, 8 and 9 build an intent only when the current activity is
                        // not already the target, so tapping the current screen starts nothing.
                        if (drawerItem != null) {
                            Intent intent = null;
                            closeOld=true;
                            if (drawerItem.getIdentifier() == 1) {
                                if (context.getClass() != PR.class) intent = new Intent(context, PR.class);
                            } else if (drawerItem.getIdentifier() == 2) {
                                if (context.getClass() != PRAds.class) intent = new Intent(context, PRAds.class);
                            } else if (drawerItem.getIdentifier() == 4) {
                                intent = new Intent(context, Statistic.class);
                                // Opening item 4 also stores the PR on/off preference, using the
                                // value of the PR_OFF boolean resource, applied asynchronously
                                // before the activity starts.
                                SharedPreferences.Editor editor_1 = mSettings.edit();
                                editor_1.putBoolean(context.getString(R.string.APP_PREFERENCES_PR_ONOFF), context.getResources().getBoolean(R.bool.APP_PREFERENCES_PR_OFF));
                                editor_1.apply();
                            } else if (drawerItem.getIdentifier() == 8) {
                                closeOld=false;
                                if (context.getClass() != Settings.class) intent = new Intent(context, Settings.class);
                            } else if (drawerItem.getIdentifier() == 9) {
                                closeOld=false;
                                if (context.getClass() != Support.class) intent = new Intent(context, Support.class);
                            }
                            if (intent != null) {
                                // Every started activity gets the ITEM_PARAM_STATUS extra set to
                                // the ITEM_PARAM_STATUS_ADD boolean resource.
                                intent.putExtra(context.getString(R.string.ITEM_PARAM_STATUS), context.getResources().getBoolean(R.bool.ITEM_PARAM_STATUS_ADD));
                                // CLEAR_TASK with NEW_TASK empties the task, so the new activity
                                // becomes its root and Back does not return to the old screens;
                                // settings and support skip this and stack on top instead.
                                if (closeOld) intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                        // Returning false does not consume the click, leaving the drawer's own
                        // handling in place.
                        return false;
                    }
                })
                .withShowDrawerOnFirstLaunch(true)
              .build();

        // Needs result built above, because calling getClassSetPosition earlier would dereference
        // a null drawer.
        getClassSetPosition();
    }

    public void getClassSetPosition() {

        // Passing false selects without firing the click listener, so highlighting the current
        // screen starts no activity; other screens get 100500, an identifier no added item
        // carries.
        if (context.getClass() == PR.class)   result.setSelection(1, false);
         else if (context.getClass() == PRAds.class)   result.setSelection(2, false);
        else result.setSelection(100500, false);
    }

}
