// Stand-in for the host server's (MVP) element model: named children in insertion order.
package core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapElem extends NonterminalElem {

	private LinkedHashMap<String, Element> _map = new LinkedHashMap<>();

	synchronized List<Element> children() {
		return new ArrayList<>(_map.values());
	}

	synchronized List<String> childNames() {
		return new ArrayList<>(_map.keySet());
	}

	/** Adds the child, or replaces a child of the same name in place. */
	public synchronized void addChild(String name, Element child) {
		child._name = name;
		_map.put(name, child);
	}

	public MapElem add(String name, String value) {
		addChild(name, new StringElem(value));
		return this;
	}

	public synchronized Element getChild(String name) {
		Element child = _map.get(name);
		if (child == null) throw new NoSuchElementException(name);
		return child;
	}

	public synchronized boolean hasChild(String name) {
		return _map.containsKey(name);
	}

	public synchronized Element removeChild(String name) {
		Element child = _map.remove(name);
		if (child == null) throw new NoSuchElementException(name);
		return child;
	}

	public synchronized void removeChildren() {
		_map.clear();
	}

	public synchronized Element clone() {
		MapElem copy = (MapElem) super.clone();
		copy._map = new LinkedHashMap<>();
		for (Map.Entry<String, Element> e : _map.entrySet()) copy._map.put(e.getKey(), e.getValue().clone());
		return copy;
	}
}
