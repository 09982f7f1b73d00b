/*
 * The main server window: each session's panel goes into vertical columns of at most four, and the
 * columns sit side by side. The placements map records which column holds each panel, so
 * removeSession can take the panel out of the right column. Columns stay in place when they become
 * empty, and addSession fills them again.
 */
package server.framework.gui;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JFrame;

import server.framework.models.AbstractPlayer;
import server.framework.models.AbstractSession;

public class ServerGUI<S extends AbstractSession<P, ?>, P extends AbstractPlayer> extends JFrame {
	
	public static final int NOF_PANELS_VERTICAL = 4;
	
	private HashMap<Integer, S> sessions = new HashMap<Integer, S>();
	private HashMap<SessionPanel<P>, Box> placements = new HashMap<SessionPanel<P>, Box>();
	private ArrayList<Box> boxes = new ArrayList<Box>();
	private Box bgBox = Box.createHorizontalBox();
	
	public ServerGUI() {
		super("Server GUI");
		
		add(bgBox);
		
		setResizable(false);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}
	
	public void addSession(S session) {
		Box box = null;
		for (Box column : boxes)		// The first column with room, as sessions may have left
			if (box == null && column.getComponentCount() < NOF_PANELS_VERTICAL)
				box = column;
		if (box == null) {
			box = Box.createVerticalBox();
			boxes.add(box);
			bgBox.add(box);
		}
		
		SessionPanel<P> panel = new SessionPanel<P>(session);
		session.setSessionPanel(panel);
		sessions.put(session.getId(), session);
		
		box.add(panel);
		
		placements.put(panel, box);
		
		// pack resizes the window, which is not resizable by the user, to fit the changed layout.
		pack();
		repaint();
	}
	
	public void removeSession(int sessionId) {
		
		S session = sessions.remove(sessionId);
		// The panel is found through the session removed from the map just before.
		placements.get(session.getSessionPanel()).remove(session.getSessionPanel());
		placements.remove(session.getSessionPanel());
		
		pack();
		repaint();
	}
}
