/*
 * Rule operation that passes the action name from its first argument to the action service's
 * getActionCommand and returns that element unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetActionCommand extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetActionCommand actionName )
	String actionName = args.getChild(0).stringValue();
	Element returnData = ActionService.getActionService().getActionCommand(actionName);
	return returnData;
    }

    public AsGetActionCommand() {}

    public AsGetActionCommand(ListElem args) {}
}
