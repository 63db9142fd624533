// Stand-in for the host server's (MVP) scheduler: a timer that comes due once, at a time in milliseconds since 1970.
package schedulerImpl;

public class RunOnceAbsoluteTimer {

	private final long _time;

	public RunOnceAbsoluteTimer(Long time) {
		_time = time;
	}

	public long getTime() {
		return _time;
	}
}
