// Stand-in for the host server's (MVP) log severities.
package logging;

public enum Severity {
	INFORMATION, WARNING, ERROR
}
