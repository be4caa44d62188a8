package lanreNix.fstatus.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;

/**
 * Portal that registers itself with the cell's whiteboard and builds a button and log view for any
 * viewer that subscribes.
 */
public class RiFactoryStatusMonitor extends RtalkAppPortal {
	String _viewChannel ;
	
	public RiFactoryStatusMonitor (SystemMessage sm, HashMap<String,String> map) {
		_channel = map.get("channel");	// this is the channel that this portal appears in
		createConnection(map);
		_connection._nodeName = "FactoryStatus";
		SystemMessage sub = new SystemMessage("whiteboard","createSubscriber",null,_channel);
		// this will request that the whiteboard send a createSubscriber message to this portal, indicating that anyone can
		// subscribe to this if they want.
		sub.addRiriString("^+view=Overview");
		sendSmToCell(sub);  
		// this will be redirected to the whiteboard in this cell. 
	}
	
	/**
	 * Distributor will send messages targeted to a specific portal container to this method of that container
	 */
	public void passSmToApp(SystemMessage sm) {	
		// Only messages addressed to this portal's channel are handled; everything else is
		// ignored.
		if (sm.getChannel().equalsIgnoreCase(_channel)) {
			if (sm.getApi().equalsIgnoreCase("createSubscriber")) {
				// some viewer wants to monitor us
				sm.setChannel("whiteboard");
				sendSmToCell(sm);
			} 
			
			if (sm.getApi().equalsIgnoreCase("subscribe")) {
				sendSubscription(sm);	
			}
			
			if (sm.getApi().equalsIgnoreCase("action")) {
				// check for user actions
				SmOmap omap = sm.nextOmap();  // get first omap
				if (omap.getName().equalsIgnoreCase("event") && ((String) omap.get("widget")).equalsIgnoreCase("appMenu")) {
					buttonPressed(omap);
				}
				// The apps tree only acts on a double click, while the appMenu acts on any event.
				if (omap.getName().equalsIgnoreCase("event") && ((String) omap.get("widget")).equalsIgnoreCase("apps")) {
					String mouse = (String) omap.get("mouse");
					if (mouse != null && mouse.equalsIgnoreCase("doubleclick")) {
						buttonPressed(omap);						
					}
				}
			}
		}		
	}
	
	
	private void sendSubscription(SystemMessage rcvSm) {
		// Each subscribe overwrites this, so transcript output goes to the most recent subscriber
		// only.
		_viewChannel = rcvSm.getSource();  // return address for viewer to monitor us
		SystemMessage sm = rcvSm.replyFrom(_channel,"action",null);  // this will be used for replies to the sm, which are given to the viewer
		String label = "Floor Monitor for " + _channel; 
		if (_args.containsKey("title")) {
			label = _args.get("title"); 
		}
		sm.addRiriString(   // the viewModel.rtlk ruleset will parse this sm.
				"^toppane"
				+ "+label= " + label
				+ "+identifier=top"							// we will refer to this as top to make more panes
				+ "+type=viewModel"							// this must be given 
				+ "+windowSize=60@40"						// the size of a frame window in percentage of the screen
				+ "+model=" + _channel 					// incoming events must be sent to this message stream
			);
		sm.addRiriString("^subpane+class=GroupPane+owner=top+frameRatio=0@100;100@80+identifier=group"); // a pane of buttons
		// Two rows of four buttons, each a quarter of the width; the button identifier is its
		// index here, 0-7.
		String [] butLoc = {"0@100;25@50","25@100;50@50","50@100;75@50","75@100;100@50","0@50;25@0","25@50;50@0","50@50;75@0","75@50;100@0"};
		ArrayList<String> loc = new ArrayList(Arrays.asList(butLoc));
		for (int bId = 0; bId < loc.size(); bId++) {
			sm.addRiriString(
					"^subpane+class=Button+owner=group"
					+ "+frameRatio=" + loc.get(bId)
					);
			// Starts with + rather than ^, so these attributes add to the button subpane begun
			// just above.
			sm.addRiriString(
					"+type=momentary"
					+ "+enableEvent=select"
					+ "+identifier=" + bId
					);
		}
		
		// Have to pause here to render these buttons before processing further.
		sm.addRiriString("^+command=createView");
		sendSmToCell(sm);   // this pause is needed, and this terminates the above subPane riri strings.
		
		// add a SplitPane this will divide the window at some selectable point
		sm.addRiriString("^subpane+class=SplitPane+identifier=split+owner=top+frameRatio=0@100@100@0+resizeWeight=0+orientation=vert+divider=80");
		// add a 2nd SplitPane that divides the top area
		sm.addRiriString("^subpane+class=SplitPane+identifier=topSplit+owner=split+frameRatio=0@100@100@20+resizeWeight=0+divider=30"); // split the top
		// The identifiers apps and appMenu are the widget names passSmToApp checks for.
		sm.addRiriString("^subpane+class=TreePane+owner=topSplit+frameRatio=0@30;100@0+identifier=apps"); // default is vertical collapsable list. 
				// Note the owner is topSplit pane.
		sm.addRiriString("^menu+owner=apps+identifier=appMenu+title=Run+value=~%4000 Run App"); // add a menu for apps
				
		
		sm.addRiriString("^subpane+class=TextPane+owner=topSplit+name=transcript+frameRatio=0@30;100@0+hScroll=true+identifier=transcript+readonly=true");
		
		sm.addRiriString("^menu+owner=transcript+identifier=transcriptMenu+title=Edit+value=~%1034 Clear Log");
		
		
		sm.addRiriString("^subpane+class=TextPane+owner=split+name=log+frameRatio=0@20;100@0+hScroll=true+identifier=log+readonly=true");
		sm.addRiriString("^menu+owner=log+identifier=transcriptMenu+title=Edit+value=~%1034 Clear Log");
		sendSmToCell(sm);
	}

	private void buttonPressed(SmOmap omap) {
		
	}

	/**
	 * Append to the client viewer the buffer contents
	 * @param buffer
	 */
	private void writeToTranscript(SmCborBuffer buffer) {
		// _viewChannel is set only once a subscribe has arrived.
		SystemMessage sm = new SystemMessage(_viewChannel,"action","nolog",_channel); // a log action
		Object tmp = buffer.getObject();
		// A null object still sends the action, just without a transcript omap.
		if (tmp != null) {
			sm._payload.startOmap("transcript");
			sm._payload.put("append",tmp.toString());
			sm._payload.end();
		}
		sm.send(_connection); // sends this to the viewer in fact
	}

}
