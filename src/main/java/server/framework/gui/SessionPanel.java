/*
 * Builds the view for one session: its name as a heading, with player and settings panels below in
 * bevel-bordered, titled frames. The fire methods pass update notices down to those child panels.
 */
package server.framework.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import server.framework.models.AbstractPlayer;
import server.framework.models.AbstractSession;

public class SessionPanel<P extends AbstractPlayer> extends JPanel {

	private PlayerPanel playerPanel;
	private SettingsPanel settingsPanel;

	public SessionPanel(AbstractSession<P, ?> session) {
		playerPanel = new PlayerPanel<P>(session);
		settingsPanel = new SettingsPanel(session);
		
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(createTitledPanel("Players", 3, playerPanel), BorderLayout.WEST);
		bottomPanel.add(createTitledPanel("Settings", 3, settingsPanel), BorderLayout.EAST);
		
		this.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		this.setLayout(new BorderLayout());
		this.add(new JLabel("<html><h2>" + session.getName() + "</h2></html>"), BorderLayout.NORTH);
		this.add(bottomPanel, BorderLayout.CENTER);
	}
	
	private JPanel createTitledPanel(String header, int headerSize, JPanel content) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createBevelBorder(BevelBorder.LOWERED),
				BorderFactory.createEmptyBorder(0, 4, 0, 4)));
		
		// headerSize picks the HTML heading level; for example, 3 gives an <h3> title above the
		// content.
		panel.add(new JLabel("<html><h" + headerSize + ">" + header + "</h" + headerSize + "></html>"), BorderLayout.NORTH);
		panel.add(content, BorderLayout.CENTER);
		
		return panel;
	}
	
	/**
	 * The player panel is repainted as well, since it reads the teams setting to decide whether to
	 * draw team squares and totals.
	 */
	public void fireSettingsListChanged() {
		settingsPanel.fireSettingsListChanged();
		playerPanel.firePlayerListUpdated();
	}

	public void firePlayerListUpdated() {
		playerPanel.firePlayerListUpdated();
	}
}
