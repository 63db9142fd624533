/*
 * Checks that action service state survives a restart of the host. Each run of the host is a
 * separate java process for host.Main, given a data file and a settings file. The start helper
 * writes the requests to the process, waits until the output file has enough lines, then closes
 * the input so the process ends with exit code 0. Between runs, the first test edits the saved
 * MapElem tree itself, then checks what the next process answers and what its commands write. The
 * last test runs in this JVM and checks only when externalize includes the queued commands.
 */
package jobs;

import static jobs.Start.awaitLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import action.ActionService;

import core.MapElem;
import core.ObjectStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J21: the host's shutdown saves the service's settings and the next start restores them. */
class PersistenceTest {

	/**
	 * Runs the start on the requests, as its own process, ends its input once the file has that many lines
	 * (the commands run on the service's own thread), and answers what it printed.
	 */
	private static List<String> start(Path data, Path settings, Path file, int lines, String... requests) throws Exception {
		// The child uses the test JVM's own java binary and class path; its error stream is
		// discarded, so stdout carries only the answers.
		Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "host.Main", data.toString(), settings.toString())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// All requests are written at once, one per line.
		start.getOutputStream().write((String.join("\n", requests) + "\n").getBytes());
		start.getOutputStream().flush();
		// Closing the input ends the process, so it is held open until the expected lines are in
		// the file.
		awaitLines(file, lines);
		start.getOutputStream().close();
		// Each printed line is one request's answer, in request order.
		List<String> printed = List.of(new String(start.getInputStream().readAllBytes()).split("\n"));
		assertEquals(0, start.waitFor());
		return printed;
	}

	@Test
	void aRestartKeepsActionsSelectionsMonitoringAndAlerts() throws Exception {
		// Only a fresh path is needed: deleting the file makes the first run start with no saved
		// settings.
		Path settings = Files.createTempFile("action-settings", ".ser");
		Files.delete(settings);
		Path file = Start.output();
		String jam = "{messageId: \"PaperJam\", locationId: \"tray 2\", severity: \"Error\"}";
		// The first run monitors Kept on p1, creates Broken and Selected, turns saveCommands on,
		// and jams p1 so Kept writes once with count 1.
		start(Path.of("stubs/host/data.txt"), settings, file, 1,
				"Host.Login \"alice\"",
				"Action.As.CreateAction \"Kept\" true",
				"Action.As.SetActionSources \"Kept\" [\"PrinterDSA.deviceFactory.devices.p1\"]",
				"Action.As.SetActionEvents \"Kept\" [[\"event\" \"PrinterDSA.PaperJam\"] [\"event\" \"PrinterDSA.CoverOpen\"]]",
				"Action.As.SetActionCommand {actionName: \"Kept\", type: \"CmdNative\", path: \"echo\", parameters: \"${event.name} ${event.state} ${action.count} >> " + file + "\"}",
				"Action.As.StartMonitoring \"Kept\"",
				"Action.As.CreateAction \"Broken\" true",
				"Action.As.CreateAction \"Selected\" true",
				"Action.As.SetServiceData \"saveCommands\" \"true\"",
				"Host.SetAlerts \"deviceFactory.devices.p1\" [" + jam + "]");
		assertEquals(List.of("PaperJam ACTIVE 1"), awaitLines(file, 1));

		// a command still queued at the shutdown, after one of a type that is gone; an action saved without its info
		MapElem saved = read(settings);
		// Entry 0 is a copy of Kept's command with the unknown type CmdGone, and entry 1 is a copy
		// whose expanded command line echoes queued. Both are cloned after the line is added, so
		// both carry it.
		MapElem queued = (MapElem) ObjectStore.evalElement(saved, "persistedData.actionService._actionMap.Kept._command").clone();
		queued.add("_expandedCommandLine", "echo queued >> " + file);
		ObjectStore.evalElement(saved, "persistedData.actionService._commandExecutorMap").addChild("0", ((MapElem) queued.clone()).add("type", "CmdGone"));
		ObjectStore.evalElement(saved, "persistedData.actionService._commandExecutorMap").addChild("1", queued);
		// Broken loses its _actionInfo, so the restore meets an action with no info.
		ObjectStore.evalElement(saved, "persistedData.actionService._actionMap.Broken").removeChild("_actionInfo");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(settings.toFile()))) {
			out.writeObject(saved);
		}

		// the printer still has its paper jam when the host comes back
		Path data = dataWithAlertsOfP1("[" + jam + "]");
		// Broken no longer appears in the list. Selected is still held by its creator, so the
		// other user's select is refused. Kept is monitored again, and saveCommands is still true.
		assertEquals(List.of("[\"Kept\" \"Selected\"]", "null", "[\"selectedBy\" \"alice\"]", "null", "[\"Kept\"]", "\"true\""),
				start(data, settings, file, 2,
						"Action.As.ListActions",
						"Host.Login \"bob\"",
						"Action.As.SelectAction \"Selected\"",
						"Host.Login \"alice\"",
						"Action.As.ListMonitoredActions",
						"Action.As.GetServiceData \"saveCommands\""));
		// Only one queued line appears, so only the entry of a known type ran; the jam, already
		// counted, wrote no second line.
		assertEquals(List.of("PaperJam ACTIVE 1", "queued"), awaitLines(file, 2));
		// The third run adds CoverOpen beside the jam, and only CoverOpen writes, with count 1.
		// The saved count for the jam under Kept stays 1.
		start(data, settings, file, 3, "Host.SetAlerts \"deviceFactory.devices.p1\" [" + jam + " {messageId: \"CoverOpen\", locationId: \"\", severity: \"Error\"}]");
		assertEquals(List.of("PaperJam ACTIVE 1", "queued", "CoverOpen ACTIVE 1"), awaitLines(file, 3), "monitoring goes on, and the old alert is not repeated");
		assertEquals(1, ObjectStore.evalElement(read(settings), "persistedData.eventManager._eventSourceElementMap").getChild("PrinterDSA.deviceFactory.devices.p1")
				.getChild("_eventSourceAdapter").getChild("_actionCountMap").getChild("PrinterDSA.PaperJam").getChild("Kept.alice").intValue());
		Files.delete(settings);
	}

	@Test
	void aFilterThatWaitsGoesOnAfterARestartAtItsTime() throws Exception {
		Path settings = Files.createTempFile("action-settings", ".ser");
		Files.delete(settings);
		Path file = Start.output();
		String jam = "[{messageId: \"PaperJam\", locationId: \"tray 2\", severity: \"Error\"}]";
		Path data = dataWithAlertsOfP1(jam);
		// A second file for the Now action lets the first run end once the jam has been handled,
		// while Waits is still waiting.
		Path now = Start.output();
		// The time is taken before the first run, so the check below spans both runs.
		long start = System.currentTimeMillis();
		start(Path.of("stubs/host/data.txt"), settings, now, 1,
				"Action.As.CreateAction \"Now\" true",
				"Action.As.SetActionSources \"Now\" [\"PrinterDSA.deviceFactory.devices.p1\"]",
				"Action.As.SetActionEvents \"Now\" [[\"event\" \"PrinterDSA.PaperJam\"]]",
				"Action.As.SetActionCommand {actionName: \"Now\", type: \"CmdNative\", path: \"echo\", parameters: \"now >> " + now + "\"}",
				"Action.As.StartMonitoring \"Now\"",
				"Action.As.CreateAction \"Waits\" true",
				"Action.As.SetActionSources \"Waits\" [\"PrinterDSA.deviceFactory.devices.p1\"]",
				"Action.As.SetActionEvents \"Waits\" [[\"event\" \"PrinterDSA.PaperJam\"]]",
				"Action.As.SetActionInputFilter {actionName: \"Waits\", script: \"{WaitUntil(TimeIsAfter(6)) Distribute}\"}",
				"Action.As.SetActionCommand {actionName: \"Waits\", type: \"CmdNative\", path: \"echo\", parameters: \"${event.name} ${event.state} >> " + file + "\"}",
				"Action.As.StartMonitoring \"Waits\"",
				"Host.SetAlerts \"deviceFactory.devices.p1\" " + jam);
		// The second run gets no requests; its input closes once Waits writes its line after the
		// restart.
		start(data, settings, file, 1);
		assertEquals(List.of("PaperJam ACTIVE"), awaitLines(file, 1));
		// TimeIsAfter(6) is checked as at least 6000 ms counted from before the first run, which
		// the second run alone could not reach.
		assertTrue(System.currentTimeMillis() - start >= 6000, "the wait keeps its start");
		Files.delete(settings);
	}

	/** The host's data file with p1 (the first printer, Ready there) showing these alerts. */
	private static Path dataWithAlertsOfP1(String alerts) throws Exception {
		Path data = Files.createTempFile("data", ".txt");
		// The file is removed when the test JVM exits.
		data.toFile().deleteOnExit();
		// The regex replaces the first status list that starts with a Ready message, up to its
		// first closing bracket, with the given alerts.
		Files.writeString(data, Files.readString(Path.of("stubs/host/data.txt")).replaceFirst("\\[\\{messageId: \"Ready\"[^]]*]", alerts));
		return data;
	}

	private static MapElem read(Path settings) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(settings.toFile()))) {
			return (MapElem) in.readObject();
		}
	}

	@Test
	void queuedCommandsAreSavedOnlyWhenSaveCommandsIsTrue() throws Exception {
		// This test boots in the test JVM rather than a child process. externalize builds the tree
		// that would be saved, and it carries _commandExecutorMap only while saveCommands is true.
		Start.boot();
		Start.run("Action.As.SetServiceData \"saveCommands\" \"false\"");
		assertFalse(ActionService.getActionService().externalize().getChild("actionService").hasChild("_commandExecutorMap"));
		Start.run("Action.As.SetServiceData \"saveCommands\" \"true\"");
		assertTrue(ActionService.getActionService().externalize().getChild("actionService").hasChild("_commandExecutorMap"));
	}
}
