package eventManager;

import java.util.Vector;

/**
 * The Condition interface represents the conditions of system event 
 * occurrence.
 */

public interface Condition  {

    /**
     * Evaluates a condition
     * @param eventSource event adapter object to evaluate
     * @param lastTime last successful polling time 
     *        (milliseconds from January 1, 1970 00:00:00 GMT)
     * @return true if condition is met, otherwise false
     */
    boolean eval(EventAdapterObject eventSource, long lastTime);
 
    /**
     * get time alarms of the condition
     * @param alarms list of time-alarms
     * @param lastTime last successful polling time (milliseconds from 
     *                 January 1, 1970 00:00:00 GMT)
     */
 
    void getAlarms( Vector alarms, long lastTime );

    /**
     * externalize the condition object
     * @return String, containing externalized data
     */
    String externalize();

};
