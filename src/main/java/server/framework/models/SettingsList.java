/*
 * Holds a session's setting values keyed by Setting, with defaults set on construction, and
 * applies changes sent as text pairs.
 */
package server.framework.models;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsList
{
	private HashMap<Setting, Object> settings = new HashMap<>();
	
	public SettingsList()
	{
		intialiseSettings();
	}
	
	private void intialiseSettings()
	{
		settings.put(Setting.score, 5);
		settings.put(Setting.time, 0);
		settings.put(Setting.teams, false);
		settings.put(Setting.nof_players, 8);
	}
	
	/**
	 * Returns one {display text, value} row per setting, in HashMap iteration order rather than
	 * declaration order.
	 */
	public Object[][] getSettingsList()
	{
		ArrayList<Object[]> values = new ArrayList<>();
		for(Setting setting : settings.keySet())
		{
			values.add(new Object[] {setting.getText(), settings.get(setting)});
		}
		return values.toArray(new Object[values.size()][]);
	}

	public HashMap<Setting, Object> getSettings()
	{
		return settings;
	}

	public Object getSetting(Setting setting)
	{
		return settings.get(setting);
	}

	/**
	 * Each row is {display text, new value}; rows with unknown names are skipped.
	 */
	public void fireSettingChanged(String[][] values)
	{
		for(String[] setting : values)
		{
			Setting settingId = Setting.getSetting(setting[0]);
			if(settingId == null)		// No setting has this name
				continue;
			Object value = getSettingType(setting[1], settingId);
			settings.put(settingId, value);
		}		
	}

	/**
	 * Converts the text to the type of the current value: "120" for time becomes Integer 120, and
	 * teams becomes true only for exactly "true". A non-numeric text for an integer setting makes
	 * Integer.parseInt throw.
	 */
	private Object getSettingType(String value, Setting settingId)
	{
		Object oldValue = settings.get(settingId);
		if(oldValue instanceof Integer)
		{
			return Integer.parseInt(value);
		}
		else if(oldValue instanceof String)
		{
			return value;
		}
		else if(oldValue instanceof Boolean)
		{
			return "true".equals(value);
		}
		return null;
	}
}
