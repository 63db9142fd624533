// Stand-in for the host server's (MVP) service manager: starts the Action service with the settings that it
// saved at its last shutdown, and at shutdown saves them (persistedData among them) to the settings file.
package services;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Service {

	private static File _settingsFile;

	/** The settings of the service that the context (its object) designates. */
	public static Element getServiceData(Element context) {
		return context.getChild("serviceData");
	}

	public static void startup(File settingsFile) throws IOException, ClassNotFoundException {
		_settingsFile = settingsFile;
		MapElem settings = new MapElem();
		if (settingsFile.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(settingsFile))) {
				settings = (MapElem) in.readObject();
			}
		}
		MapElem action = new MapElem().add("package", "services.action");
		action.addChild("serviceData", settings);
		MapElem services = new MapElem();
		services.addChild("Action", action);
		MapElem serviceManager = new MapElem();
		serviceManager.addChild("services", services);
		ObjectStore.getRoot().addChild("serviceManager", serviceManager);
		ObjectStore.callMethod(action, "Service", new ListElem().add("startup"));
	}

	public static void shutdown() throws IOException {
		Element action = ObjectStore.getObject("serviceManager.services.Action");
		ObjectStore.callMethod(action, "Service", new ListElem().add("shutdown"));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_settingsFile))) {
			out.writeObject(getServiceData(action));
		}
	}
}
