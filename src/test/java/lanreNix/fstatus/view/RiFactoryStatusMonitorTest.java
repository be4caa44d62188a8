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
			for (SmOmap omap = view.nextOmap(); omap != null; omap = view.nextOmap())
				panes.add(omap.getName() + ":" + omap.get(panes.isEmpty() ? "label" : "identifier"));
		}
		assertEquals(List.of("toppane: Hall 2", "subpane:group", "subpane:',(bId asString)", ":null", "subpane:split",
				"subpane:topSplit", "subpane:apps", "menu:appMenu", "subpane:transcript", "menu:transcriptMenu",
				"subpane:log", "menu:transcriptMenu"), panes);
		monitor.close();
		viewer.close();
	}
}
