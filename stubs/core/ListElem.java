// Stand-in for the host server's (MVP) element model: an ordered list of elements.
package core;

import java.util.ArrayList;
import java.util.List;

public class ListElem extends NonterminalElem {

	private ArrayList<Element> _list = new ArrayList<>();

	synchronized List<Element> children() {
		return new ArrayList<>(_list);
	}

	synchronized List<String> childNames() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < _list.size(); i++) names.add(Integer.toString(i));
		return names;
	}

	public synchronized ListElem add(Element child) {
		_list.add(child);
		return this;
	}

	public ListElem add(String value) {
		return add(new StringElem(value));
	}

	public ListElem add(Object value) {
		return add(new ObjectElem(value));
	}

	public synchronized Element getChild(int index) {
		if (index < 0 || index >= _list.size()) throw new NoSuchElementException(Integer.toString(index));
		return _list.get(index);
	}

	public synchronized void setChild(int index, Element child) {
		getChild(index);
		_list.set(index, child);
	}

	public synchronized void addChild(int index, Element child) {
		_list.add(index, child);
	}

	public synchronized Element removeChild(int index) {
		getChild(index);
		return _list.remove(index);
	}

	public synchronized void removeChildren() {
		_list.clear();
	}

	public synchronized Element clone() {
		ListElem copy = (ListElem) super.clone();
		copy._list = new ArrayList<>();
		for (Element e : _list) copy._list.add(e.clone());
		return copy;
	}
}
