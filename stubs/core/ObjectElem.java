// Stand-in for the host server's (MVP) element model: holds a Java object (copies share it).
package core;

public class ObjectElem extends Element {

	private final Object _object;

	public ObjectElem(Object object) {
		_object = object;
	}

	public Object objectValue() {
		return _object;
	}
}
