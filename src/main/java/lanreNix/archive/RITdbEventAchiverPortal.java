/*
 * Archives RITdb event messages: each channel seen on "+/+/+/events/#" gets its own database file
 * in a node-specific temp directory, and when history is enabled every event is also copied into
 * one shared "aggregate" database. passSmToApp does the inserts, while a Timer thread calls
 * checkAutoSave to snapshot the per-channel archives, trim old aggregate rows and publish new
 * aggregate rows as "floorEvents" window messages. Queries ("queryHistory" or an "OQ" action) run
 * SQL or rLinda against the aggregate only. The message thread and the timer thread share
 * _archive, _numArchives, _virtualTime and _aggregateEid, and each container's getLock/releaseLock
 * brackets every use of its database.
 */
package lanreNix.archive;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rlinda.MakeQuery;
import rlinda.RlindaParseException;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RitdbEvent;
import rtalk.ritdb.RitdbException;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;
import rtalk.util.GuruUtilities;

public class RITdbEventAchiverPortal extends RtalkAppPortal {
	String _tmpDirPath;
	Timer _timer;
	/**
	 * Each timer tick runs every _timerPeriod/_timeScale real milliseconds, but checkAutoSave
	 * advances virtual time by the full 60000 ms, so timeScale 60 makes one real second count as
	 * one minute; integer division means timeScale must be between 1 and 60000.
	 */
	int _timerPeriod = 1000 * 60;
	/**
	 * Minutes; 0 turns snapshots off inside checkAutoSave.
	 */
	int _autoSavePeriod = 0;
	long _nextAutoSave = 0;
	int _aggregateWindow = 0;
	private long _nextAggregateWindow = 0;
	/**
	 * Minutes of history kept in the aggregate (default one day); 0 means no aggregate is opened
	 * and nothing is inserted into or queried from it.
	 */
	int _aggregateRange = 24 * 60;
	int _aggregateRoll = 4 * 60;
	long _maxFileSize = 0;

	/**
	 * Window queries fetch only rows with entityID above this value, so each window message
	 * carries rows not sent before.
	 */
	private long _aggregateWindowLastEid = 0;
	private int _windowCount = 0;
	long _nextAggregateRoll = 0;
	int _timeScale = 1;
	/**
	 * Milliseconds, seeded from the first event's own timestamp and then advanced only by timer
	 * ticks, so schedules follow event time rather than the wall clock.
	 */
	private long _virtualTime = 0;
	volatile int _numArchives = 0;
	/**
	 * One counter feeds entity IDs to both the per-channel archives and the aggregate; it starts
	 * from the aggregate's stored maximum.
	 */
	long _aggregateEid = 0;
	private boolean _autosave = false;

	public ArrayList<RITdbContainer> _archive = new ArrayList<>();
	private HashMap<String, Integer> _archiveMap = new HashMap<>();

	private RITdbContainer _aggregate;

	private String _targetGuru = "guru";

	private boolean _replay = false;

