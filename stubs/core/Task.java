// Stand-in for the host server's (MVP) tasks: work handed to the current task runs on it, and the caller waits.
package core;

public class Task {

	public interface Runnable {
		Object run();
	}

	private static final ThreadLocal<Task> CURRENT = ThreadLocal.withInitial(Task::new);

	public static Task getCurrentTask() {
		return CURRENT.get();
	}

	public void invokeBlocking(java.lang.Runnable work) {
		work.run();
	}

	public Object invokeBlockingResult(Runnable work) {
		return work.run();
	}
}
