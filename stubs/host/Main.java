// Stand-in for the host server (MVP): the start. Boots the host from its data file, starts the Action service,
// then runs the requests on standard input, one a line, and prints each result on standard output (the log
// goes to standard error). At the end of the input it shuts the service down and saves its settings.
//   java -jar target/action-service.jar [data file, default stubs/host/data.txt] [settings file, default action-settings.ser]
package host;

import core.ObjectStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class Main {

	public static void main(String[] args) throws Exception {
		Host.boot(new File(args.length > 0 ? args[0] : "stubs/host/data.txt"), new File(args.length > 1 ? args[1] : "action-settings.ser"));
		PrintWriter out = new PrintWriter(System.out, true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank() || line.trim().startsWith("#")) continue;
			try {
				ObjectStore.print(out, "", "", Host.request(line), Integer.MAX_VALUE);
			} catch (RuntimeException e) {
				out.println("error: " + e);
			}
		}
		Host.shutdown();
		System.exit(0);
	}
}
