/*
 * A collection of event elements that is itself an element, so visitors can walk it.
 */
package eventManager;

import java.util.Enumeration;

public
interface EventElementCollection extends EventElement {
	public void addElement(EventElement element);
	public void removeElement(EventElement element);
	public Enumeration enumerate();
	public int numElements();
}
