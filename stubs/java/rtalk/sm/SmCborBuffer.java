// Stand-in for the rtalk framework's SmCborBuffer (the maker's code is not here): the payload of a
// message, an ordered list of items with a read position, sent as CBOR (jackson-dataformat-cbor).
// An omap goes out as CBOR tag 100 on an array [name, key, value, ...]; an array as a CBOR array.
package rtalk.sm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

public class SmCborBuffer {
	private static final int OMAP_TAG = 100;
	private static final CBORFactory CBOR = new CBORFactory();

	ArrayList<Object> _items = new ArrayList<>();
	private ArrayDeque<ArrayList<Object>> _open = new ArrayDeque<>();
	private int _pos = 0;

	private ArrayList<Object> current() {
		return _open.isEmpty() ? _items : _open.peek();
	}

	/** a string, number, byte array, null, SmOmap, SmArray, or a map (written as an omap) */
	public void put(Object item) {
		if (item instanceof Map) {
			SmOmap omap = new SmOmap(null);
			((Map<?, ?>) item).forEach((k, v) -> omap.put(String.valueOf(k), v));
			item = omap;
		}
		current().add(item);
	}

	public void put(String key, Object value) {
		put(key);
		put(value);
	}

	public SmOmap startOmap(String name) {
		SmOmap omap = new SmOmap(name);
		current().add(omap);
		_open.push(omap._items);
		return omap;
	}

	public void startArray() {
		SmArray array = new SmArray();
		current().add(array);
		_open.push(array._items);
	}

	/** closes the innermost open omap or array */
	public void end() {
		if (!_open.isEmpty())
			_open.pop();
	}

	public void rewind() {
		_pos = 0;
	}

	public Object peek() {
		return _pos < _items.size() ? _items.get(_pos) : null;
	}

	public Object getObject() {
		return _pos < _items.size() ? _items.get(_pos++) : null;
	}

	/** the next item when it is an omap, else null */
	public SmOmap nextOmap() {
		return peek() instanceof SmOmap ? (SmOmap) getObject() : null;
	}

	public String getString() {
		return (String) getObject();
	}

	public byte[] getByteArray() {
		return (byte[]) getObject();
	}

	public SmArray getArray() {
		return (SmArray) getObject();
	}

	static byte[] encode(List<Object> items) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (CBORGenerator gen = CBOR.createGenerator(out)) {
			writeList(gen, items);
		}
		return out.toByteArray();
	}

	private static void writeList(CBORGenerator gen, List<Object> items) throws IOException {
		gen.writeStartArray();
		for (Object item : items)
			write(gen, item);
		gen.writeEndArray();
	}

	private static void write(CBORGenerator gen, Object item) throws IOException {
		if (item == null)
			gen.writeNull();
		else if (item instanceof String)
			gen.writeString((String) item);
		else if (item instanceof Double || item instanceof Float)
			gen.writeNumber(((Number) item).doubleValue());
		else if (item instanceof Number)
			gen.writeNumber(((Number) item).longValue());
		else if (item instanceof Boolean)
			gen.writeBoolean((Boolean) item);
		else if (item instanceof byte[])
			gen.writeBinary((byte[]) item);
		else if (item instanceof SmArray)
			writeList(gen, ((SmArray) item)._items);
		else if (item instanceof SmOmap) {
			gen.writeTag(OMAP_TAG);
			ArrayList<Object> all = new ArrayList<>();
			all.add(((SmOmap) item)._name);
			all.addAll(((SmOmap) item)._items);
			writeList(gen, all);
		} else
			gen.writeString(item.toString());
	}

	static ArrayList<Object> decode(byte[] bytes) throws IOException {
		try (CBORParser parser = CBOR.createParser(bytes)) {
			parser.nextToken();
			return readList(parser);
		}
	}

	/** reads the items of the array the parser stands on */
	private static ArrayList<Object> readList(CBORParser parser) throws IOException {
		ArrayList<Object> items = new ArrayList<>();
		while (parser.nextToken() != JsonToken.END_ARRAY)
			items.add(read(parser));
		return items;
	}

	private static Object read(CBORParser parser) throws IOException {
		switch (parser.currentToken()) {
		case START_ARRAY:
			boolean omap = parser.getCurrentTag() == OMAP_TAG;
			ArrayList<Object> list = readList(parser);
			if (omap) {
				SmOmap o = new SmOmap((String) list.remove(0));
				o._items = list;
				return o;
			}
			SmArray array = new SmArray();
			array._items = list;
			return array;
		case VALUE_STRING:
			return parser.getText();
		case VALUE_NUMBER_INT:
			return parser.getLongValue();
		case VALUE_NUMBER_FLOAT:
			return parser.getDoubleValue();
		case VALUE_TRUE:
		case VALUE_FALSE:
			return parser.getBooleanValue();
		case VALUE_EMBEDDED_OBJECT:
			return parser.getBinaryValue();
		default:
			return null;
		}
	}
}
