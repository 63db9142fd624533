/*
 * Rule operation that ignores its arguments and returns the action service's listActions result
 * unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsListActions extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( ListActions )
	Element returnData = ActionService.getActionService().listActions();
	return returnData;
    }

    public AsListActions() {}

    public AsListActions(ListElem args) {}
}
