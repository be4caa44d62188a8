/*
 * Draws a scrolling strip chart of tester states. Each tester row holds two circular arrays of
 * time slots, one for a state and one for an alert level, and paint() maps those numbers to
 * colours with the newest slot at the right edge. The portal feeds messages into processMsg, which
 * puts each live OEE_STATE event into the slot for its time. The first such event fixes the
 * virtual clock and sends a two-hour history query, whose reply comes back through processMsg and
 * is unpacked by updateHistory. A timer calls repaintDisplay, which moves the current slot forward
 * as virtual time passes and sets the half-hour time labels; init() must run before any message,
 * since it allocates the tester and time-mark arrays.
 */
package lanreNix.fstatus.view;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;

import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmArray;
import rtalk.sm.SystemMessage;

public class TesterProgressPanel  extends JPanel {
	TesterProgressViewPortal _portal;
	/**
	 * One display row: state and alert hold one number per time slot, used as indexes into
	 * stateColors and alertColors, and start at 0, which paints as unDefined with no alert.
	 */
	protected class Tester {
		  String _name = "";
		  Integer[] state;
		  Integer[] alert;
		  /**
		   * Set to each event's message id; it is -1 only until the first message, and a new
		   * tester starts at id-1 so its first message counts as next in sequence.
		   */
		  int lastMsgId = -1;  // last message sequence 0....
		  int lastIndex = 0;  // last value assigned here.
		  public Tester(String name,int numSlots) {
			  _name = name;
			  state = new Integer[numSlots];
			  alert = new Integer[numSlots];
			  for (int i = 0; i < numSlots; i++) {
				  state[i] = 0;
				  alert[i] = 0;
			  }
		  }
	  }
		

