/*
 * Checks how printer alerts, set through Host requests, reach monitored actions and run their echo
 * command, whose expanded keywords are appended as lines to a fresh output file. The monitor
 * helper creates, configures and starts a private action in one go. Each test then changes a
 * printer's alerts, bidi status or presence on the host and compares the written lines with the
 * expected ones. Sleeps come before checks that must show no further line arrives. The tests cover
 * repeats and clearing of an alert, categories, input filter scripts built from WaitUntil, IfThen,
 * While and blocks, stopping a running filter, and printers added and removed. The last test reads
 * source data straight through EventManager requests.
 */
package jobs;

import static jobs.Start.awaitLines;
import static jobs.Start.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eventManager.EventSourceRegistryImpl;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J14 and J17-J20: printer alerts run the action's native command. */
class PrinterAlertsTest {

	@BeforeAll
	static void boot() throws Exception {
		// Logs in once for the class, so every action created here is private to that user.
		Start.boot();
		run("Host.Login \"alice\"");
	}

	/** Creates a monitored action whose native command appends the parameters to the file. */
	private static void monitor(String action, String sources, String events, String filter, String parameters, Path file) {
		run("Action.As.CreateAction \"" + action + "\" false");
		run("Action.As.SetActionSources \"" + action + "\" " + sources);
		run("Action.As.SetActionEvents \"" + action + "\" " + events);
		if (filter != null) run("Action.As.SetActionInputFilter {actionName: \"" + action + "\", script: \"" + filter.replace("\"", "\\\"") + "\"}");
		run("Action.As.SetActionCommand {actionName: \"" + action + "\", type: \"CmdNative\", path: \"echo\", parameters: \"" + parameters + " >> " + file + "\"}");
		assertEquals("[[\"" + action + "\" []]]", run("Action.As.StartMonitoring \"" + action + "\""));
	}

	@Test
	void anAlertRunsTheNativeCommandOnceAndAgainWhenCleared() throws Exception {
		Path file = Start.output();
		monitor("J14", "[\"PrinterDSA.deviceFactory.devices.p1\"]", "[[\"event\" \"PrinterDSA.PaperJam\"]]", null,
				"${source.name} ${event.name} ${event.state} ${action.name} ${action.count}", file);
		// Starting an action that is already monitored still answers an empty error list.
		assertEquals("[[\"J14\" []]]", run("Action.As.StartMonitoring \"J14\""));
		String jam = "Host.SetAlerts \"deviceFactory.devices.p1\" [{messageId: \"PaperJam\", locationId: \"tray 2\", severity: \"Error\"}]";
		// The same jam set twice writes one line. Setting Ready clears it, writing CLEARED with
		// count 0, and the jam set again writes ACTIVE with count 1.
		run(jam);
		run(jam);
		run("Host.SetAlerts \"deviceFactory.devices.p1\" [{messageId: \"Ready\", locationId: \"\", severity: \"Ready\"}]");
		run(jam);
		assertEquals(List.of("Lobby Laser PaperJam ACTIVE J14 1", "Lobby Laser PaperJam CLEARED J14 0", "Lobby Laser PaperJam ACTIVE J14 1"), awaitLines(file, 3));
	}

	@Test
	void actionKeywordsAndUnknownOnes() throws Exception {
		Path file = Start.output();
		// The quotes, comma and dollar sign in this source data come out unchanged in the echoed
		// line.
		run("Action.As.SetSourceData \"PrinterDSA.deviceFactory.devices.p3\" \"by the \\\"east\\\" window, $5\"");
		monitor("J14 keywords", "[\"PrinterDSA.deviceFactory.devices.p3\"]", "[[\"event\" \"PrinterDSA.PaperJam\"]]", null,
				"${action.user}/${action.description}/${action.sourcedata}/${action.hostname}/${event.nothing}/${source.address}", file);
		run("Host.SetAlerts \"deviceFactory.devices.p3\" [{messageId: \"PaperJam\", locationId: \"\", severity: \"Error\"}]");
		// action.description, which has no value, and the unknown event.nothing both become N/A.
		// The parentheses of source.address come out preceded by backslashes.
		assertEquals(List.of("alice/N/A/by the \"east\" window, $5/" + java.net.InetAddress.getLocalHost().getHostName() + "/N/A/127.0.0.23\\(annex-ps\\)"),
				awaitLines(file, 1));
	}

