/*
 * Replays one system's recorded events to a cell as messages. On construction it queries for that
 * system's containers within the time window, opens one, and starts a query over its rows ordered
 * by entity ID. getNextEvent groups consecutive rows that share an entity ID into one event. With
 * no sendInterval, GetEventTask moves a virtual clock forward on each tick and sends events once
 * their time has been reached. Otherwise SendNextEvent sends one event per interval. A failed send
 * is kept and retried before anything new is sent. shutdown stops the timer, closes the source and
 * the connection, and reports to the master once.
 */
package lanreNix.cellsim;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RitdbEvent;
import rtalk.ritdb.RitdbException;
import rtalk.ritdb.RitdbRow;
import rtalk.sm.SmArray;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;

public class CellSimPortal extends RtalkAppPortal {
  private Timer _timer;
  private int _eventCount = 0;
  /**
   * Timer period in ms; each tick advances virtual time by _timeStep*_timeScale, so the defaults
   * give 10,000 virtual ms per 100 real ms.
   */
  private int _timeStep = 100;
  private int _timeScale = 100;
  private int _maxEvents = 0;
  /**
   * Zero means no limit; _maxTime is in hours, _maxEvents is a count of events sent.
   */
  private long _maxTime = 0;
  /**
   * _nextEvent has been read but is not yet due; _pendingEvent is due and waits to be sent at the
   * start of the next tick.
   */
  private RitdbEvent _pendingEvent;
  private RitdbEvent _nextEvent;
  private long _virtualTime = 0;
  private long _stopVirtualTime = 0;
  public long _pendingEventMs = 0;
  private RITdbContainer _eventSource;
  private CellSimMain _master;
  /**
   * A message whose send failed; sendEvent resends it before it builds any new message.
   */
  private SystemMessage _pendingSm = null;
  private String _startTime;
  private String _stopTime;
  private String _systemName;
  private String _timeZone;
  private ArrayList<String> _containerPaths;
  private boolean _closing = false;
  /**
   * Zero selects the virtual-clock mode; any other value is a fixed send period in ms.
   */
  private int _sendInterval = 0;
  private String _eventApi = "events";

  public CellSimPortal(final HashMap<String, String> map, final CellSimMain master) {
    _channel = "cell1-tester"; // defaults
    _args = map;
    _master = master;
    if (map.containsKey("channel"))
      _channel = map.get("channel");
    if (map.containsKey("timeStep"))
      _timeStep = Integer.parseInt(map.get("timeStep"));
    if (map.containsKey("timeScale"))
      _timeScale = Integer.parseInt(map.get("timeScale"));
    if (map.containsKey("maxEvents"))
      _maxEvents = Integer.parseInt(map.get("maxEvents"));
    if (map.containsKey("maxTime"))
      _maxTime = Integer.parseInt(map.get("maxTime"));
    if (map.containsKey("startTime"))
      _startTime = map.get("startTime");
    if (map.containsKey("tz"))
      _timeZone = map.get("tz");
    if (map.containsKey("stopTime"))
      _stopTime = map.get("stopTime");
    if (map.containsKey("systemName"))
      _systemName = map.get("systemName");
    // setStartTime reads _maxTime, so maxTime must be parsed before this line for the stop time to
    // be set.
    if (map.containsKey("startSequence"))
      setStartTime(Long.parseLong(map.get("startSequence")));
    if (map.containsKey("sendInterval"))
      _sendInterval = Integer.parseInt(map.get("sendInterval"));
    if (map.containsKey("eventApi"))
      _eventApi = map.get("eventApi");
    // Runs last so the query can use _systemName, _startTime and _stopTime.
    initRitdb(map);
  }

  private void initRitdb(final HashMap<String, String> map) {
    initConnection(map);
    _connection._nodeName = "SimPortal";
    createConnection(null);

    final ArrayList<String> keys = new ArrayList<String>();
    keys.add("ri.sys.StartTime");
    keys.add("objPath");
    final HashMap<String, String> query = new HashMap<String, String>();
    query.put("ObjClass", "RITdb.event");
    query.put("ri.sys.SystemID", _systemName);
    query.put("ri.sys.StartTime", "{between~date~" + _startTime + "~" + _stopTime + "}");

    final HashMap<String, SmArray> reply = GuruUtilities.guruKeyValues(query, keys, "min:date:ri.sys.StartTime", this);
    if (reply == null) {
      System.out.println("null keyvalues " + _systemName);
      // shutdown reports to the master, which already counted this watcher before building it.
      shutdown();
      return;
    }
    _containerPaths = reply.get("objPath").toList();
    // The path returned at index 0 is opened; the remaining paths stay in _containerPaths.
    final String dbPath = _containerPaths.remove(0);
    log(_systemName + " opening sim file " + dbPath);
    try {
      _eventSource = new RITdbContainer(this);
      _eventSource._srcFile = new File(dbPath);
      _eventSource.openDb();
    } catch (final RitdbException e) {
      logError(e);
      shutdown();
      return;
    }

    try {
      // Ordering by entityID keeps the rows of one entity together, which getNextEvent relies on
      // to group them; a failure here is only logged.
      _eventSource.startQuery("SELECT * FROM ritdb1 ORDER BY  entityID asc");
    } catch (final RitdbException e) {
      logError(e);
    }
  }

