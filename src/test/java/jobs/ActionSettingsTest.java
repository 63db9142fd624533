/*
 * Checks that an action's sources, events, input filter and command are stored when set through
 * Action.As requests and come back unchanged from the matching Get requests. It also checks that
 * bad input is refused with a named error. Each test logs a user in, creates its own action, then
 * sets and reads that action's settings. An empty list as the answer means the set succeeded.
 * Created actions stay in the booted host across tests, which is why each test uses a different
 * action name.
 */
package jobs;

import static jobs.Start.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J5-J8: an action's sources, events, input filter and command. */
class ActionSettingsTest {

	/**
	 * Runs once for the whole class, so actions created by one test are still there in the next.
	 */
	@BeforeAll
	static void boot() throws Exception {
		Start.boot();
	}

	@Test
	void sources() {
		run("Host.Login \"alice\"");
		run("Action.As.CreateAction \"J5\" true");
		String sources = "[\"PrinterDSA.deviceFactory.devices.p1\" \"PrinterDSA.ALL\" \"PrinterDSA.Folder.Office\\u0011folders.office\"]";
		// A successful set answers the empty error list.
		assertEquals("[]", run("Action.As.SetActionSources \"J5\" " + sources));
		// The get answers the list in the same order and text form it was set in.
		assertEquals(sources, run("Action.As.GetActionSources \"J5\""));
		// An action name that does not exist is reported as noSuchAction.
		assertEquals("[\"noSuchAction\"]", run("Action.As.SetActionSources \"J5 gone\" []"));
		// The creator still holds the action's selection, so after the switch to another user the
		// set is refused with selectedBy and the holder's name.
		run("Host.Login \"bob\"");
		assertEquals("[\"selectedBy\" \"alice\"]", run("Action.As.SetActionSources \"J5\" []"));
	}

	@Test
	void events() {
		run("Host.Login \"alice\"");
		run("Action.As.CreateAction \"J6\" false");
		// Each event entry is a pair: either "event" with one event name, or "category" with a
		// type, a field and a value.
		String events = "[[\"event\" \"PrinterDSA.PaperJam\"] [\"category\" \"PrinterDSA.Type.Toner\"]]";
		assertEquals("[]", run("Action.As.SetActionEvents \"J6\" " + events));
		assertEquals(events, run("Action.As.GetActionEvents \"J6\""));
	}

	@Test
	void inputFilterScriptMustParse() {
		run("Host.Login \"alice\"");
		run("Action.As.CreateAction \"J7\" false");
		// The script is an IfThen on the event's state followed by Distribute, and the other
		// filter fields are given as empty strings.
		assertEquals("[]", run("Action.As.SetActionInputFilter {actionName: \"J7\", type: \"advanced\", "
				+ "script: \"IfThen(EventDataIs(\\\"state\\\", \\\"ACTIVE\\\")) Distribute\", delayvalue: \"\", delayunits: \"\", added: \"\", removed: \"\"}"));
		// The get renders the filter without its actionName key, keeping the other fields in the
		// order they were set.
		assertEquals("{type: \"advanced\", script: \"IfThen(EventDataIs(\\\"state\\\", \\\"ACTIVE\\\")) Distribute\", delayvalue: \"\", delayunits: \"\", added: \"\", removed: \"\"}",
				run("Action.As.GetActionInputFilter \"J7\""));
		// Each script from here on breaks a different rule and is refused with invalidScript: an
		// unclosed call, a quote never closed, a semicolon between arguments, a block never
		// closed, a lone trailing quote, blanks only, and two statements outside braces.
		assertEquals("[\"invalidScript\"]", run("Action.As.SetActionInputFilter {actionName: \"J7\", script: \"IfThen(EventDataIs(\\\"state\\\"\"}"));
		assertEquals("[\"invalidScript\"]", run("Action.As.SetActionInputFilter {actionName: \"J7\", script: \"IfThen(EventDataIs(\\\"state)) Distribute\"}"));
		assertEquals("[\"invalidScript\"]", run("Action.As.SetActionInputFilter {actionName: \"J7\", script: \"IfThen(EventDataIs(\\\"state\\\"; \\\"ACTIVE\\\")) Distribute\"}"));
		assertEquals("[\"invalidScript\"]", run("Action.As.SetActionInputFilter {actionName: \"J7\", script: \"{ Distribute\"}"));
		assertEquals("[\"invalidScript\"]", run("Action.As.SetActionInputFilter {actionName: \"J7\", script: \"IfThen(EventDataIs(\\\"state\\\", \\\"\"}"), "a lone quote at the end");
		assertEquals("[\"invalidScript\"]", run("Action.As.SetActionInputFilter {actionName: \"J7\", script: \"  \"}"), "only blanks");
		assertEquals("[\"invalidScript\"]", run("Action.As.SetActionInputFilter {actionName: \"J7\", script: \"WaitUntil(TimeIsAfter(2)) Distribute\"}"), "two statements need a block");
		// Setting every field empty is accepted, unlike a script of blanks only.
		assertEquals("[]", run("Action.As.SetActionInputFilter {actionName: \"J7\", type: \"\", script: \"\", delayvalue: \"\", delayunits: \"\", added: \"\", removed: \"\"}"),
				"an empty script takes the filter off");
	}

	@Test
	void commandsOfEachTypeAndTheirKeywords() {
		run("Host.Login \"alice\"");
		run("Action.As.CreateAction \"J8\" false");
		// The keywords in the parameters are kept unexpanded in the stored command, as the get
		// below shows.
		String nativeCommand = "{type: \"CmdNative\", path: \"/usr/bin/logger\", parameters: \"${source.name} ${event.name}\"}";
		// substring(1) drops the opening brace of the command map so that actionName can lead the
		// same map literal.
		assertEquals("[]", run("Action.As.SetActionCommand {actionName: \"J8\", " + nativeCommand.substring(1)));
		assertEquals(nativeCommand, run("Action.As.GetActionCommand \"J8\""));
		String email = "{type: \"CmdEmailSmtp\", from: \"mvp@localhost\", to: \"ann@localhost\", ccList: \"otto@localhost\", "
				+ "subject: \"${event.name} on ${source.name}\", body: \"${event.state}\", server: \"localhost\"}";
		assertEquals("[]", run("Action.As.SetActionCommand {actionName: \"J8\", " + email.substring(1)));
		assertEquals(email, run("Action.As.GetActionCommand \"J8\""));
		// The rexec form carries host, user and password fields beside the path and parameters.
		String rexec = "{type: \"CmdRexec\", hostname: \"localhost\", username: \"mvp\", password: \"secret\", path: \"touch\", parameters: \"/tmp/${event.name}\"}";
		assertEquals("[]", run("Action.As.SetActionCommand {actionName: \"J8\", " + rexec.substring(1)));
		assertEquals(rexec, run("Action.As.GetActionCommand \"J8\""));
		// Keywords are checked when a command is set: ${name} without a source, event or action
		// prefix is refused, and so is ${event.name with no closing brace.
		assertEquals("[\"invalidCommand\"]", run("Action.As.SetActionCommand {actionName: \"J8\", type: \"CmdNative\", path: \"echo\", parameters: \"${name}\"}"));
		assertEquals("[\"invalidCommand\"]", run("Action.As.SetActionCommand {actionName: \"J8\", type: \"CmdEmailSmtp\", from: \"a\", to: \"b\", subject: \"${event.name\", body: \"\", server: \"localhost\"}"));
		// The refused sets leave the last accepted command, the rexec one, in place.
		assertEquals(rexec, run("Action.As.GetActionCommand \"J8\""));
	}
}
