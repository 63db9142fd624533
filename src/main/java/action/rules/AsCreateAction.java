/*
 * Rule operation that creates an action from a name (first argument, as text) and a public flag
 * (second, as boolean), returning the action service's createAction result unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsCreateAction extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( CreateAction actionName isPublic )
	String actionName = args.getChild(0).stringValue();
	boolean isPublic = args.getChild(1).booleanValue();
	Element returnData = ActionService.getActionService().createAction(actionName, isPublic);
	return returnData;
    }

    public AsCreateAction() {}

    public AsCreateAction(ListElem args) {}
}
