package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

/**
 * Rule: AsStartMonitoring
 * <p>
 * usage: <code><b>AsStartMonitoring</b> ( <i>arguments</i> )</code>
 * <p>
 * Passes its arguments to {@link ActionService#startMonitoring}
 * and returns its result.
 */
public class AsStartMonitoring extends OperationElem {
    /**
     * Unlike the set and stop rules, the service's result is returned as the rule's value; the
     * environment is ignored.
     */
    public Element eval( Element env, ListElem args ) {
	Element res = ActionService.getActionService().startMonitoring( args );
	return res;
    }

    public AsStartMonitoring() {}

    public AsStartMonitoring( ListElem args ) {}
}
