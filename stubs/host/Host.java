// Stand-in for the host server (MVP): its own rules and object methods, and the requests through which it
// learns what its printers, folders and users do (its printers are devices; here they are data that a request
// changes). Each change tells the observers on the thread that made it.
package host;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;

import purple.CoreObserver;
import purple.CoreServiceImpl;

public final class Host {

	private static final String DEVICES = "deviceFactory.devices";
	private static final String FOLDERS = "folders";
	private static final String USERS = "accounts.users";

	private static String _currentUser;

	private Host() {
	}

	/** Loads the printers, folders, users and alert catalogue, then starts the Action service. */
	public static void boot(File dataFile, File settingsFile) throws IOException, ClassNotFoundException {
		ObjectStore.setRoot((MapElem) Syntax.parse(Files.readString(dataFile.toPath())));
		_currentUser = null;
		services.Service.startup(settingsFile);
	}

	public static void shutdown() throws IOException {
		services.Service.shutdown();
	}

	/** A request of the start: a rule name and its arguments. */
	public static Element request(String line) {
		String[] parts = line.trim().split("\\s+", 2);
		return ObjectStore.callRule(parts[0], Syntax.parseArguments(parts.length > 1 ? parts[1] : ""));
	}

	public static Element rule(String name, ListElem args) {
		switch (name) {
		case "GetDevices":
			return ids(DEVICES);
		case "GetFolders":
			for (Enumeration e = ((MapElem) ObjectStore.getObject(FOLDERS)).getChildren(); e.hasMoreElements();) {
				Element folder = (Element) e.nextElement();
				if (parentOf(folder) == null) return new StringElem(FOLDERS + "." + folder.getName());
			}
			throw new NoSuchElementException("root folder");
		case "GetAccounts":
			return new StringElem("accounts");
		case "GetCurrentUser":
			if (_currentUser == null) throw new ObjectStoreException("nobody is logged in");
			return new StringElem(_currentUser);
		case "DeviceStatusPossibleValues":
			return ObjectStore.getObject("alertCatalogue").clone();
		case "AddObserver":
			ObjectStore.getObject(arg(args, 0));
			CoreServiceImpl.getInstance().addObserver(arg(args, 0), arg(args, 1), (CoreObserver) args.getChild(2).objectValue());
			return NullElem.getInstance();
		case "RemoveObserver":
			ObjectStore.getObject(arg(args, 0));
			CoreServiceImpl.getInstance().removeObserver(arg(args, 0), arg(args, 1), (CoreObserver) args.getChild(2).objectValue());
			return NullElem.getInstance();
		case "Host.SetAlerts":
			ObjectStore.getObject(arg(args, 0)).getChild("status").addChild("deviceStatus", args.getChild(1));
			return tell(arg(args, 0), "deviceStatus", args.getChild(1));
		case "Host.SetBidiStatus":
			ObjectStore.getObject(arg(args, 0)).addChild("bidiStatus", args.getChild(1));
			return tell(arg(args, 0), "bidiStatus", args.getChild(1));
		case "Host.AddPrinter":
			ObjectStore.getObject(DEVICES).addChild(arg(args, 0), args.getChild(1));
			tell("deviceFactory", "newDevice", new StringElem(DEVICES + "." + arg(args, 0)));
			return new StringElem(DEVICES + "." + arg(args, 0));
		case "Host.RemovePrinter":
			return removePrinter(arg(args, 0));
		case "Host.PutInFolder":
		case "Host.TakeOutOfFolder":
			return moveDevices(name.equals("Host.PutInFolder"), arg(args, 0), (ListElem) args.getChild(1));
		case "Host.MakeFolder":
			return makeFolder(arg(args, 0), arg(args, 1));
		case "Host.RenameFolder":
			ObjectStore.getObject(arg(args, 0)).addChild("name", args.getChild(1));
			return tell(arg(args, 0), "folderNameChanged", args.getChild(1));
		case "Host.RemoveFolder":
			return removeFolder(arg(args, 0));
		case "Host.Login":
			String user = arg(args, 0);
			if (user != null) ObjectStore.getObject(USERS + "." + user);
			_currentUser = user == null ? null : USERS + "." + user;
			return NullElem.getInstance();
		default:
			throw new NoSuchElementException("rule " + name);
		}
	}

