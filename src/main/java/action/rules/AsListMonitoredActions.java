/*
 * Rule operation that ignores its arguments and returns the action service's listMonitoredActions
 * result unchanged; neither constructor stores anything.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsListMonitoredActions extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( ListMonitoredActions )
	Element returnData = ActionService.getActionService().listMonitoredActions();
	return returnData;
    }

    public AsListMonitoredActions() {}

    public AsListMonitoredActions(ListElem args) {}
}
