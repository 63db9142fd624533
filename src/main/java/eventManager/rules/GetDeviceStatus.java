/*
 * Rule operation that fetches the store object named by its first parameter and returns the
 * "deviceStatus" element nested under its "status" child; constructor parameters are ignored.
 */
package eventManager.rules;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

public class GetDeviceStatus extends OperationElem {

	public Element eval(Element theContext, ListElem theParameters) throws ObjectStoreException {
		String objectName = theParameters.getChild(0).stringValue();
		Element object = ObjectStore.getObject(objectName);
		return object.getChild("status").getChild("deviceStatus");
	}

	public GetDeviceStatus() {
	}

	public GetDeviceStatus(ListElem theParameters) {
	}
}
