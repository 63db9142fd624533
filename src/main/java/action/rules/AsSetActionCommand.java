/*
 * Rule operation that casts its first argument to a MapElem, so a non-map argument fails with a
 * ClassCastException, then passes it to setActionCommand and returns the result.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.OperationElem;

public class AsSetActionCommand extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( SetActionCommand mapElem )
	MapElem mapElem = ((MapElem)args.getChild(0));
	Element returnData = ActionService.getActionService().setActionCommand(mapElem);
	return returnData;
    }

    public AsSetActionCommand() {}

    public AsSetActionCommand(ListElem args) {}
}