	public RITdbEventAchiverPortal(SystemMessage sm, HashMap<String, String> map) {

		if (map.containsKey("timeScale"))
			_timeScale = Integer.parseInt(map.get("timeScale"));

		if (map.containsKey("history"))
			_aggregateRange = Integer.parseInt(map.get("history"));

		// Keys are read in order, so the hour form overrides the minute form when both are given.
		if (map.containsKey("historyH"))
			_aggregateRange = Integer.parseInt(map.get("historyH")) * 60;

		if (map.containsKey("window"))
			_aggregateWindow = Integer.parseInt(map.get("window"));

		if (map.containsKey("windowH"))
			_aggregateWindow = Integer.parseInt(map.get("windowH")) * 60;

		if (map.containsKey("maxFileSize"))
			_maxFileSize = Long.parseLong(map.get("maxFileSize"));

		if (map.containsKey("historyRoll"))
			_aggregateRoll = Integer.parseInt(map.get("historyRoll"));

		if (map.containsKey("historyRollH"))
			_aggregateRoll = Integer.parseInt(map.get("historyRollH")) * 60;

		if (map.containsKey("autoSave")) {
			_autoSavePeriod = Integer.parseInt(map.get("autoSave"));
			_autosave = true;
		}

		if (map.containsKey("autoSaveH")) {
			// Only the hour form can switch autosave back off; "autoSave" set to 0 still starts
			// the timer.
			_autoSavePeriod = Integer.parseInt(map.get("autoSaveH")) * 60;
			_autosave = true;
			if (_autoSavePeriod == 0)
				_autosave = false;
		}

		if (map.containsKey("archiveChannel"))
			_targetGuru = map.get("archiveChannel");

		if (map.containsKey("replay"))
			if (map.get("replay").equalsIgnoreCase("true"))
				_replay = true;

		_channel = map.get("channel");

		// Must run before the temp path is built, because the path uses the connection's node
		// name.
		createConnection(map);

		_tmpDirPath = GuruObject.tmpDir() + File.separator + _connection._nodeName;

		new File(_tmpDirPath).mkdir();

		if (_aggregateRange != 0) {
			String dbPath = _tmpDirPath + File.separator + "aggregate";

			try {
				_aggregate = new RITdbContainer(this);
				_aggregate._indexed = true;
				_aggregate._srcFile = new File(dbPath);
				if (_args.containsKey("sharedFiles"))
					if (_args.get("sharedFiles").equalsIgnoreCase("true"))
						_aggregate._guruViaFileCopy = true;

				_aggregate.openDb();
				// Continuing from the stored maximum keeps new rows from reusing entity IDs after
				// a restart.
				_aggregateEid = _aggregate.getMaxEid();	
				log(getNodeName() + "open aggregate " + _aggregate._dbFile.getAbsolutePath());
			} catch (RitdbException e) {
				e.printStackTrace();
				// Disconnecting before the throw avoids leaving a live connection behind a
				// constructor that failed.
				_connection.disconnect();
				throw new IllegalStateException("cannot open the aggregate " + dbPath, e);
			}
		}

		_connection.subscribeBasic("+/+/+/events/#", 1);

		// Rolling and windowing also run from this timer, so they happen only when an autosave
		// option is configured.
		if (_autosave) {
			_timer = new Timer();
			_timer.scheduleAtFixedRate(new AutoSaveTask(), 0, _timerPeriod / _timeScale);
		}

	}

	public String getVersion() {
		return "210117";
	}

	public HashMap<String, String> handleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {

		if (setCmds.containsKey("timeScale")) {
			_timeScale = Integer.parseInt(setCmds.get("timeScale"));
			setCmds.remove("timeScale");
		}

		if (setCmds.containsKey("autoSaveH")) {
			_autoSavePeriod = Integer.parseInt(setCmds.get("autoSaveH")) * 60;
			_autosave = true;
			if (_autoSavePeriod == 0)
				_autosave = false;
		}
		if (setCmds.containsKey("saveArchives")) {
			setCmds.remove("saveArchives");
			// A manual save pushes the next automatic save a full period away.
			_nextAutoSave = _virtualTime + _autoSavePeriod * 1000L * 60;
			for (int j = 0; j < _numArchives; j++) {
				_archive.get(j).getLock();
				try {
					_archive.get(j).snapshot(this, _targetGuru);
				} finally {
					_archive.get(j).releaseLock();
				}
			}

		}
		return setCmds;

	}

	public class AutoSaveTask extends TimerTask {
		public void run() {
			checkAutoSave();
		}
	}

	/**
	 * Reports the autosave period in minutes, then closes the reply buffer.
	 */
	public void extendPingResponse(SmCborBuffer reply) {

		reply.put("autoSaveMin", Integer.toString(_autoSavePeriod));
		reply.end();

	}

