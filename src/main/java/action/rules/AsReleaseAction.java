/*
 * Rule operation that releases the action named by its first argument through the action service's
 * releaseAction, returning that call's result unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsReleaseAction extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( ReleaseAction actionName )
	String actionName = args.getChild(0).stringValue();
	Element returnData = ActionService.getActionService().releaseAction(actionName);
	return returnData;
    }

    public AsReleaseAction() {}

    public AsReleaseAction(ListElem args) {}
}
