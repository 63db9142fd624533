// Stand-in for the host server's (MVP) tasks: one task; work handed to it runs at once on the caller's thread, which waits for it.
package core;

public class Task {

	public interface Runnable {
		Object run();
	}

	private static final Task CURRENT = new Task();

	public static Task getCurrentTask() {
		return CURRENT;
	}

	public void invokeBlocking(java.lang.Runnable work) {
		work.run();
	}

	public Object invokeBlockingResult(Runnable work) {
		return work.run();
	}
}
