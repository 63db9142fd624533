/*
 * Rule operation that looks up an action's events by passing the name from its first argument to
 * the action service's getActionEvents, returning the result unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetActionEvents extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetActionEvents actionName )
	String actionName = args.getChild(0).stringValue();
	Element returnData = ActionService.getActionService().getActionEvents(actionName);
	return returnData;
    }

    public AsGetActionEvents() {}

    public AsGetActionEvents(ListElem args) {}
}
