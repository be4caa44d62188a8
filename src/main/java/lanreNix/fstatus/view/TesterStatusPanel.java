package lanreNix.fstatus.view;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;

import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmArray;
import rtalk.sm.SystemMessage;

/**
 * Panel showing a grid of tester status icons
 *
 */
public class TesterStatusPanel extends JPanel
{
	// Client interface
	private TesterStatusViewPortal _portal;

	// track panel size
	private static Dimension minSize = null;
	
	// grid size
	private int _maxRows = 5;
	private int _maxCols = 5;

	private int iconSizeX = 60;
	private int iconSizeY = 30;
	private int alertSizeY = 6;
	private int iconSpace = 5;

	/**
	 * Computed once when the field is set, so changing the icon or grid fields later does not
	 * resize: 5 * (60 + 5) = 325 wide, 5 * (30 + 6 + 5) = 205 high.
	 */
	public int widthNeeded = (_maxCols * (iconSizeX + iconSpace) );
	public int heightNeeded = _maxRows * (iconSizeY + alertSizeY + iconSpace);

	// state of testers
	private HashMap<String, Color> colorMap = new HashMap<String, Color>();
	private HashMap<String, Color> colorMapAlerts = new HashMap<String, Color>();

	public int cellIndex;
	
	// data for cell 
	protected class Tester {
		String _name = "";
		String state;
		String event;
		Integer alert;
		int lastMsgId = -1;
		
		public Tester(String name) {
			_name = name;
			state = "background";
			alert = 0;
			event = "";
		}
	}
	
	// The test cells, in name sorted order
	public ArrayList<Tester> testers = new ArrayList<Tester>();
	private HashMap <String, Tester> testerMap = new HashMap<String, TesterStatusPanel.Tester>();
	
	// Frame that shows document
	// it traps signals.
	class JFrameLocal extends JFrame {
		public JFrameLocal() {
			// Needed so processWindowEvent receives window events without a registered listener.
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		}
	
		// called when window close icon clicked
		protected void processWindowEvent(WindowEvent e) {
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				doExit(e);
			} else {
				super.processWindowEvent(e);
			}
		}

