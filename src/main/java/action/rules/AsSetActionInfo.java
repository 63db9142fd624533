package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsSetActionInfo extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( SetActionInfo actionName actionDescription actionNotes aborted )
	String actionName = ((ListElem)args).getChild(0).stringValue();
	String actionDescription = ((ListElem)args).getChild(1).stringValue();
	String actionNotes = ((ListElem)args).getChild(2).stringValue();
	boolean aborted = ((ListElem)args).getChild(3).booleanValue();
	Element returnData = ActionService.getActionService().setActionInfo(actionName, actionDescription, actionNotes, aborted);
	return returnData;
    }

    public AsSetActionInfo() {}

    public AsSetActionInfo(ListElem args) {}
}
