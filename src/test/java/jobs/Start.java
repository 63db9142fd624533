package jobs;

import core.ObjectStore;

import host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Boots the host stand-in once per test JVM as the start does, and runs requests of the start on it. */
final class Start {

	private static boolean _booted;

	static synchronized void boot() throws IOException, ClassNotFoundException {
		if (_booted) return;
		File settings = Files.createTempFile("action-settings", ".ser").toFile();
		settings.delete();
		settings.deleteOnExit();
		Host.boot(new File("stubs/host/data.txt"), settings);
		_booted = true;
	}

	/** The result of the request, as the start prints it. */
	static String run(String request) {
		return ObjectStore.render(Host.request(request));
	}
}
