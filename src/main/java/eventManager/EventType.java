package eventManager;

/** EventType represents one or more Events received from a source. Individual Events
 * are identified by a value called an EventTypeIdentifier which is provided by an EventSource 
 * at creation time.
 */
public interface EventType extends EventElement
{
	
	/** Returns a string identifier representing a single 
	 * EventType in this EventSource. */
	abstract public String getEventTypeName();
	
	/** Returns the source adapter name for this event */
	abstract public String getEventSourceAdapterName();

	/** Returns true if this EventType may represent multiple EventTypes.
	 */
	abstract public boolean isCategory();
	
	/** Returns true if eventType represents an EventType included in
	 * the EventType identified by this EventType.
	 */
	abstract public boolean contains(EventType eventType);
  
}
