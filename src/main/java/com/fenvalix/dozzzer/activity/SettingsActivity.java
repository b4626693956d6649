/*
 * Settings screen that hosts PrefsFragment and reacts to changes so the doze service picks them
 * up. The fragment loads the preference XML, adjusts options by API level and installed packages,
 * and registers this activity as change listener for the settings_use_vpn preference. Turning VPN
 * on asks for consent with VpnService.prepare. The answer reaches onActivityResult, which restarts
 * the service on success and, on refusal, turns the setting and its checkbox back off. Other
 * changes routed here just restart the service.
 */
package com.fenvalix.dozzzer.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.dozzzer.R;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.service.DozeService;
import com.fenvalix.dozzzer.view.ToolbarUtil;

public class SettingsActivity extends AppCompatActivity implements Preference.OnPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppContext must be set up before onActivityResult or onPreferenceChange read or write
        // settings.
        AppContext.initAll(getApplicationContext());

        setContentView(R.layout.activity_settings);
        ToolbarUtil.apply(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Logger.logInfo("Activity onResult " + result + " data " + data);
        // On RESULT_OK the optional data goes to the platform startService and the service
        // restarts. Any other result, such as a refused consent, writes useVpn false and unchecks
        // the checkbox, found through the fragment with id prefs, so the screen matches the stored
        // value.
        if (result == RESULT_OK) {
            if (data != null) {
                startService(data);
            }
            DozeService.restart(this);
        } else {
            AppContext.settings().setUseVpn(false);
            ((CheckBoxPreference) ((PrefsFragment) getSupportFragmentManager().findFragmentById(R.id.prefs)).findPreference("settings_use_vpn")).setChecked(false);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        Logger.logInfo("On pref change " + preference.getKey());

        if ("settings_use_vpn".equals(preference.getKey())) {
            // Only turning the option on, on API 14 or later, needs consent. Turning it off, or
            // any change on older devices, just restarts the service.
            if ((Boolean)newValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Intent i = VpnService.prepare(this);
                if (i != null) {
                    Logger.logInfo("Activity for result");
                    sendBroadcast(new Intent("com.fenvalix.lux.action_command_pause_temp"));
                    startActivityForResult(i, 0);
                } else {
                    // Consent is already granted, so the success path runs at once with null data.
                    onActivityResult(0, RESULT_OK,null);
                }
            } else {
                DozeService.restart(this);
            }

        } else {
            DozeService.restart(preference.getContext());
        }
        // Always accepts the new value, so the checkbox shows on even while consent is pending; a
        // refusal is undone in onActivityResult.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    public static class PrefsFragment extends PreferenceFragment {


        /**
         * True when the given package is installed; getPackageInfo throws NameNotFoundException
         * otherwise. Needs the fragment to be attached to an activity.
         */
        public boolean isPackageExisted(String targetPackage){
            PackageManager packageManager = getActivity().getPackageManager();
            try {
                packageManager.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e){
                return false;
            }
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);


            findPreference("settings_no_notification").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // From M it opens the system notification screen for this app by explicit
                    // component. From 17 to 22 it opens app details. Either way a failure is only
                    // logged. At 16 and below it restarts the service instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent();
                        intent.setClassName("com.android.settings", "com.android.settings.Settings$AppNotificationSettingsActivity");
                        intent.putExtra("app_package", getActivity().getPackageName());
                        intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger.logSevere(e);
                        }
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger.logSevere(e);
                        }
                    } else {
                        DozeService.restart(getActivity());
                    }

                    // Consumes the click.
                    return true;
                }
            });


            // Below KitKat (API 19) wake-on-movement is disabled and unchecked; setChecked also
            // stores the value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                findPreference("settings_wake_on_movement").setEnabled(false);
                ((CheckBoxPreference)findPreference("settings_wake_on_movement")).setChecked(false);
            }

            // Above KitKat, from API 20 up, the VPN option is locked on; below API 14 it is locked
            // off. The two ranges never overlap.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                findPreference("settings_use_vpn").setEnabled(false);
                ((CheckBoxPreference)findPreference("settings_use_vpn")).setChecked(true);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                findPreference("settings_use_vpn").setEnabled(false);
                ((CheckBoxPreference)findPreference("settings_use_vpn")).setChecked(false);
            }

            // The sleeping option cannot stay on without the companion package.
            if (!isPackageExisted("com.fenvalix.sleep")) {
                ((CheckBoxPreference) findPreference("settings_force_when_user_sleeping")).setChecked(false);
            }

            findPreference("settings_force_when_user_sleeping").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A click while the package is missing opens its store page; a failure to
                    // start that page is only logged.
                    if (!isPackageExisted("com.fenvalix.sleep")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="+ "com.fenvalix.sleep"));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger.logSevere(e);
                        }
                    }
                    // Returning false leaves the click unconsumed, so the preference's further
                    // click handling still runs.
                    return false;
                }
            });

            // The cast requires the host activity to implement OnPreferenceChangeListener, which
            // SettingsActivity does.
            findPreference("settings_use_vpn").setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) getActivity());

        }
    }


}
