/*
 * Describes a sink: its name, user data and the methods events can be sent to.
 */
package eventManager;

import java.beans.MethodDescriptor;

public
interface EventSinkAdapter {
    public String getName();
    public String getUser();
    public String getUserRef();
	public MethodDescriptor[] getEventSinkMethods()
			throws NoSuchMethodException;
}
