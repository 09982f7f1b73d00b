/*
 * A Swing panel that lists a session's players with their scores, highest first, plus per-team
 * totals when the session's teams setting is on. Nothing is cached: each repaint, which
 * firePlayerListUpdated triggers, reads the players and settings from the session again. When the
 * session has a test type, the panel also holds one button that starts that test.
 */
package server.framework.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import server.framework.models.AbstractPlayer;
import server.framework.models.AbstractSession;
import server.framework.models.Setting;
import server.testmodules.TestModule;

public class PlayerPanel<P extends AbstractPlayer> extends JPanel 
													implements ActionListener {

	/**
	 * Indexed by team number, so the drawing works only for teams 0 and 1; the same index selects
	 * the slot in teamScore.
	 */
	private Color[] teamColors = new Color[]{Color.RED, Color.BLUE};

	// ======================================
	// =             Variables              =
	// ======================================
	
	private AbstractSession<P, ?> session;
	private JButton button;

	// ======================================
	// =              Constructor           =
	// ======================================

	/**
	 * Constructor
	 */
	public PlayerPanel(AbstractSession<P, ?> session)
	{
		this.session = session;
		initialize();
	}
	
	// ======================================
	// =              Methods               =
	// ======================================
	
	/**
	 * This is called when the player list is updated.
	 */
	public void firePlayerListUpdated() 
	{
		repaint();
	}
	/**
	 * ActionListener method. Called when a button is pressed.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		this.session.runTest();
		
		// Disabling the button after the first press means the session's test can be started only
		// once from this panel.
		button.setEnabled(false);
	}
	
	/**
	 * Updates the stuff on the panel.
	 */
	protected void paintComponent(Graphics g) 
	{
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D)g;
		
		// posY is the text baseline for drawString, so the first row sits 10 px from the top and
		// each row is lineHeight lower.
		int posX = 15, posY = 10;
		int lineHeight = 15;
		
		int[] teamScore = new int[teamColors.length];
		
		boolean teamsEnabled = (Boolean)session.getSettings().getSetting(Setting.teams);
		
		// The copy is sorted, so the session's own list keeps its order.
		List<P> players = new ArrayList<P>(session.getPlayers());
		Collections.sort(players); // ascending by score, drawn from the end so the highest comes first
		int nofPlayers = players.size();
		for (int i = nofPlayers-1; i >= 0; i--) 
		{
			AbstractPlayer player = players.get(i);
			int[] color = player.getColor();
			int score = player.getScore();
			
			if (teamsEnabled) {
				int team = player.getTeam();
				teamScore[team] += player.getScore();
				g2d.setColor(teamColors[team]);
				// Draws an 11 px team square (lineHeight - 4) whose top is 10 px above the
				// baseline; for the first row, posY 10 puts it at y 0.
				g2d.fillRect(posX, posY - lineHeight + 5, lineHeight - 4, lineHeight - 4);
				g2d.setColor(Color.BLACK);
				g2d.drawRect(posX, posY - lineHeight + 5, lineHeight - 4, lineHeight - 4);
				posX += lineHeight;
			}

			g2d.setColor(new Color(color[0], color[1], color[2]));
			g2d.drawString(player.toString(), posX, posY);
			
			// Scores go in a fixed column at x 180; x goes back to 15 after each row.
			posX = 180;
			g2d.drawString(""+score, posX, posY);
			
			posY += lineHeight;
			posX = 15;
		}
		
		if (teamsEnabled) {
			// Leaves one blank row between the player list and the team totals.
			posY += lineHeight;
			for (int team_no = 0; team_no < teamColors.length; team_no++) {
				g2d.setColor(teamColors[team_no]);
				// Fills a 200 px band in the team colour behind the white label and total.
				g2d.fillRect(0, posY - lineHeight + 3, 200, lineHeight);
				g2d.setColor(Color.WHITE);
				g2d.drawString("Team #"+team_no, posX, posY);
				
				posX = 180;
				g2d.drawString(""+teamScore[team_no], posX, posY);
				
				posY += lineHeight;
				posX = 15;
			}
		}
	}

	// ======================================
	// =          Private methods           =
	// ======================================
	
	/**
	 * Initializes this JPanel with a button.
	 */
	private void initialize() {
		setPreferredSize(new Dimension(200, 200));
		
		TestModule.TestType testtype = this.session.getTestType();
		
		if (testtype != null)
		{
			// Capitalises only the first letter of the test type name; for example, a type named
			// "ABC" gives "Start AbcTest" and the action command "abcstart".
			button = new JButton("Start " + testtype.name().substring(0,1).toUpperCase() 
					+ testtype.name().substring(1).toLowerCase() + "Test");
			button.setActionCommand(testtype.name().toLowerCase() + "start");
			button.addActionListener(this);
			add(button);
		}
	}
	
}
