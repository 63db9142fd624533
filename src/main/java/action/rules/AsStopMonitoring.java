package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

/**
 * Rule: AsStopMonitoring
 * <p>
 * usage: <code><b>AsStopMonitoring</b> ( <i>arguments</i> ) = <code>""</code></code>
 * <p>
 * Passes its arguments to {@link ActionService#stopMonitoring}
 * to stop monitoring started by {@link AsStartMonitoring
 * <b>AsStartMonitoring</b>}, and returns a null element.
 */
public class AsStopMonitoring extends OperationElem {
    /**
     * The argument list is forwarded unchanged and any result of stopMonitoring is discarded; the
     * rule always yields the shared null element.
     */
    public Element eval( Element env, ListElem args ) {
	ActionService.getActionService().stopMonitoring( args );
	return NullElem.getInstance();
    }

    public AsStopMonitoring() {}

    public AsStopMonitoring( ListElem args ) {}
}
