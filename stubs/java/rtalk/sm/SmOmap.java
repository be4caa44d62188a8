// Stand-in for the rtalk framework's SmOmap (the maker's code is not here): a named ordered map of a
// message payload; keeps every key/value pair in order, repeated keys too.
package rtalk.sm;

import java.util.ArrayList;
import java.util.function.BiConsumer;

public class SmOmap {
	String _name;
	/** keys and values, alternating */
	ArrayList<Object> _items = new ArrayList<>();

	public SmOmap(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public SmOmap put(String key, Object value) {
		_items.add(key);
		_items.add(value);
		return this;
	}

	public ArrayList<String> keys() {
		ArrayList<String> keys = new ArrayList<>();
		for (int i = 0; i < _items.size(); i += 2)
			keys.add(String.valueOf(_items.get(i)));
		return keys;
	}

	/** the value of the n-th pair */
	public Object valueAt(int n) {
		return n >= 0 && 2 * n + 1 < _items.size() ? _items.get(2 * n + 1) : null;
	}

	/** every pair in order */
	public void forEach(BiConsumer<String, Object> action) {
		for (int i = 0; i < _items.size(); i += 2)
			action.accept(String.valueOf(_items.get(i)), _items.get(i + 1));
	}

	public boolean containsKey(String key) {
		return keys().contains(key);
	}

	/** the value of the first pair with this key */
	public Object get(String key) {
		return valueAt(keys().indexOf(key));
	}

	public SmArray getArray(String key) {
		return (SmArray) get(key);
	}

	public String toString() {
		StringBuilder b = new StringBuilder(_name == null ? "" : _name);
		for (int i = 0; i < _items.size(); i += 2)
			b.append(' ').append(_items.get(i)).append('=').append(valueAt(i / 2));
		return b.toString();
	}
}
