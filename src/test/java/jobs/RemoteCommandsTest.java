/*
 * Tests that an action wired to a printer event carries out its command when the event fires. Each
 * test creates the action through monitor, then raises the event with Host.SetAlerts. Each test
 * waits for the outside effect: mail caught by an in-process GreenMail SMTP server, or lines that
 * a shell command run over rexec writes to a file. Both tests share one booted host, so they share
 * its object store and action state.
 */
package jobs;

import static jobs.Start.awaitLines;
import static jobs.Start.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J15 and J16: an alert sends an e-mail to an SMTP server on this machine (port 25, as the client uses the
 * default port), and runs a command over rexec on this machine's in.rexecd as the user that .ci/run makes.
 */
class RemoteCommandsTest {

	@BeforeAll
	static void boot() throws Exception {
		// Set before booting. The footer's $(action.name) placeholder shows up as "J15" in the
		// expected mail body.
		System.setProperty("action.email.footer", "-- sent for $(action.name) by MVP");
		// Start.boot returns at once after the first call in this JVM, so both tests run against
		// the same object store and service.
		Start.boot();
		// Host.Login throws unless accounts.users.alice exists in the data file, so a missing user
		// fails the whole class here.
		run("Host.Login \"alice\"");
	}

	/**
	 * Builds each request by pasting the strings into quotes, so the arguments must not contain a
	 * double quote. Asserting the rendered results of SetActionCommand and StartMonitoring stops
	 * the test before any alert if the action was not accepted.
	 */
	private static void monitor(String action, String device, String event, String command) {
		run("Action.As.CreateAction \"" + action + "\" false");
		// A source is the device's object id under the PrinterDSA prefix, for example
		// "PrinterDSA.deviceFactory.devices.p2".
		run("Action.As.SetActionSources \"" + action + "\" [\"PrinterDSA.deviceFactory.devices." + device + "\"]");
		run("Action.As.SetActionEvents \"" + action + "\" [[\"event\" \"PrinterDSA." + event + "\"]]");
		assertEquals("[]", run("Action.As.SetActionCommand {actionName: \"" + action + "\", " + command + "}"));
		assertEquals("[[\"" + action + "\" []]]", run("Action.As.StartMonitoring \"" + action + "\""));
	}

	@Test
	void anAlertSendsAnEmailToAndCc() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			monitor("J15", "p2", "PaperOut", "type: \"CmdEmailSmtp\", from: \"mvp@localhost\", to: \"ann@localhost, otto@localhost\", ccList: \"lara@localhost\", "
					+ "subject: \"${event.name} on ${source.name}\", body: \"${event.state} at ${event.location} (${source.model})\", server: \"localhost\"");
			run("Host.SetAlerts \"deviceFactory.devices.p2\" [{messageId: \"PaperOut\", locationId: \"tray 1\", severity: \"Warning\"}]");
			// Polls every 100 ms for at most 300 rounds, about 30 seconds, and stops as soon as
			// three messages have arrived.
			for (int i = 0; i < 300 && smtp.getReceivedMessages().length < 3; i++) Thread.sleep(100);
			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(3, received.length, "one a recipient: two to and one cc");
			MimeMessage mail = received[0];
			// The expected text is the subject template after substitution: ${event.name} gives
			// "PaperOut" and ${source.name} gives "Office Color".
			assertEquals("PaperOut on Office Color", mail.getSubject());
			assertEquals("mvp@localhost", mail.getFrom()[0].toString());
			assertEquals("ann@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("lara@localhost", mail.getRecipients(Message.RecipientType.CC)[0].toString());
			// The footer follows the body after a blank CRLF line, and trim drops only the
			// whitespace at either end.
			assertEquals("ACTIVE at tray 1 (ColorJet 9)\r\n\r\n-- sent for J15 by MVP", GreenMailUtil.getBody(mail).trim());
		} finally {
			// Stopping in finally releases port 25 even when an assertion fails.
			smtp.stop();
		}
	}

	@Test
	void anAlertRunsARemoteCommand() throws Exception {
		// The process id keeps the file name apart from other test JVMs. Deleting any old copy
		// first keeps stale lines from satisfying awaitLines.
		Path file = Path.of("/tmp/action-rexec-" + ProcessHandle.current().pid() + ".txt");
		Files.deleteIfExists(file);
		// The shell appends the echoed fields, then the login name that id -un prints, so the
		// second line shows which user ran the command. ${action.count} is expected to be 1 on
		// this first firing.
		monitor("J16", "p3", "TonerLow", "type: \"CmdRexec\", hostname: \"localhost\", username: \"rexecuser\", password: \"rexec-pass\", path: \"echo\", "
				+ "parameters: \"${source.name} ${event.name} ${event.state} ${action.count} >> " + file + "; id -un >> " + file + "\"");
		run("Host.SetAlerts \"deviceFactory.devices.p3\" [{messageId: \"TonerLow\", locationId: \"\", severity: \"Warning\"}]");
		// awaitLines waits about 30 seconds at most for two lines, then returns whatever the file
		// holds.
		assertEquals(List.of("Annex Inkjet :parallel 2 TonerLow ACTIVE 1", "rexecuser"), awaitLines(file, 2));
		Files.delete(file);
	}
}