	@Test
	void eventsByCategoryAndThePrinterThatStopsAnswering() throws Exception {
		Path file = Start.output();
		// Events are chosen by category, Paper type or Error severity. On p2, TonerLow is neither
		// and writes nothing, while PaperOut is a paper alert and writes.
		monitor("J17", "[\"PrinterDSA.deviceFactory.devices.p2\" \"PrinterDSA.deviceFactory.devices.p3\"]",
				"[[\"category\" \"PrinterDSA.Type.Paper\"] [\"category\" \"PrinterDSA.Severity.Error\"]]", null,
				"${source.name} ${event.name} ${event.state} ${event.type} ${event.severity}", file);
		run("Host.SetAlerts \"deviceFactory.devices.p2\" [{messageId: \"TonerLow\", locationId: \"\", severity: \"Warning\"} "
				+ "{messageId: \"PaperOut\", locationId: \"tray 1\", severity: \"Warning\"}]");
		// p3 going bidiInactive raises DeviceNotResponding with type OtherAlerts and severity
		// Error. Coming back clears it, and the repeated bidiActive adds no line.
		run("Host.SetBidiStatus \"deviceFactory.devices.p3\" \"bidiInactive\"");
		run("Host.SetBidiStatus \"deviceFactory.devices.p3\" \"bidiActive\"");
		run("Host.SetBidiStatus \"deviceFactory.devices.p3\" \"bidiActive\"");
		assertEquals(List.of("Office Color PaperOut ACTIVE Paper Warning", "Annex Inkjet :parallel 2 DeviceNotResponding ACTIVE OtherAlerts Error",
				"Annex Inkjet :parallel 2 DeviceNotResponding CLEARED OtherAlerts Error"), awaitLines(file, 3));
		Thread.sleep(1500);
		assertEquals(3, awaitLines(file, 3).size(), "a printer that answers again is cleared once");
	}

	@Test
	void inputFilterWaitsAndTestsEventAndSourceData() throws Exception {
		Path file = Start.output();
		// The filter holds each Cover event 2 s, then passes only active events from a source
		// whose model is one of the two named; p1 passes and p4 does not.
		monitor("J18", "[\"PrinterDSA.deviceFactory.devices.p1\" \"PrinterDSA.deviceFactory.devices.p4\"]", "[[\"category\" \"PrinterDSA.Type.Cover\"]]",
				"{ WaitUntil(TimeIsAfter(2)) IfThen(And(EventDataIs(\"state\", \"ACTIVE\"), Or(SourceDataIs(\"model\", \"LaserJet 4\"), "
						+ "SourceDataIs(\"model\", \"Ink 3\")))) Distribute }",
				"${source.name} ${event.name} ${event.state}", file);
		Path nested = Start.output();
		// This WaitUntil sits in a block inside an IfThen rather than at the top of the script.
		monitor("J18 nested wait", "[\"PrinterDSA.deviceFactory.devices.p1\"]", "[[\"event\" \"PrinterDSA.CoverOpen\"]]",
				"IfThen(EventDataIs(\"state\", \"ACTIVE\")) {WaitUntil(TimeIsAfter(2)) Distribute}", "${source.name} ${event.name}", nested);
		long start = System.currentTimeMillis();
		String open = "[{messageId: \"CoverOpen\", locationId: \"front\", severity: \"Error\"}]";
		run("Host.SetAlerts \"deviceFactory.devices.p1\" " + open);
		run("Host.SetAlerts \"deviceFactory.devices.p4\" " + open);
		assertEquals(List.of("Lobby Laser CoverOpen ACTIVE"), awaitLines(file, 1));
		// At least 2000 ms since the alerts were set shows the WaitUntil held the event.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(List.of("Lobby Laser CoverOpen"), awaitLines(nested, 1), "a WaitUntil in a block inside an IfThen goes on");
		// The sleep leaves time for a line from p4, which must not appear.
		Thread.sleep(1500);
		assertEquals(1, awaitLines(file, 1).size(), "p4 is not a LaserJet 4 or an Ink 3");
	}

