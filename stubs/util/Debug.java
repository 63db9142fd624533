// Stand-in for the host server's (MVP) trace output: written to the log.
package util;

import logging.Severity;
import logging.log;

public class Debug {

	public static void TRACE(String id, String message) {
		log.write(id, Severity.INFORMATION, message);
	}
}
