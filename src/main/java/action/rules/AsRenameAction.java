/*
 * Rule operation that renames an action: the first argument is the current name and the second the
 * new one, both read as text and passed to renameAction, whose result is returned.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsRenameAction extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( RenameAction oldActionName newActionName )
	String oldActionName = args.getChild(0).stringValue();
	String newActionName = args.getChild(1).stringValue();
	Element returnData = ActionService.getActionService().renameAction(oldActionName, newActionName);
	return returnData;
    }

    public AsRenameAction() {}

    public AsRenameAction(ListElem args) {}
}