	/** A host method of the object, or null where the host has none of that name. */
	public static Element method(Element object, String method, ListElem args) {
		switch (method) {
		case "getName":
			return object.getChild("name");
		case "getUsers":
			return ids(USERS);
		case "isFolderAccessible":
			for (Enumeration e = ((ListElem) object.getChild("folders")).getChildren(); e.hasMoreElements();) {
				if (((Element) e.nextElement()).stringValue().equals(arg(args, 0))) return BooleanElem.TRUE;
			}
			return BooleanElem.FALSE;
		case "getFolders":
			ListElem children = new ListElem();
			String id = FOLDERS + "." + object.getName();
			for (Enumeration e = ((MapElem) ObjectStore.getObject(FOLDERS)).getChildren(); e.hasMoreElements();) {
				Element folder = (Element) e.nextElement();
				if (id.equals(parentOf(folder))) children.add(FOLDERS + "." + folder.getName());
			}
			return children;
		case "getParentFolder":
			if (parentOf(object) == null) throw new NoSuchElementException("parent of the root folder");
			return new StringElem(parentOf(object));
		case "getDevices":
			return object.getChild("devices").clone();
		case "getDeviceCount":
			return new IntegerElem(((MapElem) object.getChild("devices")).getNumChildren());
		case "getTransportAddress":
			return object.getChild("transportAddresses").getChild(arg(args, 0));
		case "getDisplayString":
			return new StringElem(object.getChild("address").stringValue() + "(" + object.getChild("hostname").stringValue() + ")");
		case "GetService":
			return object.getChild("services").getChild(arg(args, 0));
		default:
			return null;
		}
	}

	private static String arg(ListElem args, int index) {
		return args.getChild(index).stringValue();
	}

	private static ListElem ids(String parentId) {
		ListElem ids = new ListElem();
		for (Enumeration e = ((MapElem) ObjectStore.getObject(parentId)).getChildNames(); e.hasMoreElements();) {
			ids.add(parentId + "." + e.nextElement());
		}
		return ids;
	}

	private static String parentOf(Element folder) {
		return folder.hasChild("parent") ? folder.getChild("parent").stringValue() : null;
	}

	private static Element tell(String objectId, String eventName, Element data) {
		CoreServiceImpl.getInstance().notify(objectId, eventName, data);
		return NullElem.getInstance();
	}

	private static Element moveDevices(boolean putIn, String folderId, ListElem deviceIds) {
		MapElem devices = (MapElem) ObjectStore.getObject(folderId).getChild("devices");
		for (Enumeration e = deviceIds.getChildren(); e.hasMoreElements();) {
			String deviceId = ((Element) e.nextElement()).stringValue();
			ObjectStore.getObject(deviceId);
			if (putIn) devices.addChild(deviceId, new StringElem(deviceId));
			else devices.removeChild(deviceId);
		}
		return tell(folderId, putIn ? "newDevices" : "devicesRemoved", deviceIds);
	}

	/** Takes the printer out of its folders, then out of the host. */
	private static Element removePrinter(String deviceId) {
		ObjectStore.getObject(deviceId);
		for (Enumeration e = ((MapElem) ObjectStore.getObject(FOLDERS)).getChildren(); e.hasMoreElements();) {
			Element folder = (Element) e.nextElement();
			if (folder.getChild("devices").hasChild(deviceId)) {
				moveDevices(false, FOLDERS + "." + folder.getName(), new ListElem().add(deviceId));
			}
		}
		ObjectStore.getObject(DEVICES).removeChild(deviceId.substring(DEVICES.length() + 1));
		return tell("deviceFactory", "deviceRemoved", new StringElem(deviceId));
	}

	private static Element makeFolder(String parentId, String name) {
		ObjectStore.getObject(parentId);
		MapElem folders = (MapElem) ObjectStore.getObject(FOLDERS);
		String stem = name.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
		if (stem.isEmpty()) stem = "folder";
		String key = stem;
		for (int n = 2; folders.hasChild(key); n++) key = stem + n;
		MapElem folder = new MapElem().add("name", name).add("parent", parentId);
		folder.addChild("devices", new MapElem());
		folders.addChild(key, folder);
		tell(parentId, "newFolder", new StringElem(FOLDERS + "." + key));
		return new StringElem(FOLDERS + "." + key);
	}

	/** Removes the folder and the folders under it, telling each first. */
	private static Element removeFolder(String folderId) {
		for (Enumeration e = ((ListElem) method(ObjectStore.getObject(folderId), "getFolders", null)).getChildren(); e.hasMoreElements();) {
			removeFolder(((Element) e.nextElement()).stringValue());
		}
		tell(folderId, "folderBeingRemoved", new StringElem(folderId));
		ObjectStore.getObject(FOLDERS).removeChild(folderId.substring(FOLDERS.length() + 1));
		return NullElem.getInstance();
	}
}
