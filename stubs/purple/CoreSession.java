// Stand-in for the host server's (MVP) client session: calls into the object store.
package purple;

import core.Element;
import core.ListElem;
import core.ObjectStore;

public class CoreSession {

	CoreSession() {
	}

	public Element callRule(String name, ListElem parameters) {
		return ObjectStore.callRule(name, parameters);
	}

	public Element callMethod(String objectId, String method, ListElem parameters) {
		return ObjectStore.callMethod(objectId, method, parameters);
	}

	public void addObserver(String objectId, String eventName, CoreObserver observer) {
		ObjectStore.getObject(objectId);
		CoreServiceImpl.getInstance().addObserver(objectId, eventName, observer);
	}

	public void removeObserver(String objectId, String eventName, CoreObserver observer) {
		CoreServiceImpl.getInstance().removeObserver(objectId, eventName, observer);
	}
}
