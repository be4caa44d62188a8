// Stand-in for the rtalk framework's SmArray (the maker's code is not here): an array read back from a
// message payload, a list with a read position.
package rtalk.sm;

import java.util.ArrayList;

public class SmArray {
	ArrayList<Object> _items = new ArrayList<>();
	private int _pos = 0;

	public void positionAtStart() {
		_pos = 0;
	}

	public boolean atEnd() {
		return _pos >= _items.size();
	}

	public Object getNext() {
		return _items.get(_pos++);
	}

	public boolean isEmpty() {
		return _items.isEmpty();
	}

	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> toList() {
		return (ArrayList<T>) new ArrayList<>(_items);
	}

	public String toString() {
		return _items.toString();
	}
}
