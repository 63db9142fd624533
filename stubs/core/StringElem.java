// Stand-in for the host server's (MVP) element model: a string value (which may be null).
package core;

public class StringElem extends Element {

	private final String _value;

	public StringElem(String value) {
		_value = value;
	}

	public String stringValue() {
		return _value;
	}
}
