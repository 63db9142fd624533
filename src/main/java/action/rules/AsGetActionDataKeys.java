/*
 * Rule operation that ignores its arguments and returns the action service's getActionDataKeys
 * result unchanged; the ListElem constructor also ignores its argument.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetActionDataKeys extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetActionDataKeys )
	Element returnData = ActionService.getActionService().getActionDataKeys();
	return returnData;
    }

    public AsGetActionDataKeys() {}

    public AsGetActionDataKeys(ListElem args) {}
}
