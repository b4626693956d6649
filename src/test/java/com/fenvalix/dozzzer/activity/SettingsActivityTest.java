/*
 * Tests for the preferences screen check three things: each checkbox shows what the matching
 * Settings getter returns, a write through a checkbox reaches Settings, and the VPN and click
 * listeners ask for consent, restart DozeService or open outside screens. setUp resets the app,
 * builds the activity and takes the fragment from the R.id.prefs container. The tests call
 * preference listeners directly rather than clicking views, so each listener's return value can be
 * asserted.
 */
package com.fenvalix.dozzzer.activity;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;

import com.fenvalix.dozzzer.AppReset;
import com.fenvalix.dozzzer.R;
import com.fenvalix.dozzzer.context.AppContext;
import com.fenvalix.dozzzer.context.Settings;
import com.fenvalix.dozzzer.service.DozeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;
    /**
     * Found by container id in setUp, and used by every helper to look preferences up by their
     * Settings key.
     */
    private SettingsActivity.PrefsFragment prefs;

    @Before
    public void setUp() throws Exception {
        AppReset.reset();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        prefs = (SettingsActivity.PrefsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.prefs);
    }

    @After
    public void tearDown() {
        ShadowVpnService.reset();
    }

    @Test
    public void checkboxesHoldWhatSettingsReads() {
        Settings settings = AppContext.settings();
        assertNotNull(activity.getSupportActionBar());
        // For a true value, && fails if either the checkbox or Settings is false. For a false
        // value, || fails if either one is true. One line therefore checks that both sides agree.
        assertTrue(checked(Settings.KEY_WAKE_ON_MOVEMENT) && settings.isWakeOnMove());
        assertFalse(checked(Settings.KEY_NO_NOTIFICATION) || settings.isNoNotification());
        assertTrue(checked(Settings.KEY_EAGER_WHEN_BATTERY_LOW) && settings.isEagerWhenBatteryLow());
        assertTrue(checked(Settings.KEY_STOP_ON_CHARGER) && settings.isStopOnCharger());
        // from Lollipop the VPN is locked on; without the sleep app forcing is unchecked
        assertTrue(checked(Settings.KEY_USE_VPN) && settings.isUseVpn());
        // The checkbox is disabled, so the user cannot change it from this screen.
        assertFalse(prefs.findPreference(Settings.KEY_USE_VPN).isEnabled());
        assertFalse(checked(Settings.KEY_FORCE_WHEN_USER_SLEEPING) || settings.isForceWhenUserSleeping());

        ((CheckBoxPreference) prefs.findPreference(Settings.KEY_STOP_ON_CHARGER)).setChecked(false);
        assertFalse(settings.isStopOnCharger());
    }

    @Test
    public void useVpnChangeAsksConsentAndRestarts() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Preference useVpn = prefs.findPreference(Settings.KEY_USE_VPN);
        // Calls the change listener directly with the new value; returning true means the
        // preference accepts the change.
        assertTrue(useVpn.getOnPreferenceChangeListener().onPreferenceChange(useVpn, true));
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("consent", asked.getAction());

        shadowOf(activity).receiveResult(asked, AppCompatActivity.RESULT_OK, null);
        // When consent arrives, DozeService is restarted: one stop and one start.
        assertEquals(DozeService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(DozeService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // Set to true first, so the check below passes only if the cancelled result writes false.
        // The default of true also makes a missing key fail.
        AppContext.settings().setUseVpn(true);
        shadowOf(activity).receiveResult(asked, AppCompatActivity.RESULT_CANCELED, null);
        // The package name plus "_preferences" is the default file PreferenceManager uses.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(
                activity.getPackageName() + "_preferences", 0).getBoolean(Settings.KEY_USE_VPN, true));
    }

    @Test
    public void clicksOpenNotificationSettingsAndTheSleepAppsPage() {
        click(Settings.KEY_NO_NOTIFICATION);
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        // Opens the system settings app's per-app notification screen by explicit component,
        // naming this package in the app_package extra.
        assertEquals("com.android.settings.Settings$AppNotificationSettingsActivity", notifications.getComponent().getClassName());
        assertEquals(activity.getPackageName(), notifications.getStringExtra("app_package"));
        // a settings app without that screen
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(Settings.KEY_NO_NOTIFICATION);
        // Turned back off so later launches in this test are recorded instead of checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // The listener returns false yet still opens the store page of the sleep app.
        assertFalse(click(Settings.KEY_FORCE_WHEN_USER_SLEEPING));
        assertEquals("market://details?id=com.fenvalix.sleep", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) prefs.findPreference(key)).isChecked();
    }

    /**
     * Calls the click listener directly and returns its result.
     */
    private boolean click(String key) {
        Preference preference = prefs.findPreference(key);
        return preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }
}
