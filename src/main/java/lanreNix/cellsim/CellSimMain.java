/*
 * Starts one CellSimPortal replay watcher for each system that has RITdb event containers within a
 * time window, and closes itself once every watcher has finished. The window runs from the
 * startTime argument for maxTime hours. A metadata query through GuruUtilities returns the start
 * times and system IDs of matching containers. The first returned start time becomes the shared
 * virtual start time of every watcher. The watcher count is set before any watcher is built, and
 * each watcher counts it down through watcherFinished.
 */
package lanreNix.cellsim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmArray;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;

public class CellSimMain extends RtalkAppPortal {
  private ArrayList<CellSimPortal> _watchers;
  private int _numWatchers;
  private int _maxTesters;
  private HashMap<String, String> _args;
  private String _timeZone;

  public CellSimMain(final SystemMessage sm, final HashMap<String, String> map) {
    _watchers = new ArrayList<>();
    _numWatchers = 0;
    _maxTesters = 0;
    _timeZone = "UTC";
    _args = map;
    if (map.containsKey("tz")) {
      _timeZone = map.get("tz");
    }
    if (map.containsKey("maxTesters")) {
      // A value of 0, the default, means no limit on the number of testers.
      _maxTesters = Integer.parseInt(map.get("maxTesters"));
    }
    initConnection(map);
    _connection._nodeName = "ritdbSim";
    // The connection must exist before startWatchers, because the query runs through this portal.
    createConnection(null);
    startWatchers(map);

  }

  private void startWatchers(final HashMap<String, String> args) {
    final Long start = RitdbEvent.eventTimeOfPattern(_args.get("startTime"), _timeZone, "yyyy-MM-dd'T'HH:mm:ss");
    // Requires the startTime and maxTime arguments. For example, maxTime=2 puts the stop time
    // 7,200,000 ms after the start.
    final Long stop = start + Long.parseLong(_args.get("maxTime")) * 3600000L;
    final String startTime = RitdbEvent.eventTimeToPattern(start, _timeZone, "yyyy-MM-dd'T'HH:mm:ss");
    final String stopTime = RitdbEvent.eventTimeToPattern(stop, _timeZone, "yyyy-MM-dd'T'HH:mm:ss");
    System.out.println( "from "+startTime+" to "+stopTime);
    final ArrayList<String> keys = new ArrayList<String>();
    keys.add("ri.sys.StartTime");
    keys.add("ri.sys.SystemID");
    final HashMap<String, String> query = new HashMap<String, String>();
    query.put("ObjClass", "RITdb.event");
    query.put("ri.sys.StartTime", "{between~date~" + startTime + "~" + stopTime + "}");
    final HashMap<String, SmArray> reply = GuruUtilities.guruKeyValues(query, keys, "min:date:ri.sys.StartTime", this);
    if ((null == reply) || (reply.isEmpty())) {
      System.out.println("no logs found");
      return;
    }
    final SmArray times = reply.get("ri.sys.StartTime");
    if (times.isEmpty()) {
      System.out.println("no logs found");
      return;
    }
    final Long time = RitdbEvent.eventTimeOfPattern((String) times.toList().get(0), _timeZone, "yyyy-MM-dd'T'HH:mm:ss");
    final ArrayList<String> cids = reply.get("ri.sys.SystemID").toList();
    int len;
    final HashSet<String> names = new HashSet<String>();
    len = cids.size();
    if (len == 0)
      return;
    // The limit applies to list entries before duplicates are removed, so with maxTesters=3 and
    // IDs [A, A, B, C] only A and B start.
    if (_maxTesters != 0 && len > _maxTesters)
      len = _maxTesters;
    for (int i = 0; i < len; i++) {
      names.add(cids.get(i));
    }

    _numWatchers = names.size(); // counted before they start, as one may finish inside its constructor
    names.forEach(n -> {

      // Each watcher gets its own copy of the arguments, so the per-system keys set below do not
      // leak into other watchers.
      final HashMap<String, String> portalArgs = (HashMap<String, String>) args.clone();
      portalArgs.put("standalone", "false");
      portalArgs.put("stopTime", stopTime);
      portalArgs.put("startTime", startTime);
      portalArgs.put("startSequence", Long.toString(time));
      portalArgs.put("systemName", n);
      _watchers.add(new CellSimPortal(portalArgs, this));
      System.out.println("starting " + n);
    });
    for (int i = 0; i <_watchers.size() ;i++){
       // Timers start only after every watcher is built, and the offset staggers them by index:
       // watcher 0 starts at 0 ms, watcher 1 at 1 ms, and so on.
       _watchers.get(i).startTimer(i);
    }
  }

  /**
   * Synchronized because watchers call this from their own timer threads; the portal closes when
   * the last one reports.
   */
  public synchronized void watcherFinished(final CellSimPortal watcher) {
    _numWatchers--;
    if (_numWatchers == 0) {
      close();
    }
  }

  @Override
  public void passSmToApp(final SystemMessage msg) {
  }

  public static void main(final String[] args) {
    final HashMap<String, String> startupArgs = RtalkAppPortal.parseArgs(args);
    startupArgs.put("standalone", "true");
    final CellSimMain client = new CellSimMain(null, startupArgs);
    client.monitorInput();
  }
}
