/*
 * Rule operation that reads no arguments and returns the action service's getSourceTypes result
 * unchanged; neither constructor stores anything.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetSourceTypes extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetSourceTypes )
	Element returnData = ActionService.getActionService().getSourceTypes();
	return returnData;
    }

    public AsGetSourceTypes() {}

    public AsGetSourceTypes(ListElem args) {}
}
