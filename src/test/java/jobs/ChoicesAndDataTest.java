/*
 * Checks what a client can choose from when building an action: the source types, the data keys of
 * sources, events and actions, the sources of a type, and the events with their categories. These
 * are read both through run requests and straight from the ActionService object. The tests also
 * show that source data and user data are kept apart per logged-in user, and that service settings
 * live under the service manager's entry for the Action service. The last test covers how
 * FindFolder settles a path and an id that may disagree. ObjectStore.render turns returned objects
 * into the same text form as the request answers, so all checks compare strings.
 */
package jobs;

import static jobs.Start.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import action.ActionService;

import core.ObjectStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J10-J13: what can be chosen, per-user data, the service's settings and folders by path and id. */
class ChoicesAndDataTest {

	@BeforeAll
	static void boot() throws Exception {
		Start.boot();
	}

	@Test
	void sourceTypesKeysAndAvailableSources() {
		run("Host.Login \"bob\"");
		String types = run("Action.As.GetSourceTypes");
		// The two source types may come in either order, so both orders are accepted.
		assertTrue(types.equals("[\"PrinterDSA\" \"FolderAlerts\"]") || types.equals("[\"FolderAlerts\" \"PrinterDSA\"]"), types);
		assertEquals("[\"deviceId\" \"name\" \"address\" \"ipAddress\" \"ipHostname\" \"ipxAddress\" \"port\" \"model\" \"serialNumber\" "
				+ "\"propertyTag\" \"contactName\" \"contactLocation\" \"pageCount\" \"manufacturer\"]", run("Action.As.GetSourceDataKeys \"PrinterDSA\""));
		assertEquals("[\"name\" \"state\" \"location\" \"type\" \"severity\"]", run("Action.As.GetEventDataKeys \"PrinterDSA\""));
		// An unknown source type answers an empty list, not an error.
		assertEquals("[]", run("Action.As.GetEventDataKeys \"Nothing\""));
		assertEquals("[\"name\" \"description\" \"notes\" \"sourcedata\" \"timestamp\" \"user\" \"count\" \"hostname\"]", run("Action.As.GetActionDataKeys"));

		// The next calls skip the request layer and go straight to the service, with their results
		// rendered for comparison.
		ActionService service = ActionService.getActionService();
		assertEquals("[\"PrinterDSA.deviceFactory.devices.p1\" \"PrinterDSA.deviceFactory.devices.p2\" \"PrinterDSA.deviceFactory.devices.p3\" "
				+ "\"PrinterDSA.deviceFactory.devices.p4\"]", ObjectStore.render(service.getAvailableSources("PrinterDSA")));
		// Data set here for p3 shows up as its userData in the extended list, while p1, which has
		// none set, shows the empty string.
		run("Action.As.SetSourceData \"PrinterDSA.deviceFactory.devices.p3\" \"by the window\"");
		String ex = ObjectStore.render(service.getAvailableSourcesEx("PrinterDSA", true));
		assertTrue(ex.contains("{value: \"PrinterDSA.deviceFactory.devices.p3\", name: \"Annex Inkjet :parallelPort2:\", userData: \"by the window\"}"), ex);
		assertTrue(ex.contains("{value: \"PrinterDSA.deviceFactory.devices.p1\", name: \"Lobby Laser\", userData: \"\"}"), ex);

		// Event info is a pair of lists, categories first and events second; the FolderAlerts
		// answer below has an empty category list. PaperJam carries its Type and Severity values
		// in either order, and the first category entry starts with Type or Severity.
		String info = ObjectStore.render(service.getEventInfo("PrinterDSA"));
		assertTrue(info.contains("[\"PrinterDSA.PaperJam\" \"PrinterDSA.Type=Paper\" \"PrinterDSA.Severity=Error\"]")
				|| info.contains("[\"PrinterDSA.PaperJam\" \"PrinterDSA.Severity=Error\" \"PrinterDSA.Type=Paper\"]"), info);
		assertTrue(info.contains("\"PrinterDSA.DeviceNotResponding\""), info);
		assertTrue(info.matches("\\[\\[\\[\"PrinterDSA\\.(Type|Severity)\" .*"), info);
		assertEquals("[[] [\"FolderAlerts.DeviceTransition\"]]", ObjectStore.render(service.getEventInfo("FolderAlerts")));
	}

