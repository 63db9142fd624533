/*
 * Checks the life cycle of actions through Action.As requests: creating them as private or public,
 * listing them, and switching them between private and public through their info. It also covers
 * selecting and releasing, renaming and deleting, and starting and stopping monitoring. Host.Login
 * switches users between steps. An empty list answers success; otherwise the list names the error
 * and, for selectedBy or monitoredBy, the user who holds the action. The tests show that creating
 * an action leaves it selected by its creator, so other users meet selectedBy until the creator
 * releases it.
 */
package jobs;

import static jobs.Start.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J1-J4 and J9: creating, listing, selecting, renaming, deleting and monitoring actions. */
class ManagingActionsTest {

	@BeforeAll
	static void boot() throws Exception {
		Start.boot();
	}

	@Test
	void privateActionsAreListedOnlyForTheirUser() {
		run("Host.Login \"alice\"");
		// The boolean is the public flag, and false keeps the action visible to its creator only.
		assertEquals("[]", run("Action.As.CreateAction \"J1 private\" false"));
		assertEquals("[]", run("Action.As.CreateAction \"J1 public\" true"));
		// A repeated name is refused with alreadyExists, for the creator and also for another
		// user.
		assertEquals("[\"alreadyExists\"]", run("Action.As.CreateAction \"J1 private\" false"));
		assertEquals("[\"J1 private\" \"J1 public\"]", run("Action.As.ListActions"));
		run("Host.Login \"bob\"");
		assertEquals("[\"J1 public\"]", run("Action.As.ListActions"));
		assertEquals("[\"alreadyExists\"]", run("Action.As.CreateAction \"J1 public\" false"));
	}

	@Test
	void infoMovesAnActionBetweenPrivateAndPublic() {
		run("Host.Login \"alice\"");
		run("Action.As.CreateAction \"J2\" false");
		// The info is two texts and the public flag; a new private action answers null for both
		// texts and false.
		assertEquals("[null null false]", run("Action.As.GetActionInfo \"J2\""));
		// Passing true here turns the private action public, so another user can now see it.
		assertEquals("[]", run("Action.As.SetActionInfo \"J2\" \"Paper jams\" \"call Ann\" true"));
		assertEquals("[\"Paper jams\" \"call Ann\" true]", run("Action.As.GetActionInfo \"J2\""));
		run("Host.Login \"bob\"");
		assertEquals("[\"selectedBy\" \"alice\"]", run("Action.As.SetActionInfo \"J2\" \"mine\" \"\" false"));
		run("Host.Login \"alice\"");
		// Setting the flag back to false hides the action again. The other user then gets an empty
		// info and noSuchAction when trying to set it.
		assertEquals("[]", run("Action.As.SetActionInfo \"J2\" \"Paper jams\" \"\" false"));
		run("Host.Login \"bob\"");
		assertEquals("[]", run("Action.As.GetActionInfo \"J2\""));
		assertEquals("[\"noSuchAction\"]", run("Action.As.SetActionInfo \"J2\" \"\" \"\" false"));
	}

	@Test
	void aSecondUserCannotSelectASelectedAction() {
		run("Host.Login \"alice\"");
		run("Action.As.CreateAction \"J3\" true");
		run("Host.Login \"bob\"");
		// While one user holds the selection, another user can neither select nor release it.
		assertEquals("[\"selectedBy\" \"alice\"]", run("Action.As.SelectAction \"J3\""));
		assertEquals("[\"selectedBy\" \"alice\"]", run("Action.As.ReleaseAction \"J3\""));
		run("Host.Login \"alice\"");
		assertEquals("[]", run("Action.As.ReleaseAction \"J3\""));
		run("Host.Login \"bob\"");
		// After the holder releases it, another user may select it.
		assertEquals("[]", run("Action.As.SelectAction \"J3\""));
		assertEquals("[\"noSuchAction\"]", run("Action.As.SelectAction \"J3 gone\""));
	}

	@Test
	void renameAndDelete() {
		run("Host.Login \"alice\"");
		run("Action.As.CreateAction \"J4\" false");
		run("Action.As.CreateAction \"J4 other\" false");
		// A rename onto a name in use gives nameInUse; a rename of an unknown name gives
		// noSuchAction.
		assertEquals("[\"nameInUse\"]", run("Action.As.RenameAction \"J4\" \"J4 other\""));
		assertEquals("[\"noSuchAction\"]", run("Action.As.RenameAction \"J4 gone\" \"J4 new\""));
		assertEquals("[]", run("Action.As.RenameAction \"J4\" \"J4 new\""));
		// After the delete, selecting the name finds nothing, and another action may take that
		// name.
		assertEquals("[]", run("Action.As.DeleteAction \"J4 new\""));
		assertEquals("[\"noSuchAction\"]", run("Action.As.SelectAction \"J4 new\""));
		assertEquals("[]", run("Action.As.RenameAction \"J4 other\" \"J4 new\""));
	}

	@Test
	void startMonitoringAnswersForEachAction() {
		run("Host.Login \"alice\"");
		run("Action.As.CreateAction \"J9\" true");
		run("Action.As.SetActionCommand {actionName: \"J9\", type: \"CmdNative\", path: \"true\", parameters: \"\"}");
		// StartMonitoring answers one entry per asked name, in the order given. An action with a
		// command but no sources gets noSources, and an unknown name gets noSuchAction.
		assertEquals("[[\"J9\" [\"noSources\"]] [\"J9 gone\" [\"noSuchAction\"]]]", run("Action.As.StartMonitoring \"J9\" \"J9 gone\""));
		run("Action.As.CreateAction \"J9 typo\" true");
		run("Action.As.SetActionSources \"J9 typo\" [\"Printer.deviceFactory.devices.p1\"]");
		run("Action.As.SetActionCommand {actionName: \"J9 typo\", type: \"CmdNative\", path: \"true\", parameters: \"\"}");
		// The prefix Printer is not a known source type, so it is reported with invalidSourceType
		// and the prefix.
		assertEquals("[[\"J9 typo\" [\"invalidSourceType\" \"Printer\"]]]", run("Action.As.StartMonitoring \"J9 typo\""));
		// The creator selects J9, gives it a source and releases it, so another user may start it.
		run("Action.As.SelectAction \"J9\"");
		run("Action.As.SetActionSources \"J9\" [\"PrinterDSA.deviceFactory.devices.p1\"]");
		run("Action.As.ReleaseAction \"J9\"");
		run("Action.As.CreateAction \"J9 taken\" true");
		run("Host.Login \"bob\"");
		// The other user can start the released J9, but not J9 taken, which is still selected by
		// its creator.
		assertEquals("[[\"J9\" []] [\"J9 taken\" [\"selectedBy\" \"alice\"]]]", run("Action.As.StartMonitoring \"J9\" \"J9 taken\""));
		// The monitored list holds only the actions the current user started; the creator's list
		// below is empty.
		assertEquals("[\"J9\"]", run("Action.As.ListMonitoredActions"));
		run("Host.Login \"alice\"");
		// A monitored action cannot be selected, even by its creator, and the answer names the
		// monitoring user.
		assertEquals("[\"monitoredBy\" \"bob\"]", run("Action.As.SelectAction \"J9\""));
		assertEquals("[]", run("Action.As.ListMonitoredActions"));
		run("Host.Login \"bob\"");
		// StopMonitoring answers null rather than an error list.
		assertEquals("null", run("Action.As.StopMonitoring \"J9\""));
		assertEquals("[]", run("Action.As.ListMonitoredActions"));
	}
}
