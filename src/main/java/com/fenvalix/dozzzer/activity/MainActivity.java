/*
 * Main screen of the app: a floating button switches the doze service on and off, and a navigation
 * drawer changes the service mode and opens the other screens. The enabled flag and the mode live
 * in AppContext.settings(), so onCreate must call AppContext.initAll before anything reads them.
 * Button clicks, onStart and onCreate all go through startAnimation, which keeps the background
 * animation, button colour and title in step with the enabled flag. Starting the service goes
 * through startService, which first asks for VPN consent when the VPN setting is on and then
 * finishes in onActivityResult, whether or not the consent screen was shown.
 */
package com.fenvalix.dozzzer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvalix.common.error.ErrorReporter;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.dozzzer.R;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.domain.Mode;
import com.fenvalix.dozzzer.service.DozeService;
import com.fenvalix.dozzzer.view.ToolbarUtil;

public class MainActivity extends AppCompatActivity {



    /**
     * Null when the layout has no view with id drawer; toggleDrawer and the toggle setup in
     * onCreate both check for that.
     */
    private DrawerLayout drawerLayout;

    /**
     * Created only when the drawer exists; onPostCreate syncs its indicator.
     */
    private ActionBarDrawerToggle drawerToggle;


    /**
     * Opens the drawer holding nav if it is closed and closes it if it is open, and does nothing
     * when there is no drawer. Relies on nav having been set in onCreate.
     */
    private void toggleDrawer() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(nav)) {
                drawerLayout.closeDrawer(nav);
            } else {
                drawerLayout.openDrawer(nav);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button toggles the drawer instead of navigating up; the item is still
        // passed on to super.
        if (item.getItemId() == android.R.id.home) {
            toggleDrawer();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so the background and button always match the
        // stored enabled flag.
        if (AppContext.settings().isEnabled()) {
            startAnimation(true);
        } else {
            startAnimation(false);
        }
    }

    FloatingActionButton button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before every AppContext.settings() call below and in onStart.
        AppContext.initAll(getApplicationContext());

        setContentView(R.layout.activity_main);
        ToolbarUtil.apply(this);

        final ActionBar ab = getSupportActionBar();

        nav = (NavigationView) findViewById(R.id.nav);
        // A null tint list keeps the menu icons in their own colours.
        nav.setItemIconTintList(null);


        // Hides the drawer menu's scrollbar by reaching its first child. Any exception, such as a
        // failed cast, is swallowed and the scrollbar simply stays.
        try {
            NavigationMenuView view = (NavigationMenuView)nav.getChildAt(0);
            if (view != null) view.setVerticalScrollBarEnabled(false);
        }catch (Exception e) {

        }

        nav.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_about: {

                                Intent i = new Intent(getApplicationContext(), TourActivity.class).putExtra(TourActivity.EXTRA_FORCE, true);
                                startActivity(i);
                                break;
                            }
                            case R.id.menu_settings: {

                                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                                startActivity(i);
                                break;
                            }
                            case R.id.menu_vpn: {

                                Intent i = new Intent(getApplicationContext(), VpnActivity.class);
                                startActivity(i);
                                break;
                            }
                            case R.id.menu_exclude: {
                                // The exclude screen needs Lollipop (API 21); older devices get an
                                // explanatory dialog instead.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.exclude_sorry)).setPositiveButton(android.R.string.ok, null).show();
                                } else {

                                    Intent i = new Intent(getApplicationContext(), ExcludeActivity.class);
                                    startActivity(i);
                                }
                                break;
                            }
                            case R.id.menu_eager: {

                                Logger.logInfo("Set eager " + menuItem.getTitle());

                                // Each mode item stores its mode number and restarts the service
                                // so it runs with the new mode. It then marks the item checked by
                                // hand, because the listener returns false.
                                AppContext.settings().setMode(Mode.EAGER.getNumber());
                                DozeService.restart(getApplicationContext());
                                nav.setCheckedItem(menuItem.getItemId());
                                break;
                            }
                            case R.id.menu_normal: {

                                Logger.logInfo("Set normal " + menuItem.getTitle());

                                AppContext.settings().setMode(Mode.NORMAL.getNumber());
                                DozeService.restart(getApplicationContext());
                                nav.setCheckedItem(menuItem.getItemId());
                                break;
                            }
                            case R.id.menu_lazy: {

                                Logger.logInfo("Set lazy " + menuItem.getTitle());

                                AppContext.settings().setMode(Mode.LAZY.getNumber());
                                DozeService.restart(getApplicationContext());
                                nav.setCheckedItem(menuItem.getItemId());
                                break;
                            }
                            case R.id.menu_share: {

                                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_long));
                                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shareIntent.setType("text/plain");
                                startActivity(shareIntent);
                                break;
                            }
                            case R.id.menu_rate: {

                                String url = "market://details?id=com.fenvalix.dozzzer";
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                                break;
                            }
                            case R.id.menu_bug: {
                                Dialog dialog = ErrorReporter.getInstance().provideOnDemandDialog(MainActivity.this);
                                dialog.show();
                                break;
                            }
                            case R.id.menu_contact: {

                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");
                                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                        new String[]{"contact@app.example"});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_long));
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                                startActivity(Intent.createChooser(emailIntent, getString(R.string.contact)));
                                break;
                            }
                            case R.id.menu_donate: {

                                new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.donate_message)).setPositiveButton(R.string.donate, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger.logInfo("Donate");

                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                                        } catch (Exception e) {
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                                break;
                            }


                        }

                        // Returning false stops NavigationView from checking the tapped item
                        // itself, so only the mode items, checked above, keep a selection marker.
                        return false;
                    }
                });


        // The VPN screen is usable only while the VPN setting is on. This is read once per
        // creation and is not refreshed on resume.
        nav.getMenu().findItem(R.id.menu_vpn).setEnabled(AppContext.settings().isUseVpn());

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        if (drawerLayout != null) {
            // The drawer callbacks are overridden with empty bodies; the toggle is kept for the
            // home indicator and for syncState.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View view) {
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);

            ab.setDisplayHomeAsUpEnabled(true);
        }

        button = (FloatingActionButton) findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stopping clears the flag and stops the service before showing the idle visuals.
                // Starting saves the flag and shows the running visuals before startService, which
                // may leave the screen for the VPN consent dialog.
                if (AppContext.settings().isEnabled()) {
                    AppContext.settings().setEnabled(false);
                    DozeService.stop(getApplicationContext());
                    startAnimation(false);
                } else {
                    AppContext.settings().setEnabled(true);
                    startAnimation(true);
                    startService();
                }
            }
        });

        // Restores the checked drawer item from the stored mode number.
        final Mode mode = Mode.getMode(AppContext.settings().getMode());

        nav.setCheckedItem(mode.getMenuRes());

        // Runs on every creation while the service is enabled.
        if (AppContext.settings().isEnabled()) startService();


    }

    /**
     * Sets the title view to a string resource, and -1 clears it. Does nothing when the layout
     * lacks a title view.
     */
    private void setTitleText(int resource) {

        TextView title = (TextView) findViewById(R.id.title);
        if (title != null) {
            if (resource == -1) {
                title.setText("");
            } else {
                title.setText(resource);
            }
        }
    }

    /**
     * The running background animation, kept so the stop branch can halt it; null whenever the
     * service is shown as stopped.
     */
    private AnimationDrawable anim;

    private NavigationView nav;

    /**
     * true shows the running state: animated background, red button with a stop icon, and the
     * notification string as title. false stops and drops the animation and shows a static
     * background, an accent button with a play icon, and the not-running title.
     */
    private void startAnimation(boolean start) {

        if (start) {

            final ImageView img = (ImageView) findViewById(R.id.bg);

            img.setBackgroundResource(R.drawable.bg_anim);
            anim = (AnimationDrawable) img.getBackground();
            Handler h = new Handler();
            // The start is delayed 200 ms. The null check covers a stop call that cleared anim
            // before the delay ran out.
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (anim != null) anim.start();
                }
            }, 200);

            button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
            button.setImageResource(R.drawable.ic_stop);

            setTitleText(R.string.notification);
        } else {

            final ImageView img = (ImageView) findViewById(R.id.bg);

            if (anim != null) {
                anim.stop();
                anim = null;
            }

            img.setBackgroundResource(R.drawable.bg_0);

            button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
            button.setImageResource(R.drawable.ic_play);

            setTitleText(R.string.not_running);


        }
    }


    private void startService() {
        Logger.logInfo("Activity start service ");
        // The VPN path needs the setting on and API 14 or later; otherwise the service starts
        // directly.
        if (AppContext.settings().isUseVpn() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // VPN consent is needed before the service can start
            Intent i = VpnService.prepare(this);
            // prepare returns an Intent only when the user still has to grant consent; null means
            // consent already exists.
            if (i != null) {
                Logger.logInfo("Activity for result");
                sendBroadcast(new Intent("com.fenvalix.lux.action_command_pause_temp"));
                startActivityForResult(i, 0);
            } else {
                // With consent already in place, the consent result is simulated as RESULT_OK with
                // no data, so the start runs through the same code as after the dialog.
                onActivityResult(0, RESULT_OK,null);
            }
        } else {
            DozeService.start(getApplicationContext());
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Logger.logInfo("Activity onResult " + result + " data " + data);
        // The request code is ignored. Any result other than RESULT_OK leaves the service not
        // started while the enabled flag stays set.
        if (result == RESULT_OK) {
            // Data, when present, is passed to the platform startService before DozeService.start.
            // The direct call from startService passes null and skips this.
            if (data != null) {
                startService(data);
            }
            DozeService.start(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Plays the blow animation on the button on every resume while the service is off.
        if (button!= null &&  !AppContext.settings().isEnabled()) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.blow);
            findViewById(R.id.button).startAnimation(anim);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // syncState runs after restoration so the home indicator matches whether the drawer is
        // open; it is skipped when there is no drawer.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }
}
