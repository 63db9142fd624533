/*
 * Rule operation returning the action service's getActionInfo result for the action named by its
 * first argument; no other argument is read.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetActionInfo extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetActionInfo actionName )
	String actionName = args.getChild(0).stringValue();
	Element returnData = ActionService.getActionService().getActionInfo(actionName);
	return returnData;
    }

    public AsGetActionInfo() {}

    public AsGetActionInfo(ListElem args) {}
}
