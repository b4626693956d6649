/*
 * Two Settings instances over the same application, built with true and with false as the second
 * argument, must see each other's writes: the enabled flag, the mode, the first-use flag, the
 * excluded list and the last radio state. The tests also check the default mode, how an
 * out-of-range mode reads back, and the sleep and wake minutes of two modes.
 */
package com.fenvalix.dozzzer.context;

import com.fenvalix.dozzzer.domain.Mode;
import com.fenvalix.dozzzer.domain.RadioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit builds a new test instance per method, so each test gets both objects fresh.
     */
    private final Settings remote = new Settings(RuntimeEnvironment.getApplication(), true);
    private final Settings local = new Settings(RuntimeEnvironment.getApplication(), false);

    @Test
    public void remoteProcessWritesWhatTheAppReads() {
        remote.setEnabled(false);
        remote.setMode(Mode.EAGER.getNumber());
        assertFalse(local.isEnabled());
        assertEquals(Mode.EAGER, Mode.getMode(local.getMode()));
        local.setFirstUse(false);
        assertFalse(remote.isFirstUse());
    }

    @Test
    public void excludedListIsStoredSeparated() {
        assertFalse(local.hasExcluded());
        // Written through one instance and read through the other; the result is compared as a
        // set, so order does not matter.
        local.saveExcludedList(new HashSet<>(Arrays.asList("a", "b")));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), remote.getExcludedList());
        // Saving an empty set reads back as an empty collection; isEmpty() would throw on null.
        local.saveExcludedList(Collections.<String>emptySet());
        assertTrue(remote.getExcludedList().isEmpty());
    }

    @Test
    public void modeTimesAndRadioState() {
        assertEquals(Mode.NORMAL.getNumber(), local.getMode());
        // An out-of-range value: -3 is read back through Mode.getMode as LAZY.
        local.setMode(-3);
        assertEquals(Mode.LAZY, Mode.getMode(local.getMode()));
        // LAZY sleeps 5 minutes, wakes for 10 and wakes on significant movement. EAGER sleeps 30,
        // has no wake time and ignores movement.
        assertEquals(Arrays.asList(5, 10, true), Arrays.asList(Mode.LAZY.getSleepMin(), Mode.LAZY.getWakeMin(), Mode.LAZY.isWakeOnSignificantMovement()));
        assertEquals(Arrays.asList(30, 0, false), Arrays.asList(Mode.EAGER.getSleepMin(), Mode.EAGER.getWakeMin(), Mode.EAGER.isWakeOnSignificantMovement()));

        // Null until a state has been saved.
        assertNull(local.getLastRadioState());
        local.setLastRadioState(new RadioState(true, false, true));
        RadioState state = remote.getLastRadioState();
        assertTrue(state.isWifi() && !state.isMobileData() && state.isBt());
    }
}
