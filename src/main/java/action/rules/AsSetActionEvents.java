/*
 * Rule operation that sets an action's events: the name comes from the first argument as text and
 * the event list from the second, cast to ListElem; setActionEvents' result is returned.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsSetActionEvents extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( SetActionEvents actionName listNameOfEvents )
	String actionName = args.getChild(0).stringValue();
	ListElem listNameOfEvents = ((ListElem)args.getChild(1));
	Element returnData = ActionService.getActionService().setActionEvents(actionName, listNameOfEvents);
	return returnData;
    }

    public AsSetActionEvents() {}

    public AsSetActionEvents(ListElem args) {}
}
