// Stand-in for the rtalk framework's RITdbContainer (the maker's code is not here): one RITdb file, its
// table ritdb1, one insert transaction at a time, a query walked row by row or event by event, and
// storing the file in the guru object store.
package rtalk.ritdb;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SystemMessage;

public class RITdbContainer {
	public File _srcFile;
	public File _dbFile;
	public boolean _indexed = false;
	public boolean _clearOnOpen = false;
	public boolean _guruViaFileCopy = false;
	public HashMap<String, String> _saveAttr = new HashMap<>();
	public String _monitorChannel;
	public long _beginTime = 0;
	public long _endTime = 0;
	public PreparedStatement _prepStatement;
	private RtalkAppPortal _portal;
	private Connection _conn;
	private ResultSet _results;
	private RitdbRow _lastRow;
	private boolean _backedUp = false;
	private final ReentrantLock _lock = new ReentrantLock();

	public RITdbContainer(RtalkAppPortal portal) {
		_portal = portal;
	}

	/** opens the file, creating it and its table when absent */
	public void openDb() throws RitdbException {
		_dbFile = _srcFile;
		_conn = RITdbUtilities.openDb(_dbFile, _portal);
		if (_conn == null)
			throw new RitdbException("cannot open " + _dbFile, null);
		execute("CREATE TABLE IF NOT EXISTS ritdb1(sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value, value2)");
		if (_clearOnOpen)
			execute("DELETE FROM ritdb1");
		if (_indexed)
			execute("CREATE INDEX IF NOT EXISTS ritdb1_eid ON ritdb1(entityID)");
	}

	private void execute(String sql) throws RitdbException {
		try (Statement st = _conn.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new RitdbException(sql, e);
		}
	}

	public void beginInsert() {
		try {
			_conn.setAutoCommit(false);
			_prepStatement = _conn.prepareStatement(
					"INSERT INTO ritdb1(sequence, entityID, indexID, name, value, value2) VALUES (?,?,?,?,?,?)");
		} catch (SQLException e) {
			_portal.logError(e);
		}
	}

	public void endInsert() {
		try {
			_prepStatement.close();
			_conn.commit();
			_conn.setAutoCommit(true);
		} catch (SQLException e) {
			_portal.logError(e);
		}
	}

	public ResultSet startQuery(String sql) throws RitdbException {
		try {
			_backedUp = false;
			_results = _conn.createStatement().executeQuery(sql);
			return _results;
		} catch (SQLException e) {
			throw new RitdbException(sql, e);
		}
	}

	/** the next row of the query, null at its end */
	public RitdbRow getNextRow() {
		if (_backedUp) {
			_backedUp = false;
			return _lastRow;
		}
		try {
			if (_results == null || !_results.next())
				return null;
			_lastRow = new RitdbRow(_results.getLong("sequence"), _results.getLong("entityID"),
					_results.getLong("indexID"), _results.getString("name"), _results.getObject("value"),
					_results.getObject("value2"));
			return _lastRow;
		} catch (SQLException e) {
			_portal.logError(e);
			return null;
		}
	}

	/** the last row is read again next time */
	public void backup() {
		_backedUp = true;
	}

	/** the rows of the next entityID of the query, null at its end */
	public RitdbEvent getNextEvent() {
		RitdbRow row = getNextRow();
		if (row == null)
			return null;
		RitdbEvent event = new RitdbEvent(row._entityId, row._sequence);
		event.addRow(row);
		while ((row = getNextRow()) != null) {
			if (row._entityId != event.getEventEid()) {
				backup();
				break;
			}
			event.addRow(row);
		}
		return event;
	}

	public void queryDone() throws RitdbException {
		try {
			if (_results != null)
				_results.getStatement().close();
			_results = null;
		} catch (SQLException e) {
			throw new RitdbException("queryDone", e);
		}
	}

	private long queryLong(String sql) throws RitdbException {
		try (Statement st = _conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.getLong(1);
		} catch (SQLException e) {
			throw new RitdbException(sql, e);
		}
	}

	public long getMaxEid() throws RitdbException {
		return queryLong("SELECT MAX(entityID) FROM ritdb1");
	}

	public long getMinSequence() throws RitdbException {
		return queryLong("SELECT MIN(sequence) FROM ritdb1");
	}

	/** drops the rows older than that time in seconds */
	public void roll(long seconds) {
		try {
			execute("DELETE FROM ritdb1 WHERE sequence < " + seconds * 1000000L);
		} catch (RitdbException e) {
			_portal.logError(e);
		}
	}

	/** a new container file holding the rows the query selects */
	public RITdbContainer saveWindow(RtalkAppPortal portal, String sql) throws RitdbException {
		RITdbContainer window = new RITdbContainer(portal);
		window._srcFile = new File(_dbFile.getPath() + "_window");
		window._clearOnOpen = true;
		window.openDb();
		window.beginInsert();
		startQuery(sql);
		for (RitdbRow row = getNextRow(); row != null; row = getNextRow())
			row.insert(window._prepStatement);
		queryDone();
		window.endInsert();
		return window;
	}

	/** stores the file in guru with its time span as ri.sys.StartTime and ri.sys.EndTime */
	public void snapshot(RtalkAppPortal portal, String channel) {
		String pattern = "yyyy-MM-dd'T'HH:mm:ss";
		_saveAttr.put("ri.sys.StartTime", RitdbEvent.eventTimeToPattern(_beginTime, portal.getTimeZone(), pattern));
		_saveAttr.put("ri.sys.EndTime", RitdbEvent.eventTimeToPattern(_endTime, portal.getTimeZone(), pattern));
		try {
			saveToGuru(portal, channel);
		} catch (Exception e) {
			portal.logError(e);
		}
	}

	/** sends the file (or, with _guruViaFileCopy, its path) with _saveAttr to the guru on channel */
	public void saveToGuru(RtalkAppPortal portal, String channel) throws Exception {
		SystemMessage sm = new SystemMessage(channel, "action", null, null);
		sm.getPayload().startOmap("OS");
		sm.getPayload().put("attributes");
		sm.add(_saveAttr);
		sm.getPayload().end();
		sm.getPayload().put(_guruViaFileCopy ? _dbFile.getAbsolutePath() : Files.readAllBytes(_dbFile.toPath()));
		if (portal.sendSyncSmToCell(sm, null) == null)
			throw new Exception("guru on " + channel + " did not store " + _dbFile);
	}

	public void getLock() {
		_lock.lock();
	}

	public void releaseLock() {
		if (_lock.isHeldByCurrentThread())
			_lock.unlock();
	}

	public void close() {
		try {
			if (_conn != null)
				_conn.close();
		} catch (SQLException e) {
			_portal.logError(e);
		}
	}
}
