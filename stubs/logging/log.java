// Stand-in for the host server's (MVP) log: one line a message on standard error, apart from the results.
package logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;

public class log {

	public static void write(String id, Severity severity, String message) {
		System.err.println(LocalTime.now() + " " + severity + " [" + id + "] " + message);
	}

	public static void write(String id, Severity severity, String message, Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		write(id, severity, message + trace);
	}
}