	public void passSmToApp(SystemMessage sysMsg) {
		String channel = sysMsg.getChannel();
		String api = sysMsg.getApi();
		int archiveIndex;
		if (api.equalsIgnoreCase("queryHistory")) {
			query(sysMsg);
			return;
		}

		if (api.equalsIgnoreCase("action")) {
			SmOmap omap = sysMsg.nextOmap();

			if (omap.getName().equalsIgnoreCase("OQ"))
				query(sysMsg, omap);
			return;
		}

		if (channel == null)
			System.out.println("null channel " + sysMsg.getTopic());

		if (channel != null) {
			if (api.equals("events")) {

				// A new channel takes the next list index; the map entry is added first and
				// removed again if the database cannot be opened.
				if (_archiveMap.containsKey(channel) == false) {

					archiveIndex = _numArchives;

					_archiveMap.put(channel, archiveIndex);

					try {
						RITdbContainer tcont = new RITdbContainer(this);
						HashMap<String, String> guruKeys = tcont._saveAttr;
						guruKeys.put("ri.sys.ObjClass", "RITdb.event");
						guruKeys.put("ObjClass", "RITdb.event");
						guruKeys.put("Facility", getFacility());
						guruKeys.put("ri.sys.Facility", getFacility());
						guruKeys.put("TestCell", channel);
						guruKeys.put("ri.sys.ObjClassVer", "P010");
						guruKeys.put("ri.sys.ObjFormat", "ritdb");
						guruKeys.put("ri.sys.ObjFormatVer", "1.0");
						guruKeys.put("ri.sys.StreamType", "window");
						guruKeys.put("ri.sys.SystemID", channel);
						guruKeys.put("ri.sm.Domain", sysMsg.getDomain());
						guruKeys.put("ri.sm.Channel", channel);

						if (_args.containsKey("sharedFiles"))
							if (_args.get("sharedFiles").equalsIgnoreCase("true"))
								tcont._guruViaFileCopy = true;

						_archive.add(tcont);
						_numArchives++; // counted once it is in the list that the timer walks

						tcont._monitorChannel = channel;

						tcont._srcFile = new File(_tmpDirPath + File.separator + channel);

						tcont.openDb();
					} catch (RitdbException e) {
						e.printStackTrace();
						_archiveMap.remove(channel);
						// The failed container is always the last one added, so it is dropped by
						// the decremented count.
						_archive.remove(--_numArchives);
						return;
					}
				} else
					archiveIndex = _archiveMap.get(channel);

				RITdbContainer cont = _archive.get(archiveIndex);

				// insert into archive cont

				cont.getLock();
				cont.beginInsert();

				RitdbEvent ev;

				// A payload can hold several events; reading stops at the first one that is not
				// valid.
				while (true) {
					ev = new RitdbEvent(sysMsg._payload);

					if (!ev.isValid())
						break;

					if (cont._beginTime == 0) {
						cont._beginTime = ev.getEventTimeMs();
						// Only the first event ever received starts virtual time, and until then
						// checkAutoSave does nothing.
						if (_virtualTime == 0)
							_virtualTime = ev.getEventTimeMs();
					}

					cont._endTime = ev.getEventTimeMs();

					// Example: with the aggregate's max at 10 and a payload of two events, the
					// channel rows get IDs 11 and 12 and the aggregate rows later get 13 and 14.
					_aggregateEid++;

					ev.forEachRow(y -> y.insert(_aggregateEid, cont._prepStatement));

				}

				cont.endInsert();
				cont.releaseLock();

				// insert into aggregate

				if (_aggregateRange != 0) {
					RITdbContainer cont2 = _aggregate;

					// The payload was consumed by the first loop, so it is rewound to read the
					// same events again.
					sysMsg.rewind();

					cont2.getLock();
					cont2.beginInsert();

					while (true) {
						RitdbEvent ev1;
						ev1 = new RitdbEvent(sysMsg._payload);

						if (!ev1.isValid())
							break;

						_aggregateEid++;
						// These extra rows go only into the aggregate copy, tagging each event
						// with its source cell, message ID and arrival time.
						ev1.addRow("archiveTime", System.nanoTime());
						ev1.addRow("EVENT_SOURCE", ev1.getMetadataValue("cellID"));
						ev1.addRow("EVENT_MSGID", sysMsg.getMessageId());

						ev1.forEachRow(y -> y.insert(_aggregateEid, cont2._prepStatement));

					}

					cont2.endInsert();
					cont2.releaseLock();

				}

			}

		}

	}

