// Stand-in for the host server's (MVP) core service: hands out sessions and tells observers of changes,
// on the thread that made the change.
package purple;

import core.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Severity;
import logging.log;

public class CoreServiceImpl {

	private static final CoreServiceImpl INSTANCE = new CoreServiceImpl();

	private final Map<String, List<CoreObserver>> _observers = new HashMap<>();

	public static CoreServiceImpl getInstance() {
		return INSTANCE;
	}

	public CoreSession requestSession(String user) {
		return new CoreSession();
	}

	public synchronized void addObserver(String objectId, String eventName, CoreObserver observer) {
		List<CoreObserver> list = _observers.computeIfAbsent(objectId + "\n" + eventName, k -> new ArrayList<>());
		if (!list.contains(observer)) list.add(observer);
	}

	public synchronized void removeObserver(String objectId, String eventName, CoreObserver observer) {
		List<CoreObserver> list = _observers.get(objectId + "\n" + eventName);
		if (list != null) list.remove(observer);
	}

	/** Tells each observer of the object's event, on the calling thread. */
	public void notify(String objectId, String eventName, Element data) {
		List<CoreObserver> list;
		synchronized (this) {
			list = new ArrayList<>(_observers.getOrDefault(objectId + "\n" + eventName, List.of()));
		}
		for (CoreObserver observer : list) {
			try {
				observer.event(objectId, eventName, data);
			} catch (RuntimeException e) {
				log.write("host", Severity.WARNING, "observer of " + objectId + " " + eventName + " failed: ", e);
			}
		}
	}
}
