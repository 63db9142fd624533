// Stand-in for the host server's (MVP) scheduler: work that a timer runs.
package scheduler;

public abstract class Action {

	private final String _name;

	public Action(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public abstract void doIt();
}
