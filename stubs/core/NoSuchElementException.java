// Stand-in for the host server's (MVP) error for a child, object or rule that is not there.
package core;

public class NoSuchElementException extends RuntimeException {

	public NoSuchElementException(String name) {
		super("no such element: " + name);
	}
}
