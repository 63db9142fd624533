/*
 * Rule operation that passes its entire argument list, unread and unchecked, to the action
 * service's getUserDataBatch and returns the result unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetUserData extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetUserData {eventSourceName1} {constantKeyword1} {eventSourceName2} {constantKeyword2} ... )
	Element returnData = ActionService.getActionService().getUserDataBatch ( args );
	return returnData;
    }

    public AsGetUserData() {}

    public AsGetUserData(ListElem args) {}
}
