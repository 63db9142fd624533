/*
 * Rule operation that fetches an action's input filter: the first argument is read as the action
 * name and passed to getActionInputFilter, and the result is returned unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetActionInputFilter extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetActionInputFilter actionName )
	String actionName = args.getChild(0).stringValue();
	Element returnData = ActionService.getActionService().getActionInputFilter(actionName);
	return returnData;
    }

    public AsGetActionInputFilter() {}

    public AsGetActionInputFilter(ListElem args) {}
}
