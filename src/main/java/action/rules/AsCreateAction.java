package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsCreateAction extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( CreateAction actionName note )
	String actionName = ((ListElem)args).getChild(0).stringValue();
	boolean note = ((ListElem)args).getChild(1).booleanValue();
	Element returnData = ActionService.getActionService().createAction(actionName, note);
	return returnData;
    }

    public AsCreateAction() {}

    public AsCreateAction(ListElem args) {}
}