	public void checkAutoSave() {
		if (_virtualTime == 0)
			return;

		_virtualTime += _timerPeriod;

		if (_autoSavePeriod != 0) {
			if (_nextAutoSave == 0) {
				// The first tick only schedules; e.g. a 60-minute period sets the deadline
				// 3,600,000 ms ahead, and because the test is strict the save happens 61 ticks
				// later.
				_nextAutoSave = _virtualTime + _autoSavePeriod * 1000L * 60;
			}
			// In replay mode no snapshot is taken and the deadline is not moved forward.
			if ((_virtualTime > _nextAutoSave) && (_replay == false)) {
				_nextAutoSave = _virtualTime + _autoSavePeriod * 1000L * 60;

				for (int j = 0; j < _numArchives; j++) {
					try {
						_archive.get(j).getLock();
						_archive.get(j).snapshot(this, _targetGuru);
					} catch (Exception e) {
						logError(e);
					} finally {
						_archive.get(j).releaseLock();
					}

				}
			}
		}
		if (_aggregateRange != 0 && _aggregateRoll != 0) {
			if (_nextAggregateRoll == 0)
				_nextAggregateRoll = _virtualTime + (_aggregateRoll + _aggregateRange) * 1000L * 60;

			if (_virtualTime > _nextAggregateRoll) {
				_nextAggregateRoll = _virtualTime + _aggregateRoll * 1000L * 60;
				_aggregate.getLock();
				// The cutoff is in seconds: with the default range of 1440 minutes it is the
				// current virtual second minus 86400.
				_aggregate.roll(_virtualTime / 1000 - (_aggregateRange * 60));

				_aggregate.releaseLock();

			}
		}
		if (_aggregateWindow != 0) {
			if (_nextAggregateWindow == 0) {
				_nextAggregateWindow = _virtualTime + _aggregateWindow * 1000L * 60;
			}
			if (_virtualTime > _nextAggregateWindow) {
				_nextAggregateWindow = _virtualTime + _aggregateWindow * 1000L * 60;

				_aggregate.getLock();
				String query;

				try {
					// Rows arrive in entityID order, so the window message lists events in
					// insertion order.
					query = "SELECT * FROM ritdb1 WHERE entityID > " + _aggregateWindowLastEid + " ORDER BY entityID asc";
					_aggregate.startQuery(query);

				} catch (RitdbException e) {
					e.printStackTrace();
					_aggregate.releaseLock();
					return;
				}

				SystemMessage sm = new SystemMessage("", "", null, null);

				RitdbEvent event = _aggregate.getNextEvent();

				// Nothing new since the last window: the query is closed and no message is sent.
				if (event == null) {
					try {
						_aggregate.queryDone();
					} catch (RitdbException e) {
						e.printStackTrace();
					}
					_aggregate.releaseLock();
					return;
				}

				// All new events are packed into one message rather than one message per event.
				while (event != null) {
					event.copyToMessage(sm.getPayload());
					event = _aggregate.getNextEvent();
				}

				sm.setChannel(_connection._brokerId);
				sm.setApi("floorEvents");
				sm.setMessageId(Integer.toString(++_windowCount));
				sm.setTopicExtension("window/" + _connection._brokerId);

				try {
					_aggregate.queryDone();
				} catch (RitdbException e) {
					e.printStackTrace();
				}

				// The next window starts after the current counter value, not after the highest ID
				// read.
				_aggregateWindowLastEid = _aggregateEid;
				_aggregate.releaseLock();
				sendSmToCell(sm);

				// At most one window is published per tick.
				return;
			}
		}

	}

	public void close() {
		// timer and aggregate only exist when autosave / history are configured
		if (_timer != null)
			_timer.cancel();
		_archive.forEach(c -> c.close());
		if (_aggregate != null)
			_aggregate.close();
		super.close();
	}

	private void sendMemoryUsageWarning() {
	}

	/**
	 * Rows come back as one flat array, row after row, with no column names.
	 */
	private void query(SystemMessage sm) {
		SmOmap attrs = sm.nextOmap();
		String sql = null;

		// An rLinda map is turned into SQL; if parsing fails the error is logged and sql stays
		// null.
		if (attrs.containsKey("rLinda")) {
			MakeQuery query;
			try {
				query = MakeQuery.parse((SmOmap) attrs.get("rLinda"));
				sql = query.toSql();
			} catch (RlindaParseException e1) {
				logError(e1.getMessage());
				e1.printStackTrace();
			}

		} else
			sql = (String) attrs.get("sql");

		SystemMessage reply;

		// An async reply gets its header from createAsyncResponse and closes it before the data; a
		// null reply means nothing is sent.
		if (sm.isSync() == false) {
			reply = createAsyncResponse(sm, attrs, _channel);
			if (reply == null)
				return;
			reply.getPayload().end();
		} else
			reply = sm.syncReplyFrom(_channel, "sync");

		reply._payload.startArray();

		_aggregate.getLock();
		try {
			ResultSet results = _aggregate.startQuery(sql);

			while (results.next()) {
				for (int i = 1; i <= results.getMetaData().getColumnCount(); i++) {
					reply._payload.put(results.getObject(i));
				}

			}	
			_aggregate.queryDone();
			reply._payload.end();

		} catch (Exception e) {
			logError(e.getMessage());
			e.printStackTrace();
		}
		// The lock is released and the reply sent whether or not the query succeeded.
		_aggregate.releaseLock();

		sendSmToCell(reply);
	}

