/*
 * Rule operation that looks up the store object named by its first parameter and returns that
 * object's "bidiStatus" child element as it is; constructor parameters are ignored.
 */
package eventManager.rules;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

public class GetBidiStatus extends OperationElem {

	public Element eval(Element theContext, ListElem theParameters) throws ObjectStoreException {
		String objectName = theParameters.getChild(0).stringValue();
		return ObjectStore.getObject(objectName).getChild("bidiStatus");
	}

	public GetBidiStatus() {
	}

	public GetBidiStatus(ListElem theParameters) {
	}
}
