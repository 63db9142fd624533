/*
 * Rule operation that sets an action's sources from a name (first argument, as text) and a list
 * (second, cast to ListElem), returning setActionSources' result unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsSetActionSources extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( SetActionSources actionName listSources )
	String actionName = args.getChild(0).stringValue();
	ListElem listSources = ((ListElem)args.getChild(1));
	Element returnData = ActionService.getActionService().setActionSources(actionName, listSources);
	return returnData;
    }

    public AsSetActionSources() {}

    public AsSetActionSources(ListElem args) {}
}
