// Stand-in for the rtalk framework's RitdbEvent (the maker's code is not here): the rows of one entityID
// with its metadata. In a payload it is an omap "ritdbEvent": meta = omap, rows = array of
// [sequence, entityID, indexID, name, value, value2]. sequence is the event time in microseconds since
// the Unix epoch, so the reference of getEventTimeMs() is 0.
package rtalk.ritdb;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import rtalk.sm.SmArray;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;

public class RitdbEvent {
	private LinkedHashMap<String, Object> _metadata = new LinkedHashMap<>();
	private ArrayList<RitdbRow> _rows = new ArrayList<>();
	private long _eid;
	private long _sequence;
	private boolean _valid = true;

	public RitdbEvent(long entityId, long sequence) {
		_eid = entityId;
		_sequence = sequence;
	}

	/** reads the next event of the buffer; not valid when the next item is no event */
	public RitdbEvent(SmCborBuffer buffer) {
		Object next = buffer.peek();
		if (!(next instanceof SmOmap) || !"ritdbEvent".equals(((SmOmap) next).getName())) {
			_valid = false;
			return;
		}
		buffer.getObject();
		((SmOmap) ((SmOmap) next).get("meta")).forEach(_metadata::put);
		for (Object r : ((SmArray) ((SmOmap) next).get("rows")).toList()) {
			List<Object> row = ((SmArray) r).toList();
			addRow(new RitdbRow((Long) row.get(0), (Long) row.get(1), (Long) row.get(2), (String) row.get(3),
					row.get(4), row.get(5)));
		}
	}

	public void copyToMessage(SmCborBuffer buffer) {
		buffer.startOmap("ritdbEvent");
		buffer.put("meta");
		buffer.put(_metadata);
		buffer.put("rows");
		buffer.startArray();
		for (RitdbRow row : _rows) {
			buffer.startArray();
			for (Object item : new Object[] { row._sequence, row._entityId, row._indexId, row._name, row._value,
					row._value2 })
				buffer.put(item);
			buffer.end();
		}
		buffer.end();
		buffer.end();
	}

	public boolean isValid() {
		return _valid;
	}

	public void addMetadata(String key, Object value) {
		_metadata.put(key, value);
	}

	public Object getMetadataValue(String key) {
		return _metadata.get(key);
	}

	/** the first row sets the event's entityID and time */
	public void addRow(RitdbRow row) {
		if (_rows.isEmpty()) {
			_eid = row._entityId;
			_sequence = row._sequence;
		}
		_rows.add(row);
	}

	/** a row at the event's time */
	public void addRow(String name, Object value) {
		_rows.add(new RitdbRow(_sequence, _eid, 0, name, value, null));
	}

	public void forEachRow(Consumer<RitdbRow> action) {
		_rows.forEach(action);
	}

	/** the value of the row of that name, or null */
	public String getString(String name) {
		for (RitdbRow row : _rows)
			if (name.equals(row._name))
				return row._value == null ? null : String.valueOf(row._value);
		return null;
	}

	public long getEventTimeMs() {
		return _sequence / 1000;
	}

	public long getEventEid() {
		return _eid;
	}

	public static long getEventTimeReferenceMs() {
		return 0L;
	}

	public static Long eventTimeOfPattern(String date, String timeZone, String pattern) {
		return LocalDateTime.parse(date, DateTimeFormatter.ofPattern(pattern)).atZone(ZoneId.of(timeZone)).toInstant()
				.toEpochMilli() - getEventTimeReferenceMs();
	}

	public static String eventTimeToPattern(long timeMs, String timeZone, String pattern) {
		return DateTimeFormatter.ofPattern(pattern)
				.format(Instant.ofEpochMilli(timeMs + getEventTimeReferenceMs()).atZone(ZoneId.of(timeZone)));
	}
}
