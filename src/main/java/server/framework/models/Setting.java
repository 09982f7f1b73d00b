/*
 * Session settings, each carrying the display text that serves as its name in settings messages.
 */
package server.framework.models;

public enum Setting
{
	score("Score limit"), 
	time("Time limit"), 
	teams("Teams enabled"),
	nof_players("Players");

	private String text;

	Setting(String text)
	{
		this.text = text;
	}

	public String getText() {
		return this.text;
	}

	/**
	 * Looks a setting up by its display text and returns null when none matches.
	 */
	public static Setting getSetting(String s)
	{
		for (Setting setting : Setting.values())
		{
			if (setting.getText().equals(s))
			{
				return setting;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return getText();
	}
}
