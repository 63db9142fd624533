/*
 * Rule operation returning the action service's getActionSources result for the action named by
 * its first argument, with no conversion of the returned element.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetActionSources extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetActionSources actionName )
	String actionName = args.getChild(0).stringValue();
	Element returnData = ActionService.getActionService().getActionSources(actionName);
	return returnData;
    }

    public AsGetActionSources() {}

    public AsGetActionSources(ListElem args) {}
}
