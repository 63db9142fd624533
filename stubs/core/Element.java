// Stand-in for the host server's (MVP) element model: a node of the object store's tree.
package core;

import java.io.Serializable;

public abstract class Element implements Cloneable, Serializable {

	String _name;

	/** The name this element was added under in a map. */
	public String getName() {
		return _name;
	}

	public Element getChild(String name) {
		throw new NoSuchElementException(name);
	}

	public boolean hasChild(String name) {
		return false;
	}

	public void addChild(String name, Element child) {
		throw new ObjectStoreException("cannot add " + name + " to a terminal element");
	}

	public Element removeChild(String name) {
		throw new NoSuchElementException(name);
	}

	public String stringValue() {
		return null;
	}

	public int intValue() {
		return Integer.parseInt(stringValue());
	}

	public boolean booleanValue() {
		return Boolean.parseBoolean(stringValue());
	}

	public Object objectValue() {
		return null;
	}

	public ElementIterator iterator() {
		return new ElementIterator(java.util.Collections.<Element>emptyList());
	}

	/** A deep copy. */
	public Element clone() {
		try {
			return (Element) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	public String print(String header) {
		return header + ObjectStore.render(this);
	}
}
