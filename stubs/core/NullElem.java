// Stand-in for the host server's (MVP) element model: no value.
package core;

public final class NullElem extends Element {

	private static final NullElem INSTANCE = new NullElem();

	private NullElem() {
	}

	public static NullElem getInstance() {
		return INSTANCE;
	}

	public Element clone() {
		return this;
	}

	private Object readResolve() {
		return INSTANCE;
	}
}