	  /**
	   * Rows by index, sized to _numTesters by init(); only indices 0.._assignedTesters are
	   * filled, and both event paths stop adding rows once _assignedTesters exceeds 40, so at most
	   * 42 rows are used.
	   */
	  public Tester[] testers = null;
	  private HashMap<String,Integer>testerMap = new HashMap();  // Map testername to Tester  Index.
	  private int _numTesters = 100;
	  /**
	   * Highest row index assigned so far, with -1 meaning none; updateTimeSlot walks rows 0 up to
	   * this value.
	   */
	  private int _assignedTesters = -1; // wait for each testername to be assigned.
	  public int testerIndex;
	  /**
	   * Together with _systemTimeRef this defines virtual time: the first event's time plus the
	   * wall-clock time elapsed since then, multiplied by _timeScale.
	   */
	  private long _virtualTimeOffset;  // used for simulation as play back may take 6 minutes say a couple years.
	  private long _systemTimeRef;
	JFrameLocal _frame = new JFrameLocal();
	  class JFrameLocal extends JFrame {
		  public JFrameLocal() {
		    // enable window closing events for this window.
		    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		  }
		  /**
		   * Closing the window runs doExit, which closes the portal (stopping its repaint timer)
		   * before hiding and disposing the frame; other window events pass through unchanged.
		   */
		  protected void processWindowEvent(WindowEvent e) {
		    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
		      doExit(e);
		    } else {
		      super.processWindowEvent(e);
		    }
		  }
		  public void doExit(WindowEvent e) {
			  _portal.close();
		      setVisible(false);	              
		      dispose();          
		    if (e != null) {
		      super.processWindowEvent(e);
		    }
		  }
		}
	  
	  private Color background = new Color(238, 238, 238);
	  private Color unDefined = new Color(200, 200, 200);
	  private Color idle      = Color.gray;
	  private Color productive = Color.green;
	  private Color down      = Color.red;
	  private Color setup     = Color.blue;
	  private Color diagCals  = Color.orange;
	  private Color engineering = Color.yellow;
	  private Color handler   = Color.magenta;


	  /**
	   * A state's number is its position here, and live events only replace a slot's state with a
	   * higher number, so within one slot down (4) overrides productive (3), but idle (1) does not
	   * override handler (2).
	   */
	  private String[] dfltStates = {"unDefined","idle","handler","productive","down","setup","diagCals","engineering"};
	  private Color[]  dfltStateColors = {unDefined,idle,handler,productive,down,setup,diagCals,engineering};
	  private String[] dfltAlerts = {"none","warning","alarm","crash"};
	  private Color[]  dfltAlertColors = {background, Color.yellow, Color.orange, Color.red};

	  public HashMap<String,Integer> stateNumMap;
	  public Color[] stateColors;
	  public HashMap<String,Integer> alertNumMap;
	  public Color[] alertColors;
	  DateTimeFormatter _dateFormat = DateTimeFormatter.ofPattern("HH:mm");
	  public String _timeZone = "UTC";  // TODO calculate
	  private ZonedDateTime _timemark; // of the timemark[0]
	  public String[] timeMarks;
	  long lastMarkMsec = 0;
	  long thirtyMin = 1800000;
	  public int _timeScale = 1;
	  public int _numTimeIncrements = 480;
	  public int _timeRange = 8; 
	  /**
	   * Milliseconds per slot: the 8-hour default over 480 slots gives 28,800,000/480 = 60,000 ms,
	   * one minute per column.
	   */
	  private long _timeIncMs = ((_timeRange*60) * 60 * 1000)/_numTimeIncrements;
	  /**
	   * Virtual time at which the next slot starts; because it begins at 0, the first
	   * updateTimeSlot after an event always advances one slot.
	   */
	  private long _timeLocationMs = 0;  // as soon as current time exceeds this we scroll an increment.
	  /**
	   * Index of the newest slot, drawn at the right edge; it wraps from 479 back to 0, so the
	   * slot arrays are circular.
	   */
	  public int curTimePosition = 0; // rightmost internal time slot
	  public long currentTimeMs = 0; //in ms.
	  /**
	   * Static, so the size computed on the first call is shared by every panel and never
	   * recomputed.
	   */
	  private static Dimension minSize = null;
	  
	  private int iconSizeX = 1;
	  private int iconSizeY = 12;
	  private int alertSizeY = 5;  // at top of icon
	  private int iconSpaceY = 5;
	  public int widthNeeded = 0;
	  public int heightNeeded = 0;
	  private int textWidth = 50;
	  private int spaceBeforeText = 4;


	  public TesterProgressPanel(TesterProgressViewPortal portal) {
			_portal = portal;

		    defineStates(dfltStates,dfltStateColors);
		    defineAlerts(dfltAlerts,dfltAlertColors);

	  }
	  /**
	   * Only the slot length changes, not the slot count: 24 hours gives 86,400,000/480 = 180,000
	   * ms per slot.
	   */
	  public void setTimeRange(int hours) {
		  _timeRange = hours;
		  _timeIncMs = ((_timeRange*60) * 60 * 1000)/_numTimeIncrements;
	  }
	  /**
	   * Only scale is kept and timePerUpdate is not used; a scale of 60 makes one wall-clock
	   * second advance virtual time by one minute.
	   */
	  public void setTimeScale(int timePerUpdate,int scale) {
		  _timeScale = scale;
	  }
	  /**
	   * Sizes the panel, allocates the tester rows and time-mark slots, and shows the frame.
	   */
	  public void init() {
		  // By default 50 for text + 480 one-pixel slots + 4 gap + 1 = 535 pixels wide; each of
		  // the 100 possible rows takes 12 pixels plus 5 of spacing.
		  widthNeeded = textWidth + _numTimeIncrements*iconSizeX + spaceBeforeText + 1; 
		  heightNeeded = _numTesters*(iconSizeY+iconSpaceY);
		  // need 1 testerCell for each 
		  testers = new Tester[_numTesters];
		  for(int j = 0; j < _numTesters; j++) {
			  testers[j] = null;
		  }
		  timeMarks  = new String[_numTimeIncrements];
		  for (int i = 0; i < _numTimeIncrements; i++) {
			  timeMarks[i] = null;
		  }

			_frame.getContentPane().setLayout(new BorderLayout());
			_frame.getContentPane().add(this,BorderLayout.CENTER);
			_frame.pack();

			Dimension scrnSz =  Toolkit.getDefaultToolkit().getScreenSize();
		  
			_frame.setLocation(scrnSz.width/2,50);
			
			_frame.setVisible(true);
	  }
	  
	  	public void repaintDisplay(int periodMs) {
		  // timeMarks stays null until init() runs, so timer ticks before then do nothing.
		  if (timeMarks == null)  return;
			  updateTimeSlot(periodMs);
			  repaint();
	  }
		
	  /**
	   * Advance curTimePosition by one slot when the current time passes the next slot boundary, and update the time marks.
	   * @param period
	   */
	  public void updateTimeSlot(long period) {
		  // currentTimeMs stays 0 until the first event sets the clock, so the strip does not
		  // scroll before data arrives.
		  if (currentTimeMs == 0)  return;

		  currentTimeMs = _virtualTimeOffset + (System.currentTimeMillis() - _systemTimeRef)*_timeScale;
		  
		  // Each call advances at most one slot, and the next boundary is set one increment after
		  // the current time, not after the previous boundary.
		  if (currentTimeMs >=  _timeLocationMs) {  // advance 1 time slot.
			  _timeLocationMs = currentTimeMs + _timeIncMs;
			  int lastPos = curTimePosition;
			  int priorPos = curTimePosition - 1;
			  if (priorPos < 0) priorPos = _numTimeIncrements - 1;
			  curTimePosition += 1;
			  if (curTimePosition  >= _numTimeIncrements)  curTimePosition = 0;
			  // With 480 slots this is (curTimePosition + 10) mod 480, so position 475 gives 5;
			  // that slot sits near the left edge, and clearing its state blanks old data before
			  // the newest position wraps round to it.
			  int erasePos = curTimePosition - _numTimeIncrements + 10;
			  if (erasePos < 0) erasePos = _numTimeIncrements + erasePos;
			  for (int j = 0; j <= _assignedTesters;j++)  {
				  testers[j].state[erasePos] = 0;  // this keeps the old values from displaying while the time is scrolling
				  // If no event landed in the slot just left, that slot inherits the one before
				  // it, so a tester's last state carries on through quiet periods.
				  if (testers[j].state[lastPos] == 0)  {
					  testers[j].state[lastPos] = testers[j].state[priorPos];
				  }
			  }
			  
			  // State for current time. See if a time-mark should be dispayed at right.
			  if (lastMarkMsec == 0) {
				  // The first label shows the first event's time, converted to _timeZone and
				  // formatted HH:mm.
				  timeMarks[curTimePosition] = _timemark.format(_dateFormat);			
				  lastMarkMsec = currentTimeMs;
			  } else 
			  if (currentTimeMs - lastMarkMsec >= thirtyMin) {
				  // The label moves exactly 30 minutes past the previous label once 30 virtual
				  // minutes have passed since the last labelled slot.
				  _timemark = _timemark.plusMinutes(30);
				  timeMarks[curTimePosition] = _timemark.format(_dateFormat);			
				  lastMarkMsec = currentTimeMs;
			  } else {
				  // Clearing the label here removes one left from the previous pass around the
				  // circular array.
				  timeMarks[curTimePosition] = null;		  
			  }
			  
		  }
	  }
	  
	  public Dimension getMinimumSize() {
	    if (minSize == null) {
	      minSize = new Dimension(widthNeeded,heightNeeded);
	    }
	    return minSize;
	  }

	  public Dimension getPreferredSize() {
	    return getMinimumSize();
	  }
	  
	  boolean painting = false;
	  /**
	   * Slot curTimePosition is drawn at xStart and each older slot one pixel further left, with
	   * the index wrapping from 0 to 479, so the 480 columns show the whole buffer with the newest
	   * on the right.
	   */
	  public void paint(Graphics g) {

	    super.paint(g);
	    
	    painting = true;
	    
	    int timeHt = 15;
	  int stepWd = iconSizeX;
	  int stepHt = iconSizeY;
	  int alertHt = alertSizeY;
	  int stepSp = iconSpaceY;
	 
	  // By default 535 - 50 - 4 - 1 = 480, the x of the rightmost slot column.
	  int xStart = widthNeeded - textWidth - spaceBeforeText - iconSizeX;
	  int textStart = widthNeeded - textWidth;
	  int state = 0;
	  int alert = 0;
	  int y = 0;
	  int x = 0;  // save header label for after color rect drawn for each row.
	  int edgeWidth = 5;
	  int timeSpacer = 8;
	  // Time-mark lines run down past all 100 possible rows, whether or not those rows are
	  // assigned.
	  int timeBarLen = timeSpacer + _numTesters*(iconSizeY+iconSpaceY);
	  int i,j,arrayIndex;
	  arrayIndex = curTimePosition;
		  y = edgeWidth;
		  String time = null;
		g.setFont(g.getFont().deriveFont(8.0f));
		x = xStart;
		for (i = 0; i < _numTimeIncrements; i++) {
			if ( (time = timeMarks[arrayIndex]) !=  null) {
				  g.setColor(Color.black);
				  g.drawString(time,x, y+12);	
				  g.setColor(Color.lightGray);
				  g.drawLine(x, y+12, x, timeBarLen);
			}
			arrayIndex--;  // scroll right.
			if (arrayIndex < 0)  arrayIndex = _numTimeIncrements-1;
			 x -= stepWd;
		  }	  
		for (j = 0; j < _numTesters; j++) {
			// Rows sit below a 15-pixel label band and an 8-pixel spacer, 17 pixels apart; for
			// example, row 2 starts at 5+15+8+34 = 62.
			y = edgeWidth+timeHt+timeSpacer+j*(stepHt + stepSp);
			if (testers[j] != null){
				Tester t = testers[j];
				if (t != null) {  // skip undefined.
				  g.setColor(Color.black);
				  g.drawString(t._name,textStart, y+12);
				  arrayIndex = curTimePosition;
				  x = xStart;
				  for (i = 0; i < _numTimeIncrements;i++) {
					  // Each column paints the alert colour in the top 5 pixels and the state
					  // colour in the 7 pixels below.
					  alert = t.alert[arrayIndex];
					  Color alertColor = alertColors[alert];
					  g.setColor(alertColor);  
					  g.fillRect(x,y,stepWd,alertHt);

					  state = t.state[arrayIndex];
					  Color color = stateColors[state];
					  g.setColor(color);  
					  g.fillRect(x,y+alertHt,stepWd,stepHt-alertHt);
					  arrayIndex--;  // scroll right.
					  if (arrayIndex < 0)  arrayIndex = _numTimeIncrements-1;
					  x -= stepWd;
				  }
				  
				}
			}
		}

	    painting = false;
	  }

	  /**
	   * Gives each state name its array position as its number; if the lengths differ, it prints
	   * an error and leaves stateNumMap and stateColors as they were, which is null when called
	   * from the constructor.
	   */
	  private void defineStates(String[] states,Color[] colors) {
		  int numStates = states.length;
		  int numColors = colors.length;
		  if (numStates != numColors) {
			  System.err.println("OptionsManager:defineStates: must have same number of states as colors");
			  return;
		  }
		  stateNumMap = new HashMap<String,Integer>();
		  stateColors = new Color[numStates];
		  for (int i = 0; i < numStates; i++) {
			  stateNumMap.put(states[i],i);  // first one is defined
			  stateColors[i] = colors[i];
	      }		  
	  } 
	  /**
	   * Slot 0 is always named "none" and drawn in the background colour whatever the arrays hold
	   * there, so the first entries of alerts and colors are ignored.
	   */
	  private void  defineAlerts(String[] alerts,Color[] colors) {
		  int numAlerts = alerts.length;
		  int numColors = colors.length;
		  if (numAlerts != numColors) {
			  System.err.println("OptionsManager:defineAlerts: must have same number of alerts as colors");
			  return;
		  }
		  alertNumMap = new HashMap<String,Integer>();
		  alertColors = new Color[numAlerts];
		  alertColors[0] = background;
		  alertNumMap.put("none",0);
		  for (int i = 1; i < numAlerts; i++) {
			  alertNumMap.put(alerts[i],i);
			  alertColors[i] = colors[i];
	      }
		
	  } 

	  
	  /**
	   * Reads RitdbEvents from the payload one after another until one is invalid; the first event
	   * without OEE_STATE ends the whole message, including any events after it.
	   */
	  public void processMsg(SystemMessage sysMsg) {
		  
		  String api = sysMsg.getApi();

		  if (api.equalsIgnoreCase("updateHistory")) {
			  updateHistory(sysMsg);
			  return;
		  }
		  
		  RitdbEvent ev;  // the payload may contain several events
		  Tester curCell = null;
		  while (true) {
			  ev = new RitdbEvent(sysMsg._payload);
			  if (ev.isValid() == false) return;
			  if (sysMsg.getApi().equals("events")) {
				  if (ev.getString("OEE_STATE") == null) {
					  // throw the event away. only proces OEE_STATE
					  return;
				  }
				  String testCellId = ev.getString("EVENT_CELL_ID");
				  
				  // The first accepted event fixes the clock: its time becomes both the current
				  // time and the offset, wall-clock time is recorded as the reference, the first
				  // time label is made and the history query is sent.
				  if (currentTimeMs == 0) {
					  currentTimeMs = ev.getEventTimeMs();
					  _virtualTimeOffset = currentTimeMs;
					  _systemTimeRef = System.currentTimeMillis();
					  // The event time reference is added before building the Instant, so event
					  // times are offsets from it.
					  ZonedDateTime tdate = ZonedDateTime.ofInstant( Instant.ofEpochMilli(currentTimeMs+RitdbEvent.getEventTimeReferenceMs()), ZoneId.of("UTC") );
					  _timemark = tdate.withZoneSameInstant(ZoneId.of(_timeZone));  // will be in this timeZone
					  queryHistory();
				  }
				  // Cell ids are upper-cased, so ids that differ only in case share one row.
				  testCellId = testCellId.toUpperCase();
				  int msgId = Integer.parseInt(sysMsg.getMessageId());
				  int testerIndex;
				  if (testerMap.containsKey(testCellId)) {
					  testerIndex = testerMap.get(testCellId);
				  } else {
					  // Once index 41 is assigned, events for further cells are dropped along with
					  // the rest of this message.
					  if (_assignedTesters > 40) return;
					  testerIndex = _assignedTesters+1;
					  testerMap.put(testCellId,testerIndex);
					  testers[testerIndex] = new Tester(testCellId,_numTimeIncrements);
					  testers[testerIndex].lastMsgId = msgId - 1;
					  _assignedTesters++;
				  }
				  curCell = testers[testerIndex];
				  // insure in order to the last message based upon the message id.

				  if (curCell.lastMsgId == -1) {
					  // first message after startup.
					  curCell.lastMsgId = msgId;				  
				  } else if (curCell.lastMsgId+1 != msgId) {
					  // we are possibly missing an update to this state
					  curCell.lastMsgId = msgId;
				  } else {
					  curCell.lastMsgId = msgId;
				  }
				  
				  // extract the state for the event.
				  String nextState = "idle";
					  String tRow = ev.getString("OEE_STATE");
					  
					  if (tRow != null) {
						  nextState = tRow;
					  } else {
						  // OEE_STATE missing: keep the default state.
						  System.out.println("missing OEE state " + sysMsg.getTopic() + " eid "  + ev.getEventEid());
					  }

					  
					  
					  if (nextState != null) {
						  Long evTime = ev.getEventTimeMs();
						  // The slot counts back from the newest in whole increments of age: with
						  // 60,000 ms slots, an event 3.5 minutes old at position 2 gives 2 - 3 =
						  // -1, wrapped to 479, while a future-dated event moves right and is
						  // wrapped once from the top.
						  int tmpIndex = (int) (curTimePosition - (currentTimeMs - evTime)/_timeIncMs);
						  if (tmpIndex < 0) tmpIndex = _numTimeIncrements + tmpIndex;
						  if (tmpIndex >= _numTimeIncrements)  tmpIndex = tmpIndex-_numTimeIncrements;
						  Integer nextStateNum = stateNumMap.get(nextState);
						  // Indexes still out of range after the single wrap, and unknown state
						  // names, are skipped.
						  if (nextStateNum != null && tmpIndex >= 0 && tmpIndex < _numTimeIncrements
								  && nextStateNum > curCell.state[tmpIndex]) {  // within a slot only move to a higher-numbered state.
							  curCell.state[tmpIndex] = nextStateNum;
						  }
					  }
					  
				}
		}		  
	  }

	/**
	 * Asks for stored events from the two hours before the first event, with the range in
	 * microseconds (ms x 1000); the reply api updateHistory routes the answer back through
	 * processMsg to updateHistory.
	 */
	private void queryHistory() {
		  Long stop = currentTimeMs*1000;  // in usec.
		  Long start = stop - (2L*60*60*1000*1000);  // 2 hr earlier 
		  SystemMessage sm = new SystemMessage("eventArchive", "queryHistory", null, null);
		  // Requests sequence, entity id, name and value for the OEE_STATE, EVENT_NUMBER and
		  // EVENT_CELL_ID rows, sorted by entity id, which is the four-column layout updateHistory
		  // reads.
		  sm.addRiriString("^query+replyApi=updateHistory+replyEvent=history+rLinda="
				  +"^+find=~set1~seq~eid~name~value+tuple=~ritdb1~ritdb1.sequence~ritdb1.entityID~ritdb1.name~ritdb1.value+"
		  
		  			 +"rule=~set1~ritdb1~_~?eid~ENTITY_TYPE~EVENT+"
		  			 +"rule=~set1~ritdb1~?seq~?eid~?name~?value+"
		  			 +"function=~f1~sort~ASC~eid+"
		  			 +"function=~name~list~OEE_STATE~EVENT_NUMBER~EVENT_CELL_ID+"
		  			 +"function=~seq~between~"+start+"~"+stop
				  );

		  _portal.sendSmToCell(sm);
	}
	
	/**
	 * Reads the reply as a flat array of four values per row (seq, eid, name, value) and keeps
	 * each value by its name; three consecutive rows with the same eid form one event, whose state
	 * is then written into that tester's slot.
	 */
	private void updateHistory(SystemMessage sm) {
		  sm.nextOmap();  // skip the payload command omap
		  SmArray data = sm.getPayload().getArray();
		  String testCellId = "";
		  Long seq = 0L;
		  Long eid = 0L;
		  String name = "";
		  int colIndex = 0;
		  int rowIndex = 0;
		  Long currentEid = 0L;
		  Long eventNum = 0L;
		  String oeeState = "idle";
		  data.positionAtStart();
		  while (data.atEnd() == false) {
			  colIndex++;
			  if (colIndex == 1) {
				  seq = (Long) data.getNext();
			  } else
			  if (colIndex == 2) {
				  eid = (Long) data.getNext();
			  } else 
			  if (colIndex == 3)  {
				  name = (String) data.getNext();
			  } else
			  if (colIndex == 4)  {
				  if (name.equalsIgnoreCase("oee_state")) oeeState = (String) data.getNext();
				  if (name.equalsIgnoreCase("event_number")) eventNum = (Long) data.getNext();
				  if (name.equalsIgnoreCase("event_cell_id")) testCellId = (String) data.getNext();
				  rowIndex++;
				  colIndex = 0;
				  if (rowIndex == 1) currentEid = eid;
				  // The row that starts a new eid has already stored its value above, and it
				  // counts as row 1 of the new event.
				  if (currentEid.equals(eid) == false) {
					  // a new event started before the previous one was complete; restart the row count
					  rowIndex = 1;
					  currentEid = eid;
					  continue;
				  }
				  if (rowIndex == 3) {
					  rowIndex = 0;
					  // lookup tester and process the event.
					  Integer testerIndex;
					  if (testerMap.containsKey(testCellId)) {
						  testerIndex = testerMap.get(testCellId);
					  } else {
						  if (_assignedTesters > 40) continue;
						  testerIndex = _assignedTesters+1;
						  testerMap.put(testCellId,testerIndex);
						  testers[testerIndex] = new Tester(testCellId,_numTimeIncrements);
						  _assignedTesters++;
					  }
					  // paint the state at the indexed entry. Both position computed from the seq time
					  int tmpIndex = (int) (curTimePosition - (currentTimeMs - seq/1000)/_timeIncMs);
					  if (tmpIndex < 0) tmpIndex = _numTimeIncrements + tmpIndex;
					  if (tmpIndex >= _numTimeIncrements)  tmpIndex -= _numTimeIncrements;
					  Integer stateNum = stateNumMap.get(oeeState);
					  if (stateNum == null || tmpIndex < 0 || tmpIndex >= _numTimeIncrements) continue;
					  // Unlike live events, history overwrites the slot's state instead of keeping
					  // the higher number.
					  testers[testerIndex].state[tmpIndex] = stateNum;
				  }
			  }
		  }  
	  }
	 
}
