// Stand-in for the host server's (MVP) object store error.
package core;

public class ObjectStoreException extends RuntimeException {

	public ObjectStoreException(String message) {
		super(message);
	}
}
