/*
 * Sends subscribe to a RiFactoryStatusMonitor's channel and reads two reply messages, listing each
 * omap by name and by label (the first) or identifier, with frameRatio added for subpanes. The
 * list must match the monitor's whole pane layout, in order.
 */
package lanreNix.fstatus.view;

import static lanreNix.TestSupport.args;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import lanreNix.TestSupport.Listener;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;

public class RiFactoryStatusMonitorTest {

	@Test
	public void aSubscriberGetsTheWholeViewOnce() throws Exception {
		RiFactoryStatusMonitor monitor = new RiFactoryStatusMonitor(null, args("channel=floorT", "title=Hall 2"));
		Listener viewer = new Listener();
		viewer.sendSmToCell(new SystemMessage("floorT", "subscribe", null, null));
		List<String> panes = new ArrayList<>();
		for (int part = 0; part < 2; part++) {
			SystemMessage view = viewer.next();
			// Only the very first omap is read by label, since panes is still empty then; all
			// later ones are read by identifier.
			for (SmOmap omap = view.nextOmap(); omap != null; omap = view.nextOmap())
				panes.add(omap.getName() + ":" + omap.get(panes.isEmpty() ? "label" : "identifier")
						+ (omap.getName().equals("subpane") ? "@" + omap.get("frameRatio") : ""));
		}
		// ":null" is an omap with an empty name and no identifier between the grid panes and the
		// split panes.
		assertEquals(List.of("toppane: Hall 2", "subpane:group@0@100;100@80", "subpane:0@0@100;25@50",
				"subpane:1@25@100;50@50", "subpane:2@50@100;75@50", "subpane:3@75@100;100@50", "subpane:4@0@50;25@0",
				"subpane:5@25@50;50@0", "subpane:6@50@50;75@0", "subpane:7@75@50;100@0", ":null",
				"subpane:split@0@100@100@0", "subpane:topSplit@0@100@100@20", "subpane:apps@0@30;100@0", "menu:appMenu",
				"subpane:transcript@0@30;100@0", "menu:transcriptMenu", "subpane:log@0@20;100@0", "menu:transcriptMenu"),
				panes);
		monitor.close();
		viewer.close();
	}
}
