/*
 * Rule operation that reads a source type from its first argument and returns the action service's
 * getSourceDataKeys result for it unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetSourceDataKeys extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetSourceDataKeys sourceType )
	String sourceType = args.getChild(0).stringValue();
	Element returnData = ActionService.getActionService().getSourceDataKeys(sourceType);
	return returnData;
    }

    public AsGetSourceDataKeys() {}

    public AsGetSourceDataKeys(ListElem args) {}
}
