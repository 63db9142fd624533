package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

/**
 * Rule: AsSetSourceData
 * <p>
 * usage: <code><b>AsSetSourceData</b> ( <i>arguments</i> ) = <code>""</code></code>
 * <p>
 * Passes its arguments to {@link ActionService#setSourceDataBatch}
 * and returns a null element.
 */
public class AsSetSourceData extends OperationElem {
	/**
	 * The environment is ignored and the whole argument list is forwarded unchanged; the rule
	 * always yields the shared null element.
	 */
	public Element eval(Element env, ListElem args) {
		ActionService.getActionService().setSourceDataBatch( args );
		return NullElem.getInstance();
	}

	public AsSetSourceData() {}

	public AsSetSourceData(ListElem args) {}
}
