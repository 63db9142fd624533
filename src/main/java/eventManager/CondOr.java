package eventManager;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The CondOr class represents logical "or" combination of conditions
 */

public class CondOr implements Condition {

    /**
     * Every method locks on this vector. When it comes from the caller's constructor argument, the
     * caller keeps the same object, so its later changes take effect here.
     */
    private Vector _conditions;

    // implementation of Condition interface 

    /**
     * Evaluates combined conditions
     * @param eventSource event adapter object to evaluate
     * @param lastTime time of last successful poll (milliseconds from 
     *                 January 1, 1970 00:00:00 GMT)
     * @return true - if at least one combined condition is met
     *         false - otherwise
     */

    public boolean eval(EventAdapterObject eventSource, long lastTime) {
	// Starts false, so an empty disjunction is never met. The loop stops at the first true
	// condition, and the rest are skipped.
	boolean fResult = false;
        synchronized (_conditions) {
	    Enumeration en = _conditions.elements();
	    while ( ! fResult && en.hasMoreElements() ) {
		Condition cond = (Condition)en.nextElement();
		if ( cond.eval(eventSource, lastTime) )
		    fResult = true;
	    }
	}
	return fResult;
    }
 
    public void addCondition( Condition cond ) {
        synchronized (_conditions) {
	    _conditions.addElement(cond);
	}
    }
 
    public void removeCondition( Condition cond ) {
        synchronized (_conditions) {
	    _conditions.removeElement(cond);
	}
    }
 
    /**
     * get time alarms of the combined condition
     * @param alarms list of time-alarms
     * @param lastTime last successful polling time (milliseconds from 
     *                 January 1, 1970 00:00:00 GMT)
     */

    public void getAlarms( Vector alarms, long lastTime ) {
        synchronized (_conditions) {
	    // Unlike eval, there is no short-circuit here: every condition adds its alarms.
	    Enumeration en = _conditions.elements();
	    while ( en.hasMoreElements() ) {
	        Condition cond = (Condition)en.nextElement();
		cond.getAlarms( alarms, lastTime );
	    }
	}
    }

    /**
     * externalize the CondOr object
     * Externalize all conditions that are used.
     * @return String, containing externalized data
     */
    public String externalize() {
	String result = "";
	result = result + "Or(";

        synchronized (_conditions) {
	// Example: two conditions give Or(TimeIsAfter(30), EventDataIs("k","v")), and none gives Or().
	int count = _conditions.size();
	if( count > 0 ) {

	    // add all but the last condition plus ", " to the string
	    for( int i = 0; i < count - 1; ++i ) {
		Condition c = (Condition) _conditions.elementAt( i );
		result += c.externalize();
		result += ", ";
	    }

	    // add the last condition
	    Condition c = (Condition) _conditions.elementAt( count - 1 );
	    result += c.externalize();
	}
        }

	result += ")";
	return result;
    }


    // Constructors

    /**
     * CondOr creation constructor 
     */
 
    public CondOr() {
	_conditions = new Vector();
    }

    public CondOr(Vector conditions) {
	_conditions = conditions;
    }
};
