/*
 * Rule operation that passes its entire argument list to the action service's getSourceDataBatch
 * without reading or checking it here, returning the result unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetSourceData extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetSourceData filePath {eventSourceName1} {constantKeyword1} {eventSourceName2} {constantKeyword2} ... )
	Element returnData = ActionService.getActionService().getSourceDataBatch ( args );
	return returnData;
    }

    public AsGetSourceData() {}

    public AsGetSourceData(ListElem args) {}
}