		// do terminate.
		// called from component only
		public void doExit(WindowEvent e) {
			// Closes the portal before the frame goes away; with a null event the default close
			// handling is skipped.
			_portal.close();
			this.setVisible(false);
			this.dispose();
			if (e != null)
				super.processWindowEvent(e);
		}
	};

	final JFrameLocal _frame = new JFrameLocal();
	
	protected class ChartType {
		JMenuItem menuItem;
		String name;
		int offset;
		double minY;
		double maxY;
		
		ChartType (int offset, String name, double minY, double maxY){
			this.offset = offset;
			this.name = name;
			this.minY = minY;
			this.maxY = maxY;
		}
	}
	
	// list of charts to show
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<ChartType> chartTypes = new ArrayList<ChartType>();
	
	private void initChartTypes() {
		int i = 0;
		chartTypes.add(new ChartType(i++, "Parts Per Hour for Current Lot", 0, 5000));
		chartTypes.add(new ChartType(i++, "Average Test Time for Current Lot (seconds)", 0, 10));
		chartTypes.add(new ChartType(i++, "Yield for Current Lot", 0, 1));
		chartTypes.add(new ChartType(i++, "Test Time per Unit for Current Lot (seconds)", 0, 10));
		chartTypes.add(new ChartType(i++, "OEE since 12:00 AM", 0, 1));
		chartTypes.add(new ChartType(i++, "Handler Jam Count since 12:00 AM", 0, 500));
		chartTypes.add(new ChartType(i++, "Yield since 12:00 AM", 0, 1));
		chartTypes.add(new ChartType(i++, "Interval Since Last Test in minutes", 0, 100));
		chartTypes.add(new ChartType(i++, "Time since Last Good Test (mnutes)", 0, 100));

		colorMap.put("unDefined", new Color(200, 200, 200));
		colorMap.put("background", new Color(200, 200, 200));
		colorMap.put("productive", Color.green);
		colorMap.put("down", Color.red);
		colorMap.put("setup", Color.blue);
		colorMap.put("diagCals", Color.orange);
		colorMap.put("engineering",  Color.yellow);
		colorMap.put("handler",  Color.lightGray);
		
		colorMapAlerts.put("none", new Color(200, 200, 200));
		colorMapAlerts.put("warning", Color.yellow);
		colorMapAlerts.put("alarm", Color.magenta);
		colorMapAlerts.put("crash", Color.red);
		
	}

	// true means that when user does point and click, show detailed status of cell
	boolean monitorCell = false;

	// pop up menu when user does right mouse button on grid
	private class CellPopup extends JPopupMenu {
		JMenuItem showStatusDetails = new JMenuItem("Show Cell Status Details");
		JCheckBoxMenuItem ckbxMonitorCell;

		public CellPopup(int cellIndex) {

			super();

			// show status data
			showStatusDetails.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				}
			});
			add (showStatusDetails);

			// show trend chart data
			for (int i=0; i< chartTypes.size(); i++) {
				ChartType ci = chartTypes.get(i);
				// Each popup replaces menuItem, so it refers to the item in the latest popup.
				ci.menuItem = new JMenuItem(ci.name);
				ci.menuItem.addActionListener(
						new ActionListener() {
							public void actionPerformed(ActionEvent e) {
							}
						});
				add(ci.menuItem);
			}

			// monitor
			this.ckbxMonitorCell = new JCheckBoxMenuItem("Monitor current cell");
			// A new popup is built for every trigger, so the checkbox is seeded from the shared
			// flag.
			ckbxMonitorCell.setSelected(monitorCell);
			ckbxMonitorCell.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					monitorCell = ckbxMonitorCell.isSelected();
				}
			});
			add(ckbxMonitorCell);
			
		}
	}


	// floating message showing cell index
	private JWindow _floatingLocDisplay = null;

	// floating cell location
	private JLabel _floatingLabel = new JLabel("0000, 0000");

	// fixed cell location
	private JLabel _fixedLabel = new JLabel("testLabel");


	/**
	 * Create panel
	 */
	public TesterStatusPanel(TesterStatusViewPortal portal) {
		_portal = portal;
		initChartTypes();
	}

	public void init() {
		this.setLayout(new BorderLayout()) ;

		this.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e){
				// The popup trigger is checked on press, release and click because platforms raise
				// it on different mouse events.
				if (e.isPopupTrigger())
					doCellPopup(e, "clicked");
			}

			public void mouseEntered(MouseEvent e){
			}

			public void mouseExited(MouseEvent e){
				if (_floatingLocDisplay != null)
					_floatingLocDisplay.setVisible(false);
			}

			public void mousePressed(MouseEvent e){
				doShowCellLocation_floating(e);
				if (e.isPopupTrigger())
					doCellPopup(e, "pressed");
			}

			public void mouseReleased(MouseEvent e){
				if (e.isPopupTrigger())
					doCellPopup(e, "released");
			}

		});

		this.addMouseMotionListener(new MouseMotionListener(){
			public void mouseDragged(MouseEvent e) {
			}

			public void mouseMoved(MouseEvent e) {
				doShowCellLocation_fixed(e);
			}
		});

		//
		// add panel to frame
		_frame.getContentPane().setLayout(new BorderLayout());
		_frame.getContentPane().add(this, BorderLayout.CENTER);
		_frame.pack();
		Dimension scrnSz = Toolkit.getDefaultToolkit().getScreenSize();
		// Left edge at the horizontal screen centre, 50 px from the top.
		_frame.setLocation(scrnSz.width / 2, 50);
		_frame.setVisible(true);

	}

	private void doCellPopup(MouseEvent e, String action) {
		// get cell location
		Point cellLoc = getCellLocFrom(e.getPoint());
		// Row-major index matching paint's fill order, e.g. column 2 of row 1 is 1 * 5 + 2 = 7.
		int cellIndx = (cellLoc.y * _maxCols) + cellLoc.x;
		// show popup menu
		CellPopup menu = new CellPopup(cellIndx);
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	private void doShowCellLocation_floating(MouseEvent e) {

		// create floating window when first needed
		if (_floatingLocDisplay == null) {
			_floatingLocDisplay = new JWindow();
			_floatingLocDisplay.getContentPane().add(_floatingLabel);
			_floatingLocDisplay.pack();
		}

		// position box to show info
		Point px = e.getLocationOnScreen();
		// Placed 30 px up and left of the pointer; hidden again when the mouse leaves the panel.
		_floatingLocDisplay.setLocation(px.x - 30, px.y - 30);

		// write cell location into display
		Point cellLoc = getCellLocFrom(e.getPoint());
		_floatingLabel.setText(cellLoc.x + "," + cellLoc.y);

		// turn it on
		_floatingLocDisplay.setVisible(true);
	}

	private void doShowCellLocation_fixed(MouseEvent e) {
		// get cell location
		Point cellLoc = getCellLocFrom(e.getPoint());
		// show location
		_fixedLabel.setText(cellLoc.x + "," + cellLoc.y);
	}
	
	// the grid aligned dimensions
	Point getCellLocFrom(Point p) {
		// Overwrites and returns the point passed in; the 5 px margin matches paint. Example: x
		// 135 gives (135 - 5) / 65 = column 2, y 87 gives 82 / 41 = row 2.
		p.x = (p.x-5) / (iconSizeX + iconSpace);
		p.y = (p.y-5) / (iconSizeY + alertSizeY + iconSpace);
		return p;
	}

	public Dimension getMinimumSize() {
		// minSize is static, so the size of the first panel asked is reused by every panel.
		if (minSize == null) {
			minSize = new Dimension(widthNeeded, heightNeeded);
		}
		return minSize;
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	/**
	 * Paint components
	 */
	public void paint(Graphics g){

		super.paint(g);

		int stepWd = iconSizeX;
		int stepHt = iconSizeY;
		int stepSp = iconSpace;
		int alertHt = alertSizeY;
		
		// calc grid frame
		int column = 0;
		int y = 5;
		int row = 0;
		int x;
		
		// text location
		int y2;
		
		// Testers are drawn in list order, wrapping after _maxCols columns, so the grid position
		// follows the sorted name order.
		for (int i = 0; i < testers.size(); i++) {
			
			// increment row
            if (column > (_maxCols - 1)) {
            	column = 0;
            	row++;
            	// Each row is alert strip plus state block plus gap, 6 + 30 + 5 = 41 px, so row 2
            	// starts at y 87. Rows are not limited to _maxRows.
            	y = 5 + (row * (stepHt + stepSp + alertHt));
            }
			// set column
			x = 5 + (column++ * (stepWd + stepSp));
			// alarm lable
			String label = testers.get(i)._name;
			
			// fill color for alerts
			Color alertColor = new Color(200, 200, 200);
			
			// fill color for stata
			Color stateColor = colorMap.get(testers.get(i).state);
			
			// fill the icon colored on alerts
			g.setColor(alertColor);
			g.fillRect(x, y, stepWd, alertHt);
			
			
			// fill color for state
			g.setColor(stateColor);
			// The state block sits directly below the alert strip; text baselines 12 and 23 px
			// into the 30 px block fit two lines.
			y2 = y + alertHt;
			g.fillRect(x, y2, stepWd, stepHt);
			
			// text
			g.setColor(Color.black);
			g.drawString(label, x + 1, y2 + 12);
			g.drawString(testers.get(i).event, x + 1, y2 + 23);

		}

	}
	
	public void processMsg(SystemMessage sysMsg) {
		String api = sysMsg.getApi();

		Tester curCell = null;
		
		// trap query from database
		if (api.equalsIgnoreCase("updateHistory")) {
			updateHistory(sysMsg);
			return;
		}

		// trap real time events
		if (sysMsg.getApi().equals("events")) {
			// A new RitdbEvent is built from the same payload on every pass, and the loop ends
			// only when one is not valid; the continue below also leads to a fresh build.
			while (true) {
				RitdbEvent ev = new RitdbEvent(sysMsg._payload);

				// stop if done
				if (!ev.isValid()) {
					break;
				}
				
				// Throws NumberFormatException if the message id is not numeric.
				int msgId = Integer.parseInt(sysMsg.getMessageId());

				// get cell name
				String testCellId = (String) ev.getMetadataValue("cellID");
				if (testCellId == null)
					testCellId = ev.getString("CELLID");
				if (testCellId == null) {
					continue;
				}
				// Live names are upper-cased before lookup, so the map key and sort position do
				// not depend on the case sent.
				testCellId = testCellId.toUpperCase();

				// insert new cell icon at sorted location
				// (assumes cell data not loaded all at once)

				// if cell is new,
				if (!testerMap.containsKey(testCellId)) {

					// if first in list
					if (testers.size() == 0) {
						curCell = new Tester(testCellId);
						// Seeding with msgId - 1 makes the sequence check below see this id as the
						// expected next one.
						curCell.lastMsgId = msgId - 1;
						testers.add(curCell);
						testerMap.put(testCellId, curCell);

						// insert cell in sorted location
					} else {
						boolean added = false;
						for (int i = 0; i < testers.size(); i++) {
							// if name less than next, insert
							if (testCellId.compareToIgnoreCase(testers.get(i)._name) < 0) {
								curCell = new Tester(testCellId);
								curCell.lastMsgId = msgId - 1;
								testers.add(i, curCell);
								added = true;
								testerMap.put(testCellId, curCell);
								break;
							}
						}
						if (!added) {
							// Appended cells keep lastMsgId -1, so the startup branch below
							// accepts their first id.
							curCell = new Tester(testCellId);
							testerMap.put(testCellId, curCell);
							testers.add(curCell);
						}
					}

					// if cell found
				} else {
					curCell = testerMap.get(testCellId);
				}
				
				// if starting up
				if (curCell.lastMsgId == -1) {
					curCell.lastMsgId = msgId;
				} else if ((curCell.lastMsgId+1) != msgId) {
					System.out.println("out of order message expected " + (curCell.lastMsgId+1) + " got "+ msgId + " cell " + testCellId + " eid " + ev.getEventEid());
					curCell.lastMsgId = msgId;
				} else {
					curCell.lastMsgId = msgId;
				}

				// get oee state
				String nextState = "idle";
				String stateValue = ev.getString("OEE_STATE");
				if (stateValue != null) {
					nextState = stateValue;
				} else {
					_portal.logError("missing OEE state " + sysMsg.getTopic() + " eid " + ev.getEventEid());
				}
				curCell.state = nextState;
				// A missing EVENT_NUMBER shows as "evnull". No repaint here; the portal's timer
				// repaints.
				curCell.event = "ev" + ev.getString("EVENT_NUMBER");
			}
		}
	}
	
	public void queryHistory() {
        SystemMessage sm = new SystemMessage("eventArchive", "queryHistory", null, null);
         // latest source, OEE state and event number per cell
         String selectList = "^query+replyApi=updateHistory+rLinda=^+find=~set1~eid~value~state~num+"
        		 +"tuple=~ritdb1~ritdb1.sequence~ritdb1.entityID~ritdb1.name~ritdb1.value+"
        		 +"rule=~set1~ritdb1~_~?eid~EVENT_SOURCE~?value+"
        		 +"rule=~set1~ritdb1~_~?eid~OEE_STATE~?state+"
        		 +"rule=~set1~ritdb1~_~?eid~EVENT_NUMBER~?num+"
        		 +"function=~f1~sort~DESC~eid+function=~~max~eid+"
        		 +"function=~f2~groupby~value";
         sm.addRiriString(selectList);
         _portal.sendSmToCell(sm);
	}

	private  void updateHistory(SystemMessage sm) {
		sm.nextOmap();
	    SmArray data = sm.getPayload().getArray();
	    String testCellId = "";
	    long evtNum = 0;
	    int colIndex = 0;
		

	    String oeeState = "idle";
		Tester curCell = null;

	    data.positionAtStart();
	    // The reply is a flat array read four values per row, in the order of the query's find
	    // list: sequence, cell id, OEE state, event number. A trailing partial row is read but
	    // never applied.
	    while(! data.atEnd())
	    {
	    	colIndex++;
	    	// don't need sequence id
	    	if (colIndex == 1) {
	    		data.getNext();
	    	}
	    	// get cell id
	    	if (colIndex == 2) {
	    		testCellId = (String) data.getNext();
	    	}
	    	// get oee state
	    	if (colIndex == 3) {
				oeeState = (String) data.getNext();
	    	}
	    	// get evt number
	    	if (colIndex == 4) {
	    		// Cast fails with ClassCastException unless the event number arrives as a Long.
	    		evtNum = (Long) data.getNext();

	    		colIndex = 0;
	    		
	    		// if cell is new,
				if (!testerMap.containsKey(testCellId)) {

					// if first in list
					if (testers.size() == 0) {
						// History rows leave lastMsgId at -1, so the first live event for the cell
						// is taken without a sequence warning.
						curCell = new Tester(testCellId);
						testers.add(curCell);
						testerMap.put(testCellId, curCell);
						
						// insert cell in sorted location
					} else {
						boolean added = false;
						for (int i = 0; i < testers.size(); i++) {
							// if name less than next, insert
							if (testCellId.compareToIgnoreCase(testers.get(i)._name) < 0) {
								curCell = new Tester(testCellId);
								testers.add(i, curCell);
								added = true;
								testerMap.put(testCellId, curCell);
								break;
							}
						}
						if (!added) {
							curCell = new Tester(testCellId);
							testerMap.put(testCellId, curCell);
							testers.add(curCell);
						}
					}

					// if cell found
				} else {
					curCell = testerMap.get(testCellId);
				}

				curCell.state = oeeState;
				curCell.event = "ev" + evtNum;
			}
		}
	    this.repaint();
	}


}
