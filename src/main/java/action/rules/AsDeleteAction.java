/*
 * Rule operation that deletes the action named by its first argument and returns the action
 * service's deleteAction result unchanged; both constructors keep no state.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsDeleteAction extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( DeleteAction actionName )
	String actionName = args.getChild(0).stringValue();
	Element returnData = ActionService.getActionService().deleteAction(actionName);
	return returnData;
    }

    public AsDeleteAction() {}

    public AsDeleteAction(ListElem args) {}
}
