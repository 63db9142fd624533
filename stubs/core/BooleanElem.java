// Stand-in for the host server's (MVP) element model: true or false.
package core;

public final class BooleanElem extends Element {

	public static final BooleanElem TRUE = new BooleanElem(true);
	public static final BooleanElem FALSE = new BooleanElem(false);

	private final boolean _value;

	private BooleanElem(boolean value) {
		_value = value;
	}

	public boolean booleanValue() {
		return _value;
	}

	public String stringValue() {
		return Boolean.toString(_value);
	}

	public Element clone() {
		return this;
	}

	private Object readResolve() {
		return _value ? TRUE : FALSE;
	}
}
