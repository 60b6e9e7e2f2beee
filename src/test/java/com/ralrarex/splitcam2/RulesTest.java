/*
 * Unit checks for AdGate's three-minute ad spacing, UserPrefs' session counter and the preset list
 * with its filter keys, each run against the Robolectric application.
 */
package com.ralrarex.splitcam2;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: ad pacing, session count, presets. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void adGateWaitsThreeMinutesAfterAShow() {
        AdGate gate = AdGate.getInstance();
        gate.setLastShownMillis(0);
        assertTrue(gate.isIntervalElapsed());
        // The boundary is 180000 ms; 179 s and 181 s leave a one-second margin for the clock
        // moving while the test runs.
        gate.setLastShownMillis(System.currentTimeMillis() - 179_000);
        assertFalse(gate.isIntervalElapsed());
        gate.setLastShownMillis(System.currentTimeMillis() - 181_000);
        assertTrue(gate.isIntervalElapsed());
    }

    @Test
    public void sessionCountStartsAtOneAndGrows() {
        UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());
        assertEquals(0, prefs.getSession());
        assertEquals(1, prefs.incrementSession());
        // The first-session time is saved on the first increment and must not move on later ones.
        long first = prefs.prefs.getLong("first", 0);
        assertEquals(2, prefs.incrementSession());
        assertEquals(2, prefs.getSession());
        assertEquals("first keeps the earliest session", first, prefs.prefs.getLong("first", -1));
    }

    @Test
    public void presetsLoadFromAssetsAndMakeFilterKeys() throws Exception {
        List<Preset> presets = new ArrayList<Preset>();
        // A placeholder at position 0 makes the loaded presets start at index 1.
        presets.add(new Preset());
        Preset.loadPresets(presets);
        assertTrue(presets.size() > 2);
        assertEquals(1, presets.get(1).index);
        assertEquals("Sepia", presets.get(1).name);
        assertEquals("sepia0;", presets.get(1).filterKey());

        Preset bw = Preset.fromJson(new JSONObject("{\"name\":\"Mono\",\"filter\":\"sepia\",\"bw\":true,\"free\":false}"));
        // The bw flag sets the digit after the filter name: false gives sepia0;, true gives
        // sepia1;.
        assertEquals("sepia1;", bw.filterKey());
        assertFalse(bw.free);
        // Without the free flag fromJson gives null rather than a preset.
        assertNull(Preset.fromJson(new JSONObject("{\"name\":\"No flag\",\"filter\":\"warm\"}")));
    }
}
