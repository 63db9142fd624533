/*
 * Checks actions whose source is a folder of printers, and actions whose events are printers put
 * into or taken out of a folder. Each test defines actions with an echo command that appends
 * expanded keywords to a fresh output file, and then starts monitoring. It then changes printers
 * and folders through Host requests and compares the lines the commands wrote. A folder in a
 * source or event is written as its path and its id, and the first test shows the stored source
 * rewritten as the folder is renamed, removed and made again. Sleeps before some checks leave time
 * for a line that must not appear.
 */
package jobs;

import static jobs.Start.awaitLines;
import static jobs.Start.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J22 and J23: folders of printers as an action's source, and printers put into or taken out of a folder as its events. */
class FoldersTest {

	@BeforeAll
	static void boot() throws Exception {
		Start.boot();
	}

	/**
	 * Logs in first, so the action belongs to that user, and does every setup step except starting
	 * monitoring, which each test does itself. The >> in the parameters appends each run's line to
	 * the file.
	 */
	private static void define(String action, String sources, String events, String parameters, Path file) {
		run("Host.Login \"alice\"");
		run("Action.As.CreateAction \"" + action + "\" true");
		run("Action.As.SetActionSources \"" + action + "\" " + sources);
		run("Action.As.SetActionEvents \"" + action + "\" " + events);
		run("Action.As.SetActionCommand {actionName: \"" + action + "\", type: \"CmdNative\", path: \"echo\", parameters: \"" + parameters + " >> " + file + "\"}");
	}

	@Test
	void aFolderSourceFollowsItsPrintersAndTheFolder() throws Exception {
		Path file = Start.output();
		// Only Paper-type alerts of printers inside folders.office count for this action.
		define("J22", "[\"PrinterDSA.Folder.Office\\u0011folders.office\"]", "[[\"category\" \"PrinterDSA.Type.Paper\"]]", "${source.name} ${event.name} ${event.state}", file);
		assertEquals("[[\"J22\" []]]", run("Action.As.StartMonitoring \"J22\""));
		String jam = "[{messageId: \"PaperJam\", locationId: \"\", severity: \"Error\"}]";
		// Of these four jams, only p1 and p4 write a line. p1 is in the folder from the start, and
		// p4 is put in before its jam. p3 is not in the folder, and p2 is taken out before its
		// jam.
		run("Host.SetAlerts \"deviceFactory.devices.p1\" " + jam);
		run("Host.SetAlerts \"deviceFactory.devices.p3\" " + jam);
		run("Host.PutInFolder \"folders.office\" [\"deviceFactory.devices.p4\"]");
		run("Host.SetAlerts \"deviceFactory.devices.p4\" " + jam);
		run("Host.TakeOutOfFolder \"folders.office\" [\"deviceFactory.devices.p2\"]");
		run("Host.SetAlerts \"deviceFactory.devices.p2\" " + jam);
		assertEquals(List.of("Lobby Laser PaperJam ACTIVE", "Lab Plotter PaperJam ACTIVE"), awaitLines(file, 2));

		// Renaming changes the path part of the action's source, while the id part stays.
		run("Host.RenameFolder \"folders.office\" \"Front Office\"");
		assertEquals("[\"PrinterDSA.Folder.Front Office\\u0011folders.office\"]", run("Action.As.GetActionSources \"J22\""));
		// The folder made with the same name after removal gets a new id, and the action's source
		// now points at that id.
		run("Host.RemoveFolder \"folders.office\"");
		assertEquals("\"folders.frontoffice\"", run("Host.MakeFolder \"folders.root\" \"Front Office\""));
		assertEquals("[\"PrinterDSA.Folder.Front Office\\u0011folders.frontoffice\"]", run("Action.As.GetActionSources \"J22\""));
		// p2, taken out earlier, counts again once it is put into the new folder.
		run("Host.PutInFolder \"folders.frontoffice\" [\"deviceFactory.devices.p2\"]");
		assertEquals("Office Color PaperJam ACTIVE", awaitLines(file, 3).get(2));

		run("Host.Login \"bob\"");
		// Another user who may not see the folder gets noAccess for this action.
		assertEquals("[[\"J22\" [\"noAccess\"]]]", run("Action.As.StartMonitoring \"J22\""));
		run("Host.Login \"alice\"");
		// Once monitoring stops, a new alert on p2, which came in through the folder, writes
		// nothing; the sleep gives a stray line time to show before the count.
		run("Action.As.StopMonitoring \"J22\"");
		run("Host.SetAlerts \"deviceFactory.devices.p2\" [{messageId: \"PaperOut\", locationId: \"\", severity: \"Warning\"}]");
		Thread.sleep(1500);
		assertEquals(3, awaitLines(file, 3).size(), "a printer that was put in leaves when monitoring stops");
	}