	@Test
	void eachUserSeesOnlyItsOwnData() {
		run("Host.Login \"alice\"");
		// One request sets several source/value pairs at once and answers null.
		assertEquals("null", run("Action.As.SetSourceData \"PrinterDSA.deviceFactory.devices.p1\" \"front desk\" \"PrinterDSA.deviceFactory.devices.p2\" \"upstairs\""));
		assertEquals("null", run("Action.As.SetUserData \"columns\" \"name,state\""));
		// The get answers each asked-for source followed by its data, with the empty string for a
		// source that has none set.
		assertEquals("[\"PrinterDSA.deviceFactory.devices.p2\" \"upstairs\" \"PrinterDSA.deviceFactory.devices.p4\" \"\"]",
				run("Action.As.GetSourceData \"PrinterDSA.deviceFactory.devices.p2\" \"PrinterDSA.deviceFactory.devices.p4\""));
		assertEquals("[\"columns\" \"name,state\"]", run("Action.As.GetUserData \"columns\""));
		// Another user sees none of the first user's source or user data; both come back empty.
		run("Host.Login \"bob\"");
		assertEquals("[\"PrinterDSA.deviceFactory.devices.p2\" \"\"]", run("Action.As.GetSourceData \"PrinterDSA.deviceFactory.devices.p2\""));
		assertEquals("[\"columns\" \"\"]", run("Action.As.GetUserData \"columns\""));
		// The second user's value for the same key does not replace the first user's value, as the
		// read after switching back shows.
		run("Action.As.SetUserData \"columns\" \"name\"");
		run("Host.Login \"alice\"");
		assertEquals("[\"columns\" \"name,state\"]", run("Action.As.GetUserData \"columns\""));
	}

	@Test
	void serviceSettingsGoThroughTheServiceManager() {
		// An unset service setting answers the empty string, quoted.
		assertEquals("\"\"", run("Action.As.GetServiceData \"saveCommands\""));
		assertEquals("null", run("Action.As.SetServiceData \"saveCommands\" \"true\""));
		assertEquals("\"true\"", run("Action.As.GetServiceData \"saveCommands\""));
		// Reading through services.Service on the serviceManager.services.Action object shows the
		// setting stored under the service manager's entry.
		assertEquals("{saveCommands: \"true\"}", ObjectStore.render(services.Service.getServiceData(ObjectStore.getObject("serviceManager.services.Action"))));
	}

	@Test
	void findFolderByPathAndId() {
		// A path and an id that agree answer both.
		assertEquals("{id: \"folders.annex\", path: \"Office\\\\Annex\"}", run("Action.As.FindFolder \"Office\\\\Annex\" \"folders.annex\""));
		// With a stale path but a known id, the id wins and the folder's current path is answered.
		assertEquals("{id: \"folders.annex\", path: \"Office\\\\Annex\"}", run("Action.As.FindFolder \"Office\\\\Old Annex\" \"folders.annex\""));
		// A path that names a different folder than the id gives pathIdConflict, with the asked
		// path, the id's current path and the folder found at the asked path.
		assertEquals("{message: [\"pathIdConflict\" \"Lab\" \"Office\\\\Annex\" \"Lab\"]}", run("Action.As.FindFolder \"Lab\" \"folders.annex\""));
		// An unknown id whose path still exists answers the folder at that path together with a
		// deleteAndAddBack message.
		assertEquals("{id: \"folders.lab\", path: \"Lab\", message: [\"deleteAndAddBack\" \"Lab\" \"Lab\"]}", run("Action.As.FindFolder \"Lab\" \"folders.gone\""));
		// When neither the path nor the id is found, only a deleted message is answered.
		assertEquals("{message: [\"deleted\" \"Gone\"]}", run("Action.As.FindFolder \"Gone\" \"folders.gone\""));
		// The text null for both arguments gives an empty map.
		assertEquals("{}", run("Action.As.FindFolder \"null\" \"null\""));
	}
}
