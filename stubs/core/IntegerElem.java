// Stand-in for the host server's (MVP) element model: a whole number.
package core;

public class IntegerElem extends Element {

	private final int _value;

	public IntegerElem(int value) {
		_value = value;
	}

	public int intValue() {
		return _value;
	}

	public String stringValue() {
		return Integer.toString(_value);
	}
}
