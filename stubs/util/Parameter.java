// Stand-in for the host server's (MVP) settings: a Java system property of the same name, else the
// settings file parameters.properties that ships with the main code.
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Parameter {

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = Parameter.class.getResourceAsStream("/parameters.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String get(String name) {
		return System.getProperty(name, SETTINGS.getProperty(name));
	}
}
