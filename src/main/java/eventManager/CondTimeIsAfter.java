package eventManager;

import java.util.Date;
import java.util.Vector;

/**
 * The CondTimeIsAfter class represents time alarm condition
 */

public class CondTimeIsAfter implements Condition {

    /**
     * Interval in seconds after the last successful poll. It is scaled by 1000 in long arithmetic,
     * and eval and getAlarms use the same millisecond value.
     */
    private long _seconds;

    // implementation of Condition interface 

    /**
     * Evaluates the condition
     * @param eventSource event adapter object to evaluate
     * @param lastTime time of last successful poll (milliseconds from 
     *                 January 1, 1970 00:00:00 GMT)
     * @return true - if current time is at or after lastTime + seconds
     *         false - otherwise
     */

    public boolean eval(EventAdapterObject eventSource, long lastTime) {
	// lastTime - time of successful poll, get alarm time
	long alarmTime = lastTime + 1000*_seconds;
	// With lastTime 5000 and _seconds 30 the alarm is at 35000 ms, and the condition holds from
	// that instant on by the local clock.
	long sysTime = (new Date()).getTime();
	return sysTime >= alarmTime;
    }
 
    /**
     * get time alarms of the condition
     * @param alarms list of time-alarms
     * @param lastTime last successful polling time (milliseconds from 
     *                 January 1, 1970 00:00:00 GMT)
     */

    public void getAlarms( Vector alarms, long lastTime ) {
	// add alarm time in millisecond, from 1.01.1970 00:00:00 GMT
	alarms.addElement(new Long( lastTime + 1000*_seconds ) );
    }

    /**
     * externalize the CondTimeIsAfter object
     * @return String, containing externalized data
     */
    public String externalize() {
	String result = "";
	// The interval is written as a bare number of seconds, for example TimeIsAfter(30).
	result += "TimeIsAfter(" + _seconds + ")";
	return result;
    }

    // Constructors

    /**
     * CondTimeIsAfter creation constructor 
     * @param seconds time interval, which this condition describes. 
     */
 
    public CondTimeIsAfter( long seconds ) {
	_seconds = seconds;
    }

};
