/*
 * Reads one configuration value of the Action service. The service is fetched through
 * serviceManager's GetService, then asked via Configure with Get and a map naming the key. The
 * result is its string value, or an empty string when that value is null or any step throws; a
 * throw is also logged as a warning.
 */
package action.rules;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

public class AsGetServiceData extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetServiceData key )
        StringElem returnData = new StringElem("");
	String key = args.getChild(0).stringValue();
        try
        {
            Element service = ObjectStore.callMethod("serviceManager", "GetService", (new ListElem()).add("Action"));
            Element value = ObjectStore.callMethod(service, "Configure", (new ListElem()).add("Get").add(new MapElem().add("name", key)));
            if (value.stringValue() != null)
            {
                returnData = new StringElem(value.stringValue());
            }
        }
        catch (Exception e)
        {
            log.write("action", Severity.WARNING, "Error while looking up "+key+": ", e);
        }
	return returnData;
    }

    public AsGetServiceData() {}

    public AsGetServiceData(ListElem args) {}
}
