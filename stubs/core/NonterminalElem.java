// Stand-in for the host server's (MVP) element model: an element with children.
// Enumerations are snapshots in insertion order, so callers may change the children while they walk them.
package core;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public abstract class NonterminalElem extends Element {

	abstract List<Element> children();

	abstract List<String> childNames();

	public synchronized Enumeration getChildren() {
		return Collections.enumeration(children());
	}

	public synchronized Enumeration getChildNames() {
		return Collections.enumeration(childNames());
	}

	public synchronized int getNumChildren() {
		return children().size();
	}

	public abstract void removeChildren();

	public synchronized ElementIterator iterator() {
		return new ElementIterator(children());
	}
}
