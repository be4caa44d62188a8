package lanreNix.fstatus.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Timer;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SystemMessage;

/**
 * Portal that shows tester status.
 *
 */
public class TesterStatusViewPortal  extends RtalkAppPortal {
	
	TesterStatusPanel _status = null;
	
	private String _timeZone = "UTC";

    Timer _timer;
    int _timerPeriod = 300;
    
    String _eventApi = "events";
        
    public TesterStatusViewPortal(SystemMessage sm, HashMap<String, String> map) {
		_channel = map.get("channel");

		// create panel
		_status = new TesterStatusPanel(this);
		_status.init();

        // create source connection
		createConnection(map);
		
        // optional cell filter to select specific cell(s)
		// normally blank, prefix rule ~cell1~cell2  comma rule cell1, cell2
		if (map.containsKey("monitor")) {
			// "~a~b" and "a, b" both give cells a and b; each subscription puts the cell in the
			// third topic level.
			String monitorValue = map.get("monitor");
			String []subArray;
			if (monitorValue.startsWith("~"))
				subArray = monitorValue.substring(1).split("~");
			else
				subArray = monitorValue.split(",");
			for (int i = 0; i < subArray.length; i++) {
				_connection.subscribeBasic("+/+/" + subArray[i].trim() + "/events/+/detail/#", 2);
			}
		} else {
			_connection.subscribeBasic("+/+/+/" + _eventApi + "/+/detail/#", 1);
		}
		// Asked after subscribing, so live events are not missed while history loads.
		_status.queryHistory();
		
        // start timer that periodically repaints the panel
        _timer = new Timer(_timerPeriod, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
            	_status.repaint();
            }
        });
        _timer.start();
        
	}

	// get message from RtalkClientConnection to do local action as inbound message
	public void passSmToApp(SystemMessage sysMsg) {
		String api = sysMsg.getApi();

		// Case-sensitive match; other APIs are ignored here.
		if (api.equals(_eventApi) || api.equals("updateHistory")) {
			_status.processMsg(sysMsg);
		}
	}

	/**
	 * Standalone application startup
	 */
	public static void main(String[] args) {
		// parse args
		HashMap<String, String> startupArgs = parseArgs(args);
		startupArgs.put("standalone", "true");

		// start client
		TesterStatusViewPortal client = new TesterStatusViewPortal(null, startupArgs);
				
		// wait for console input
		client.monitorInput();
	}
}
