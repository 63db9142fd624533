package eventManager;

import java.util.Vector;

/**
 * The CondEventDataIs represents a simple condition, which compares 
 *   an event data value and a predefined value.
 */

public class CondEventDataIs implements Condition {

    private String _eventKey;
    private String _eventValue;

    // implementation of Condition interface 
 
    /**
     * Evaluates the condition
     * @param eventSource event adapter object to evaluate
     * @param lastTime time of last successful poll (milliseconds from 
     *                 January 1, 1970 00:00:00 GMT)
     * @return true - if the condition is met
     *         false - otherwise
     */

    public boolean eval( EventAdapterObject eventSource, long lastTime ) {
	// The match is exact and case-sensitive with no trimming, unlike CondSourceDataIs, so "
	// DeviceAdded" does not match "DeviceAdded".
	return eventSource.getEventData(_eventKey).equals(_eventValue);
    }
 

    /**
     * get time alarms of the condition
     * @param alarms list of time-alarms
     * @param lastTime last successful polling time (milliseconds from 
     *                 January 1, 1970 00:00:00 GMT)
     */
 
    public void getAlarms( Vector alarms, long lastTime ) {
        // this condition has no time-alarm
    }

    /**
     * externalize the CondEventDataIs object
     * @return String, containing externalized data
     */
    public String externalize() {
	String result = "";
	// Values go in as they are between double quotes: key "name" and value "DeviceAdded" give
	// EventDataIs("name","DeviceAdded").
	result += "EventDataIs(\"" + _eventKey + "\",\"" + _eventValue + "\")";
	return result;
    }


    // Constructors

    /**
     * CondEventDataIs creation constructor 
     * @param eventKey event data key, of which the value is compared
     * @param eventValue predefined value
     */
 
    public CondEventDataIs(String eventKey, String eventValue) {
	_eventKey = eventKey;
	_eventValue = eventValue;
    }

};
