/*
 * Starts the tester progress display. The constructor builds the panel, applies the timeRange,
 * timeScale and tz arguments, shows the panel, connects and subscribes to event topics, then
 * starts a Swing timer that repaints every 300 ms. Incoming messages with api events or
 * updateHistory go to the panel, and closing the window calls close(), which stops the timer.
 */
package lanreNix.fstatus.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Timer;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SystemMessage;

public class TesterProgressViewPortal  extends RtalkAppPortal {
	  TesterProgressPanel _progress = null;
	  Timer _timer;   // drives the periodic repaint.
	  int _timerPeriod = 300;
	  private String _timeZone = "UTC";
	  String _eventApi = "events";
	
	  public TesterProgressViewPortal(SystemMessage sm, HashMap<String,String>map) {
		    _channel = map.get("channel");	// this is the channel that this portal appears in
		    
		    _progress = new TesterProgressPanel(this);
		    
		    if (map.containsKey("timeRange")) _progress.setTimeRange(Integer.parseInt(map.get("timeRange")));
		    if (map.containsKey("timeScale")) _progress.setTimeScale(_timerPeriod,Integer.parseInt(map.get("timeScale")));
		    // tz must be set before the first event arrives, because that event creates the first
		    // time label.
		    if (map.containsKey("tz")) {
		    	_timeZone = map.get("tz"); // local time 
		    	_progress._timeZone = _timeZone;
		    }
		    _progress.init();
 
			
			// Set before the two connection calls, which both receive this map.
			map.put("nodeId","progress");
		    initConnection(map);
		    createConnection(map);
		    
		    if (map.containsKey("monitor")) {
		    	String v = map.get("monitor");
		    	String[] subArray;
		    	// The monitor value is either "~"-separated with a leading "~" or comma-separated,
		    	// so "~T1~T2" and "T1,T2" both subscribe to +/+/T1/events/+/detail/# and the same
		    	// for T2.
		    	if (v.startsWith("~"))
		    		subArray = v.substring(1).split("~");
		    	else
		    		subArray = v.split(",");
		    	for (int i = 0; i < subArray.length; i++) {
		    		_connection.subscribeBasic("+/+/" + subArray[i].trim() + "/events/+/detail/#", 2);
		    	}
		    } else {
		    	
		    	_connection.subscribeBasic("+/+/+/" + _eventApi +"/+/detail/#", 1);  // get all test event messages.
		    }
		    
		    _timer  = new Timer(_timerPeriod, new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		        	_progress.repaintDisplay(_timerPeriod);
		      }
		    });
		    _timer.start();
	  }
	  


	/**
	 * Forwards event messages and history replies to the progress panel.
	 */
	public void passSmToApp(SystemMessage sysMsg) {
		String api = sysMsg.getApi();
		if (api.equals(_eventApi) || api.equals("updateHistory")) {
			_progress.processMsg(sysMsg) ;
		}
	}
	
	/**
	 * Stopping the timer first keeps it from repainting after the portal closes; the frame's
	 * window-closing handler calls this.
	 */
	public void close() {
		_timer.stop();
		super.close();
	}

	  
	  public static void main(String[] args) {
		    HashMap<String,String>startupArgs = RtalkAppPortal.parseArgs(args);
		    startupArgs.put("standalone","true");
		    TesterProgressViewPortal client = new TesterProgressViewPortal(null,startupArgs);
		    client.monitorInput();  // allows terminal commands  and messages from it.

	  }
}
