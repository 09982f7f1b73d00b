/*
 * Sets settings by their shown names with string values and checks that each reads back as its own
 * type. The unchanged player limit stays at its default of 8.
 */
package server.framework.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SettingsListTest {

	@Test
	void changeByShownNameKeepsTheSettingsType() {
		SettingsList settings = new SettingsList();
		settings.fireSettingChanged(new String[][] {{"Score limit", "3"}, {"Teams enabled", "true"}, {"Time limit", "60"}});
		assertEquals(Integer.valueOf(3), settings.getSetting(Setting.score));
		assertEquals(Boolean.TRUE, settings.getSetting(Setting.teams));
		assertEquals(Integer.valueOf(60), settings.getSetting(Setting.time));
		assertEquals(Integer.valueOf(8), settings.getSetting(Setting.nof_players));
	}
}
