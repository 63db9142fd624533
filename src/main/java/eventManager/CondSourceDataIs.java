package eventManager;

import java.util.Vector;

/**
 * The CondSourceDataIs represents a simple condition, that compares 
 *   a source data value and a predefined value.
 */

public class CondSourceDataIs implements Condition {

    private String _sourceKey;
    private String _sourceValue;

    // implementation of Condition interface 

    /**
     * Evaluates the condition
     * @param eventSource event adapter object to evaluate
     * @param lastTime time of last successful poll (milliseconds from 
     *                 January 1, 1970 00:00:00 GMT)
     * @return true - if the condition is met
     *         false - otherwise
     */

    public boolean eval(EventAdapterObject eventSource, long lastTime) {
	// Only the source value is trimmed, so " on " matches "on", while a predefined value with its
	// own leading or trailing spaces never matches. The comparison is case-sensitive.
	return eventSource.getEventSourceProxy().getSourceData(_sourceKey).trim().equals(_sourceValue);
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
     * externalize the CondSourceDataIs object
     * @return String, containing externalized data
     */
    public String externalize() {
	String result = "";
	// Values go in as they are between double quotes, for example SourceDataIs("mode","on").
	result += "SourceDataIs(\"" + _sourceKey + "\",\""+_sourceValue+"\")";
	return result;
    }


    // Constructors

    /**
     * CondSourceDataIs creation constructor 
     * @param sourceKey source data key, of which the value is compared
     * @param sourceValue predefined value
     */
 
    public CondSourceDataIs(String sourceKey, String sourceValue ) {
	_sourceKey = sourceKey;
	_sourceValue = sourceValue;
    }

};
