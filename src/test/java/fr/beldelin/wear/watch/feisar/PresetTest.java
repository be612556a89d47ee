/*
 * Checks the phone app's built-in presets. An anonymous PresetFragment overrides addDefaultPreset
 * to collect each name and data string. Each preset is then loaded into a Preset, saved and
 * reloaded to prove the round trip. Its setters are then probed to confirm they report true only
 * when a value actually changes or a key is new.
 */
package fr.beldelin.wear.watch.feisar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.beldelin.wear.watch.frameworkmobile.preset.Preset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileApplication.class)
public class PresetTest {

    @Test
    public void everyBuiltInPresetRoundTripsAndReportsChangesOnly() {
        // LinkedHashMap keeps insertion order for readable failures. A duplicate preset name would
        // overwrite an entry and fail the count of six.
        final Map<String, String> presets = new LinkedHashMap<>();
        // fillDefault runs on a fragment that is never attached. Only the overridden hook records
        // its output.
        new PresetFragment() {
            @Override
            protected void addDefaultPreset(String name, String data) {
                presets.put(name, data);
            }
        }.fillDefault();
        assertEquals(6, presets.size());

        for (Map.Entry<String, String> entry : presets.entrySet()) {
            Preset preset = new Preset();
            preset.loadFromData(entry.getKey(), entry.getValue());
            Preset again = new Preset();
            // The second Preset is loaded from the first one's saved string, so the equality check
            // covers save and load together.
            again.loadFromData(entry.getKey(), preset.saveToData());

            assertEquals(entry.getKey(), preset.getDataMap(), again.getDataMap());
            // Each ';'-separated field of the data string must become exactly one DataMap key. A
            // string with three fields must give three keys.
            assertEquals(entry.getValue().split(";").length, preset.getDataMap().size());
            assertEquals("FEISAR", preset.getDataMap().getString("DRIVER_NAME"));
            assertEquals(-1, preset.getDataMap().getInt("AMBIENT_LUMINOSITY"));

            // Setting a key to the value it already holds returns false. A different value, or a
            // key that was absent, returns true.
            assertFalse(preset.setIntValue("AMBIENT_LUMINOSITY", -1));
            assertTrue(preset.setIntValue("AMBIENT_LUMINOSITY", 5));
            assertFalse(preset.setStringValue("DRIVER_NAME", "FEISAR"));
            assertTrue(preset.setStringValue("DRIVER_NAME", "ME"));
            assertTrue(preset.setIntValue("NEW_KEY", 0));
        }
    }
}
