/*
 * Rule operation that casts its first argument to a MapElem, failing with a ClassCastException for
 * any other element, and returns the action service's setActionInputFilter result for it.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.OperationElem;

public class AsSetActionInputFilter extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( SetActionInputFilter mapElem )
	MapElem mapElem = ((MapElem)args.getChild(0));
	Element returnData = ActionService.getActionService().setActionInputFilter(mapElem);
	return returnData;
    }

    public AsSetActionInputFilter() {}

    public AsSetActionInputFilter(ListElem args) {}
}
