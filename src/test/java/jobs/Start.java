package jobs;

import core.ObjectStore;

import host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Boots the host stand-in once per test JVM as the start does, and runs requests of the start on it. */
final class Start {

	private static boolean _booted;

	/**
	 * Synchronized, with the flag, so the host boots only once per JVM however many test classes
	 * call this.
	 */
	static synchronized void boot() throws IOException, ClassNotFoundException {
		if (_booted) return;
		File settings = Files.createTempFile("action-settings", ".ser").toFile();
		// The temp name is only reserved and the file is removed, so the service starts with no
		// saved settings. deleteOnExit removes whatever the service writes there.
		settings.delete();
		settings.deleteOnExit();
		Host.boot(new File("stubs/host/data.txt"), settings);
		_booted = true;
	}

	/** The result of the request, as the start prints it. */
	static String run(String request) {
		return ObjectStore.render(Host.request(request));
	}

	/** A new file for a command to write to. */
	static Path output() throws IOException {
		Path file = Files.createTempFile("action-output", ".txt");
		file.toFile().deleteOnExit();
		return file;
	}

	/** The file's lines once it has at least that many (the commands run on the service's own thread). */
	static List<String> awaitLines(Path file, int count) throws IOException, InterruptedException {
		// Checks that the file exists first, since readAllLines throws on a missing file. Gives up
		// after about 30 s and returns what is there.
		for (int i = 0; i < 300 && (!Files.exists(file) || Files.readAllLines(file).size() < count); i++) Thread.sleep(100);
		return Files.readAllLines(file);
	}
}
