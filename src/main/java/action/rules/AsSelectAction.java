/*
 * Rule operation that selects the action named by its first argument via the action service's
 * selectAction and returns the resulting element unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsSelectAction extends OperationElem
{
    public Element eval ( Element env, ListElem args )
    {
    	// ( SelectAction actionName )
    	String actionName = args.getChild(0).stringValue();
    	Element returnData = ActionService.getActionService().selectAction(actionName);
    	return returnData;
    }

    public AsSelectAction() {}

    public AsSelectAction(ListElem args) {}
}
