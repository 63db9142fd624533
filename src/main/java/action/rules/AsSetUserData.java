package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

/**
 * Rule: AsSetUserData
 * <p>
 * usage: <code><b>AsSetUserData</b> ( <i>arguments</i> ) = <code>""</code></code>
 * <p>
 * Passes its arguments to {@link ActionService#setUserDataBatch}
 * and returns a null element.
 */
public class AsSetUserData extends OperationElem {
    /**
     * Forwards the whole argument list unchanged, ignoring the environment, and always answers the
     * shared null element.
     */
    public Element eval( Element env, ListElem args ) {
	ActionService.getActionService().setUserDataBatch( args );
	return NullElem.getInstance();
    }

    public AsSetUserData() {}

    public AsSetUserData( ListElem args ) {}
}