	@Test
	void actionsOnARemovedFolderFollowItsReturnUnlessStopped() throws Exception {
		Path file = Start.output();
		run("Host.Login null");
		run("Host.MakeFolder \"folders.root\" \"Mail Room\"");
		// room ends with the closing quote of a source string, so each literal below is closed by
		// the concatenation. jam watches one printer event, while mail uses the folder itself as a
		// FolderAlerts event.
		String room = "Folder.Mail Room\\u0011folders.mailroom\"", jam = "[[\"event\" \"PrinterDSA.PaperJam\"]]", mail = "[[\"event\" \"FolderAlerts." + room + "]]";
		// The J22 actions take the folder as their source. The J23 actions take the folder as
		// their event, with listed printers, the folder, or ALL as sources.
		String[][] actions = {{"J22 a", "[\"PrinterDSA." + room + "]", jam}, {"J22 b", "[\"PrinterDSA." + room + "]", jam}, {"J22 c", "[\"PrinterDSA." + room + "]", jam},
				{"J23 x", "[\"FolderAlerts.deviceFactory.devices.p1\" \"FolderAlerts.deviceFactory.devices.p2\"]", mail},
				{"J23 y", "[\"FolderAlerts." + room + "]", mail}, {"J23 z", "[\"FolderAlerts.ALL\"]", mail}, {"J23 w", "[\"FolderAlerts.ALL\"]", mail}};
		for (String[] action : actions) {
			run("Action.As.CreateAction \"" + action[0] + "\" true");
			run("Action.As.SetActionSources \"" + action[0] + "\" " + action[1]);
			run("Action.As.SetActionEvents \"" + action[0] + "\" " + action[2]);
			run("Action.As.SetActionCommand {actionName: \"" + action[0] + "\", type: \"CmdNative\", path: \"echo\", parameters: \"" + action[0] + " ${source.name} >> " + file + "\"}");
		}
		// x stops before the folder changes, and c and y stop after its removal. Only a, b, z and
		// w are still running when a folder named Post Room is made again.
		run("Action.As.StartMonitoring \"J22 a\" \"J22 b\" \"J22 c\" \"J23 x\" \"J23 y\" \"J23 z\" \"J23 w\"");
		run("Action.As.StopMonitoring \"J23 x\"");
		run("Host.RenameFolder \"folders.mailroom\" \"Post Room\"");
		run("Host.RemoveFolder \"folders.mailroom\"");
		run("Action.As.StopMonitoring \"J22 c\" \"J23 y\"");
		run("Host.MakeFolder \"folders.root\" \"Post Room\"");
		// A new printer put into the new folder and jammed reaches a and b through the folder
		// source, and z and w through FolderAlerts.ALL. The lines are sorted because the actions
		// write in no fixed order, and the sleep leaves room for an unwanted line before the read.
		run("Host.AddPrinter \"p22\" {category: \"Printer\", name: \"Copier\", bidiStatus: \"bidiActive\", status: {deviceStatus: []}}");
		run("Host.PutInFolder \"folders.postroom\" [\"deviceFactory.devices.p22\"]");
		run("Host.SetAlerts \"deviceFactory.devices.p22\" [{messageId: \"PaperJam\", locationId: \"\", severity: \"Error\"}]");
		Thread.sleep(1500);
		assertEquals(List.of("J22 a Copier", "J22 b Copier", "J23 w Copier", "J23 z Copier"), awaitLines(file, 4).stream().sorted().toList(),
				"every action on the folder follows it to its namesake, an action stopped meanwhile does not");
	}

	@Test
	void aUserWhoMayNotSeeTheFolderHasNoAccess() {
		run("Host.Login \"alice\"");
		run("Action.As.CreateAction \"J22 lab\" false");
		run("Action.As.SetActionSources \"J22 lab\" [\"PrinterDSA.Folder.Lab\\u0011folders.lab\"]");
		run("Action.As.SetActionCommand {actionName: \"J22 lab\", type: \"CmdNative\", path: \"true\", parameters: \"\"}");
		// The Lab folder is not visible to this user, so starting answers noAccess and the action
		// does not become monitored.
		assertEquals("[[\"J22 lab\" [\"noAccess\"]]]", run("Action.As.StartMonitoring \"J22 lab\""));
		assertFalse(run("Action.As.ListMonitoredActions").contains("J22 lab"));
	}

	@Test
	void printersPutIntoOrTakenOutOfAWatchedFolderRunTheAction() throws Exception {
		Path file = Start.output();
		// With ALL as the source and the Lab folder as the event, each printer entering or leaving
		// Lab writes its name, the event, the folder path and the folder's printer count.
		define("J23", "[\"FolderAlerts.ALL\"]", "[[\"event\" \"FolderAlerts.Folder.Lab\\u0011folders.lab\"]]",
				"${source.name} ${event.name} ${event.folderPath} ${event.folderCount}", file);
		assertEquals("[[\"J23\" []]]", run("Action.As.StartMonitoring \"J23\""));
		// Starting alone already writes one DeviceAdded line, for the printer Lab holds at that
		// point.
		assertEquals(List.of("Lab Plotter DeviceAdded Lab 2"), awaitLines(file, 1));
		// Putting p3 in raises the count to 3, and taking p4 out brings it back to 2.
		run("Host.PutInFolder \"folders.lab\" [\"deviceFactory.devices.p3\"]");
		run("Host.TakeOutOfFolder \"folders.lab\" [\"deviceFactory.devices.p4\"]");
		assertEquals(List.of("Lab Plotter DeviceAdded Lab 2", "Annex Inkjet :parallel 2 DeviceAdded Lab 3", "Lab Plotter DeviceRemoved Lab 2"), awaitLines(file, 3));
	}
}
