// Stand-in for the host server's (MVP) element model: walks a snapshot of an element's children.
package core;

import java.util.Iterator;
import java.util.List;

public class ElementIterator {

	private final Iterator<Element> _children;

	ElementIterator(List<Element> children) {
		_children = children.iterator();
	}

	public boolean hasNext() {
		return _children.hasNext();
	}

	public Element next() {
		return _children.next();
	}
}