  public void setStartTime(final long time) {
    _virtualTime = time;
    // For example, start T with maxTime 2 gives a stop time of T+7,200,000.
    if (_maxTime != 0)
      _stopVirtualTime = _virtualTime + 3600000 * _maxTime;
  }

  public void startTimer(final long offset) {
    // A watcher that already shut down in its constructor gets no timer.
    if (_closing)
      return;
    _timer = new Timer();
    if (_sendInterval == 0)
      _timer.scheduleAtFixedRate(new GetEventTask(), offset, _timeStep);
    else
      _timer.scheduleAtFixedRate(new SendNextEvent(), offset, _sendInterval);
  }

  private class GetEventTask extends TimerTask {
    @Override
    public void run() {
      // The clock advances only when a start time was given; once it passes the stop time, replay
      // ends.
      if (_virtualTime != 0) {
        _virtualTime += (_timeStep * _timeScale);
        if ((_stopVirtualTime != 0) && (_virtualTime > _stopVirtualTime)) {
          log(" event generation completed due to max time limit. count = " + _eventCount);
          shutdown();
          return;
        }
      }
      if (_pendingEvent != null) {
        // On failure the event stays pending and is retried on the next tick, while the clock
        // keeps advancing.
        if (!sendEvent(_pendingEvent)) {
          return;
        }
        _pendingEvent = null;
        _eventCount++;
        if (_maxEvents != 0 && _eventCount != 0 && _eventCount >= _maxEvents) {
          log(" event generation completed due to max event limit. count = " + _eventCount);
          shutdown();
          return;
        }
      }
      // An event read earlier but not yet due is reused rather than read again.
      if (_nextEvent == null)
        _nextEvent = getNextEvent();
      if (_nextEvent == null) {
        log(" event generation completed due to end of file. count = " + _eventCount);
        shutdown();
        return;
      }
      _pendingEventMs = _nextEvent.getEventTimeMs();
      // For example, with defaults the clock moves from 1,000,000 to 1,010,000; an event at
      // 1,005,000 becomes pending then and is sent at the start of the following tick.
      if (_pendingEventMs <= _virtualTime) {
        _pendingEvent = _nextEvent; // time to send an event
        _nextEvent = null;
      }
    }

  }

  private class SendNextEvent extends TimerTask {
    @Override
    public void run() {
      if (_pendingSm == null) // a message that failed to go is sent again before the next event is read
        _nextEvent = getNextEvent();
      if (_nextEvent == null) {
        log(" event generation completed due to end of file. count = " + _eventCount);
        shutdown();
      } else if (sendEvent(_nextEvent))
        _eventCount++;
    }
  }

  private RitdbEvent getNextEvent() {// returns null at end of file
    final RitdbRow nr = _eventSource.getNextRow();
    if (null == nr)
      return null;
    // The event is built with zero times and tagged with this system as cellID before its rows are
    // added.
    final RitdbEvent rtn = new RitdbEvent(0L, 0L);
    rtn.addMetadata("cellID", _systemName);
    rtn.addRow(nr);
    final long currentEid = nr._entityId;
    RitdbRow nextRow;
    while (true) {
      nextRow = _eventSource.getNextRow();
      if (null == nextRow || nextRow._entityId != currentEid)
        break;
      rtn.addRow(nextRow);
    }
    // step back so the row of the following entity is read again next time
    if (nextRow != null)
      _eventSource.backup();
    _pendingEventMs = rtn.getEventTimeMs(); // setup pending event time in ms
    return rtn;
  }

  public void shutdown() {
    // This guard makes shutdown run once, so the master's count drops by exactly one per watcher
    // even if several paths end replay.
    if (_closing)
      return;
    _closing = true;
    if (_timer != null) {
      _timer.cancel();
      _timer.purge();
    }

    try {
      if (_eventSource != null) {
        // queryDone runs before close; if it fails the error is only logged and closing continues.
        _eventSource.queryDone();
      }
    } catch (final RitdbException e) {
      logError(e);
    }

    if (_eventSource != null) {
      _eventSource.close();
    }
    close();
    _master.watcherFinished(this);
  }

  /**
   * Returns true when a message went out. While a failed message is stored, a successful call
   * sends that stored message instead of the given event.
   */
  public boolean sendEvent(final RitdbEvent event) {
    if (_pendingSm != null) {
      if (sendSmToCell(_pendingSm)) {
        _pendingSm = null;
        return true;
      } else {
        return false;
      }
    }
    final SystemMessage sm = new SystemMessage("", "", null, null);
    event.copyToMessage(sm.getPayload());
    sm.setChannel(_channel);
    sm.setDomain(_channel);
    sm.setApi(_eventApi);
    // The message ID is the number of events already sent, starting at "0".
    sm.setMessageId(Integer.toString(_eventCount));
    sm.setTopicExtension("detail/" + _systemName);

    if (!sendSmToCell(sm)) {
      _pendingSm = sm;
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void passSmToApp(final SystemMessage sysMsg) {
  }
}
