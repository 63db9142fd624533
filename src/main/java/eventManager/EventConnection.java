package eventManager;

/**
 * The EventConnection represents a connection between event sources
 * and event sinks.
 */

public interface EventConnection
    extends EventSourceAdapter,
	    EventSinkAdapter,
	    EventSinkElement
{

    /**
     * Add the connection
     * @return true if the connection will be accepted,
     *         false if the connection should be rejected.
     */
    public boolean addConnection();

    /**
     * Remove the connection
     */
    public void removeConnection();

    /**
     * Get the list of event sources.
     * @return list of event sources.
     */
    EventElementCollection getEventSources();

    /**
     * Set the list of event sources.
     * @param eventSources list of event sources.
     */
    void setEventSources(EventElementCollection eventSources);

    /**
     * Get the list of event sinks.
     * @return connection event sink collection.
     */
    EventElementCollection getEventSinks( );

    /**
     * Get the list of event types.
     * @return list of event types.
     */
    EventElementCollection getEventTypes( );

    /**
     * Get the input filter of the connection
     * @return input filter.
     */
    Statement getInputFilter();

};
