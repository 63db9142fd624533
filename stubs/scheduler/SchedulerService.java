// Stand-in for the host server's (MVP) scheduler: runs each action when its timer comes due, on the
// scheduler's own thread.
package scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import logging.Severity;
import logging.log;

import schedulerImpl.RunOnceAbsoluteTimer;

public class SchedulerService {

	private static final SchedulerService INSTANCE = new SchedulerService();

	private final ScheduledExecutorService _thread = Executors.newSingleThreadScheduledExecutor(work -> {
		Thread t = new Thread(work, "SchedulerService");
		t.setDaemon(true);
		return t;
	});

	public static SchedulerService getInstance() {
		return INSTANCE;
	}

	public void newScheduledAction(Action action, RunOnceAbsoluteTimer timer) {
		long delay = Math.max(0, timer.getTime() - System.currentTimeMillis());
		_thread.schedule(() -> {
			try {
				long early = timer.getTime() - System.currentTimeMillis();
				if (early > 0) Thread.sleep(early);
				action.doIt();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (RuntimeException e) {
				log.write("host", Severity.ERROR, "scheduled action failed: ", e);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}
}