	/**
	 * Answers an "OQ" action with an omap holding "keys" and "values", where "values" is the flat
	 * row-by-row list.
	 */
	private void query(SystemMessage sm, SmOmap omap) {
		String sql = null;

		if (omap.containsKey("rLinda")) {
			MakeQuery query;
			try {
				query = MakeQuery.parse((SmOmap) omap.get("rLinda"));
				sql = query.toSql();
			} catch (RlindaParseException e1) {
				logError(e1.getMessage());
				e1.printStackTrace();
			}

		} else
			sql = (String) omap.get("sql");

		SystemMessage reply;

		if (sm.isSync() == false) {
			reply = createAsyncResponse(sm, omap, _channel);
			if (reply == null)
				return;
		} else {
			reply = sm.syncReplyFrom(_channel, "sync");
			reply.getPayload().startOmap(null);
		}

		_aggregate.getLock();
		try {
			ResultSet results = _aggregate.startQuery(sql);

			reply.getPayload().put("keys");

			// Without caller-supplied keys, the column names of the result are returned as the
			// keys.
			if (omap.get("keys") == null) {
				reply.getPayload().startArray();
				for (int col = 0; col < results.getMetaData().getColumnCount(); col++)
					reply._payload.put(results.getMetaData().getColumnName(col + 1));

				reply._payload.end();
			} else
				reply.getPayload().put(omap.getArray("keys"));

			reply.getPayload().put("values");
			reply.getPayload().startArray();

			while (results.next()) {
				for (int i = 1; i <= results.getMetaData().getColumnCount(); i++) {
					reply._payload.put(results.getObject(i));
				}

			}
			reply._payload.end();

			_aggregate.queryDone();

			// This second end closes the outer omap opened for the reply.
			reply._payload.end();

		} catch (Exception e) {
			logError(e.getMessage());
			e.printStackTrace();
		}
		_aggregate.releaseLock();

		sendSmToCell(reply);

	}

	/**
	 * Uploads aggregate rows up to endSequence as a separate archive container; replay mode skips
	 * it.
	 */
	private void saveAggregateWindow(Long endSequence) {
		if (_replay == true)
			return;

		try {

			long startSequence = _aggregate.getMinSequence();

			// This is the aggregate's own attribute map, so the values written below stay on the
			// aggregate after the call.
			HashMap<String, String> guruKeys = _aggregate._saveAttr;

			guruKeys.put("ri.sys.StreamType", "archive");

			guruKeys.put("CreationDateUTC",
					RitdbEvent.eventTimeToPattern((endSequence / 1000), "UTC", "yyyy-MM-dd'T'HH:mm:ss"));
			guruKeys.put("ri.sys.CreationDate",
					RitdbEvent.eventTimeToPattern((endSequence / 1000), getTimeZone(), "yyyy-MM-dd'T'HH:mm:ss"));
			guruKeys.put("ri.sys.StartTimeUTC",
					RitdbEvent.eventTimeToPattern((startSequence / 1000), "UTC", "yyyy-MM-dd'T'HH:mm:ss"));
			guruKeys.put("ri.sys.EndTimeUTC",
					RitdbEvent.eventTimeToPattern((endSequence / 1000), "UTC", "yyyy-MM-dd'T'HH:mm:ss"));
			guruKeys.put("ri.sys.StartTime",
					GuruUtilities.convertTimeZones(
							RitdbEvent.eventTimeToPattern((startSequence / 1000), "UTC", "yyyy-MM-dd'T'HH:mm:ss"),
							"yyyy-MM-dd'T'HH:mm:ss", "UTC", getTimeZone()));
			guruKeys.put("ri.sys.EndTime",
					GuruUtilities.convertTimeZones(
							RitdbEvent.eventTimeToPattern((endSequence / 1000), "UTC", "yyyy-MM-dd'T'HH:mm:ss"),
							"yyyy-MM-dd'T'HH:mm:ss", "UTC", getTimeZone()));

			// Title and name join the system ID with the local start time.
			guruKeys.put("ri.sys.Title", guruKeys.get("ri.sys.SystemID") + "_" + guruKeys.get("ri.sys.StartTime"));
			guruKeys.put("ri.sys.Name", guruKeys.get("ri.sys.SystemID") + "_" + guruKeys.get("ri.sys.StartTime"));

			String query = "SELECT * FROM ritdb1 where sequence <= " + endSequence;

			RITdbContainer window = _aggregate.saveWindow(this, query);

			window._saveAttr = guruKeys;

			if (_args.containsKey("sharedFiles"))
				if (_args.get("sharedFiles").equalsIgnoreCase("true"))
					window._guruViaFileCopy = true;

			window.saveToGuru(this, _targetGuru);

			// The temporary window container is closed once uploaded; the aggregate stays open.
			window.close();

		} catch (Exception e) {
			logError(e);

		}

	}

	public static void main(String[] args) {

		HashMap<String, String> startupArgs  = parseArgs(args);
		
		// The temp directory is created before construction, because the constructor builds its
		// paths from it.
		startupArgs.put("standalone", "true");
				
		GuruObject.createTmpDirectory(startupArgs);
		
		RITdbEventAchiverPortal client = new RITdbEventAchiverPortal(null, startupArgs);

		client.monitorInput();
	}

}
