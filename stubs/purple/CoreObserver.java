// Stand-in for the host server's (MVP) observer interface: told of a change to an object.
package purple;

import core.Element;

public interface CoreObserver {

	void event(String objectId, String eventName, Element data);
}
