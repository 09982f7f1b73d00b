/*
 * Draws each setting of the session as a name at x 15 and its value at x 160, one 15 px row per
 * setting. The settings are read again on every paint, so the repaint that fireSettingsListChanged
 * asks for shows the current values.
 */
package server.framework.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.HashMap;

import javax.swing.JPanel;

import server.framework.models.AbstractSession;
import server.framework.models.Setting;

public class SettingsPanel extends JPanel {
	
	private AbstractSession session;
	
	public SettingsPanel(AbstractSession session) {
		this.session = session;
		
		initialize();
	}
	
	private void initialize() {
		this.setPreferredSize(new Dimension(200,  200));
	}

	@Override
	public void paint(Graphics g) 
	{
		super.paint(g);

		Graphics2D g2d = (Graphics2D)g;
		
		int posX = 15, posY = 10;
		int lineHeight = 15;
		
		HashMap<Setting, Object> settings = session.getSettings().getSettings();
		// Rows follow HashMap key order, so the order is not fixed.
		for (Setting setting : settings.keySet()) {
			posX = 15;
			g2d.drawString(setting.toString(), posX, posY);
			posX = 160;
			g2d.drawString(settings.get(setting).toString(), posX, posY);
			posY += lineHeight;
		}
	}

	public void fireSettingsListChanged() {
		repaint();
	}
}
