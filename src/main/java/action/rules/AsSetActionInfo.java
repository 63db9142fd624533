/*
 * Rule operation that updates an action's details from four arguments in fixed order: name,
 * description and notes as text, then the public flag as a boolean; setActionInfo's result is
 * returned unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsSetActionInfo extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( SetActionInfo actionName actionDescription actionNotes isPublic )
	String actionName = args.getChild(0).stringValue();
	String actionDescription = args.getChild(1).stringValue();
	String actionNotes = args.getChild(2).stringValue();
	boolean isPublic = args.getChild(3).booleanValue();
	Element returnData = ActionService.getActionService().setActionInfo(actionName, actionDescription, actionNotes, isPublic);
	return returnData;
    }

    public AsSetActionInfo() {}

    public AsSetActionInfo(ListElem args) {}
}