	@Test
	void whileTheAlertStaysTheCommandRepeatsAndCounts() throws Exception {
		Path file = Start.output();
		// Three While filters on the same TonerLow alert: a plain one, one inside an IfThen, and
		// one after a WaitUntil in a block. Each Distribute pass writes the count, which rises by
		// one per repeat.
		monitor("J18 while", "[\"PrinterDSA.deviceFactory.devices.p4\"]", "[[\"event\" \"PrinterDSA.TonerLow\"]]",
				"While(EventDataIs(\"state\", \"ACTIVE\")) Distribute", "${event.name} ${action.count}", file);
		Path ifThenWhile = Start.output(), waitThenWhile = Start.output();
		monitor("J18 if while", "[\"PrinterDSA.deviceFactory.devices.p4\"]", "[[\"event\" \"PrinterDSA.TonerLow\"]]",
				"IfThen(EventDataIs(\"state\", \"ACTIVE\")) While(EventDataIs(\"state\", \"ACTIVE\")) Distribute", "${event.name} ${action.count}", ifThenWhile);
		monitor("J18 wait while", "[\"PrinterDSA.deviceFactory.devices.p4\"]", "[[\"event\" \"PrinterDSA.TonerLow\"]]",
				"{WaitUntil(TimeIsAfter(2)) While(EventDataIs(\"state\", \"ACTIVE\")) Distribute}", "${event.name} ${action.count}", waitThenWhile);
		run("Host.SetAlerts \"deviceFactory.devices.p4\" [{messageId: \"TonerLow\", locationId: \"\", severity: \"Warning\"}]");
		assertEquals(List.of("TonerLow 1", "TonerLow 2", "TonerLow 3"), awaitLines(file, 3).subList(0, 3));
		assertEquals(List.of("TonerLow 1", "TonerLow 2"), awaitLines(ifThenWhile, 2).subList(0, 2), "a While inside an IfThen repeats");
		assertEquals(List.of("TonerLow 1", "TonerLow 2"), awaitLines(waitThenWhile, 2).subList(0, 2), "a While after a WaitUntil repeats");
		// Clearing all alerts ends the While loops; at most one more line may come from a pass
		// already under way.
		run("Host.SetAlerts \"deviceFactory.devices.p4\" []");
		int stopped = awaitLines(file, 3).size();
		Thread.sleep(3000);
		assertTrue(awaitLines(file, 3).size() <= stopped + 1);
	}

	@Test
	void stopMonitoringEndsAFilterThatIsRunning() throws Exception {
		Path file = Start.output();
		// p7 is added fresh and given an empty status list.
		run("Host.AddPrinter \"p7\" {category: \"Printer\", name: \"Stop One\", bidiStatus: \"bidiActive\", status: {deviceStatus: []}}");
		monitor("J18 stop", "[\"PrinterDSA.deviceFactory.devices.p7\"]", "[[\"event\" \"PrinterDSA.PaperJam\"]]",
				"{Distribute Distribute Distribute}", "${event.name}", file);
		run("Host.SetAlerts \"deviceFactory.devices.p7\" [{messageId: \"PaperJam\", locationId: \"\", severity: \"Error\"}]");
		Thread.sleep(1500);
		run("Action.As.StopMonitoring \"J18 stop\"");
		Thread.sleep(2500);
		assertTrue(awaitLines(file, 1).size() < 3, "each Distribute takes a second; the one running when monitoring stops is the last");
	}

