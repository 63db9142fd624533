/*
 * Stores each element as both key and value of a Hashtable, so adding a duplicate keeps a single
 * entry, and accept forwards a visitor to every element.
 */
package eventManager;

import java.util.Enumeration;
import java.util.Hashtable;

public final
class EventElementCollectionImpl implements EventElementCollection {
	private Hashtable _elements = new Hashtable();

public void addElement(EventElement element) {
	synchronized(_elements) {
		_elements.put(element, element);
	}
}

public void removeElement(EventElement element) {
	try{
		synchronized(_elements) {
			_elements.remove(element);
		}
	}
	catch (Exception e) {}
}

public Enumeration enumerate() {
	synchronized(_elements) {
		return _elements.keys();
	}
}

/**
 * Walks an enumeration taken under the lock but iterated outside it; each element then dispatches
 * the visitor itself.
 */
public void accept (EventElementVisitor visitor) {
	for (Enumeration elements = enumerate(); elements.hasMoreElements();) {
		((EventElement)(elements.nextElement())).accept(visitor);
	}
}

public int numElements() {
	synchronized(_elements) {
		return _elements.size();
	}
}
}
