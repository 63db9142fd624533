// Stand-in for the host server (MVP): reads the request syntax of the start and of its data file.
// A value is "text" (with \" \\ and backslash-u with four hex digits), true, false, null, a whole number, [a b c] or {name: value, ...};
// commas are optional and # starts a comment that runs to the end of the line.
package host;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

final class Syntax {

	private final String _text;
	private int _pos;

	private Syntax(String text) {
		_text = text;
	}

	/** One value, such as the whole data file. */
	static Element parse(String text) {
		Syntax syntax = new Syntax(text);
		Element value = syntax.value();
		if (syntax.more()) throw syntax.error("unexpected text");
		return value;
	}

	/** The values that follow a rule name in a request. */
	static ListElem parseArguments(String text) {
		Syntax syntax = new Syntax(text);
		ListElem arguments = new ListElem();
		while (syntax.more()) arguments.add(syntax.value());
		return arguments;
	}

	private boolean more() {
		while (_pos < _text.length()) {
			char c = _text.charAt(_pos);
			if (c == '#') while (_pos < _text.length() && _text.charAt(_pos) != '\n') _pos++;
			else if (Character.isWhitespace(c) || c == ',') _pos++;
			else return true;
		}
		return false;
	}

	private Element value() {
		if (!more()) throw error("a value is missing");
		char c = _text.charAt(_pos);
		if (c == '"') return new StringElem(string());
		if (c == '[') {
			_pos++;
			ListElem list = new ListElem();
			while (more() && _text.charAt(_pos) != ']') list.add(value());
			expect(']');
			return list;
		}
		if (c == '{') {
			_pos++;
			MapElem map = new MapElem();
			while (more() && _text.charAt(_pos) != '}') {
				String name = _text.charAt(_pos) == '"' ? string() : word();
				more();
				expect(':');
				map.addChild(name, value());
			}
			expect('}');
			return map;
		}
		String word = word();
		if (word.equals("true")) return BooleanElem.TRUE;
		if (word.equals("false")) return BooleanElem.FALSE;
		if (word.equals("null")) return NullElem.getInstance();
		try {
			return new IntegerElem(Integer.parseInt(word));
		} catch (NumberFormatException e) {
			throw error("not a value: " + word);
		}
	}

	private String word() {
		int start = _pos;
		while (_pos < _text.length() && (Character.isLetterOrDigit(_text.charAt(_pos)) || "_.-".indexOf(_text.charAt(_pos)) >= 0)) _pos++;
		if (start == _pos) throw error("unexpected character");
		return _text.substring(start, _pos);
	}

	private String string() {
		StringBuilder s = new StringBuilder();
		_pos++;
		while (_pos < _text.length() && _text.charAt(_pos) != '"') {
			char c = _text.charAt(_pos++);
			if (c == '\\' && _pos < _text.length()) {
				c = _text.charAt(_pos++);
				if (c == 'u' && _pos + 4 <= _text.length()) {
					c = (char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16);
					_pos += 4;
				}
			}
			s.append(c);
		}
		expect('"');
		return s.toString();
	}

	private void expect(char c) {
		if (_pos >= _text.length() || _text.charAt(_pos) != c) throw error("'" + c + "' expected");
		_pos++;
	}

	private ObjectStoreException error(String what) {
		return new ObjectStoreException(what + " at character " + (_pos + 1));
	}
}