	@Test
	void printersAddedToTheHostJoinAllAndRemovedOnesLeave() throws Exception {
		Path file = Start.output();
		// J19 watches ALL, while J19 two names p9 and p8 before they exist and is stopped at once.
		monitor("J19", "[\"PrinterDSA.ALL\"]", "[[\"event\" \"PrinterDSA.CoverOpen\"]]", null, "${source.deviceId} ${source.name} ${event.name}", file);
		monitor("J19 two", "[\"PrinterDSA.deviceFactory.devices.p9\" \"PrinterDSA.deviceFactory.devices.p8\"]", "[[\"event\" \"PrinterDSA.CoverOpen\"]]", null, "${source.deviceId} ${source.name} ${event.name}", file);
		run("Action.As.StopMonitoring \"J19 two\"");
		// Adding p9 answers its id. Its initial CoverOpen reaches J19 through ALL, and p9 now has
		// a source element in the registry.
		assertEquals("\"deviceFactory.devices.p9\"", run("Host.AddPrinter \"p9\" {category: \"Printer\", name: \"New One\", bidiStatus: \"bidiActive\", "
				+ "status: {deviceStatus: [{messageId: \"CoverOpen\", locationId: \"front\", severity: \"Error\"}]}}"));
		assertEquals(List.of("deviceFactory.devices.p9 New One CoverOpen"), awaitLines(file, 1));
		assertNotNull(EventSourceRegistryImpl.getRegistry().getSourceElement("PrinterDSA.deviceFactory.devices.p9", false));
		run("Host.AddPrinter \"p90\" {category: \"Printer\", name: \"Ninety\", bidiStatus: \"bidiActive\", status: {deviceStatus: []}}");
		Path waited = Start.output();
		// p90 has a waiting filter and is jammed just before p9 is removed, so that wait is still
		// running at the removal.
		monitor("J19 wait", "[\"PrinterDSA.deviceFactory.devices.p90\"]", "[[\"event\" \"PrinterDSA.PaperJam\"]]", "{WaitUntil(TimeIsAfter(2)) Distribute}", "${source.name}", waited);
		run("Host.SetAlerts \"deviceFactory.devices.p90\" [{messageId: \"PaperJam\", locationId: \"\", severity: \"Error\"}]");
		run("Host.RemovePrinter \"deviceFactory.devices.p9\"");
		// Removing p9 drops its source element from the registry.
		assertNull(EventSourceRegistryImpl.getRegistry().getSourceElement("PrinterDSA.deviceFactory.devices.p9", false));
		// p8 is added and alerted after both J19 actions are stopped, so its CoverOpen writes
		// nothing and the file keeps one line.
		run("Host.AddPrinter \"p8\" {category: \"Printer\", name: \"Newer One\", bidiStatus: \"bidiActive\", status: {deviceStatus: []}}");
		run("Action.As.StopMonitoring \"J19\"");
		run("Host.SetAlerts \"deviceFactory.devices.p8\" [{messageId: \"CoverOpen\", locationId: \"\", severity: \"Error\"}]");
		Thread.sleep(1500);
		assertEquals(1, awaitLines(file, 1).size(), "a printer that joined leaves when monitoring stops");
		assertEquals(List.of("Ninety"), awaitLines(waited, 1), "removing p9 leaves the filters of p90 alone");
	}

	@Test
	void sourceDataDeviceStatusAndBidiStatusRules() {
		// Each key is read from p3, including dotted paths into the printer's data. ipxAddress, an
		// unknown dotted path and an unknown key all answer the empty string.
		String[][] expected = {{"name", "Annex Inkjet :parallel 2"}, {"address", "127.0.0.23(annex-ps)"}, {"ipAddress", "127.0.0.23"},
				{"ipHostname", "annex-ps"}, {"port", "parallelPort2"}, {"model", "Ink 3"}, {"serialNumber", "SN-1003"},
				{"propertyTag", "PT-0003"}, {"pageCount", "77"}, {"manufacturer", "Inko"}, {"contactName", "Otto Office"},
				{"contactLocation", "Annex"}, {"printer.configuration.summary.modelName", "Ink 3"},
				{"printServer.transportAddresses.IP.hostname", "annex-ps"}, {"ipxAddress", ""}, {"printer.no.such", ""}, {"colour", ""}};
		for (String[] key : expected) {
			assertEquals("\"" + key[1] + "\"", run("EventManager.Get.SourceData \"deviceFactory.devices.p3\" \"" + key[0] + "\""), key[0]);
		}
		// p2 does have an ipx address, shown with its server's name in parentheses like address.
		assertEquals("\"00000022(office-ps)\"", run("EventManager.Get.SourceData \"deviceFactory.devices.p2\" \"ipxAddress\""));
		assertEquals("\"\"", run("EventManager.Get.SourceData \"deviceFactory.devices.p1\" \"port\""));
		// s1 reads back the alerts and bidi status set on it, through EventManager.Get requests
		// rather than Action.As.
		run("Host.SetAlerts \"deviceFactory.devices.s1\" [{messageId: \"PaperOut\", locationId: \"tray 1\", severity: \"Warning\"}]");
		assertEquals("[{messageId: \"PaperOut\", locationId: \"tray 1\", severity: \"Warning\"}]", run("EventManager.Get.DeviceStatus \"deviceFactory.devices.s1\""));
		run("Host.SetBidiStatus \"deviceFactory.devices.s1\" \"bidiInactive\"");
		assertEquals("\"bidiInactive\"", run("EventManager.Get.BidiStatus \"deviceFactory.devices.s1\""));
	}
}
