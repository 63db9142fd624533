// Stand-in for the host server's (MVP) scheduler: work that a timer runs (its name is not kept).
package scheduler;

public abstract class Action {

	public Action(String name) {
	}

	public abstract void doIt();
}
