package eventManager;

import core.Element;

import java.util.Enumeration;

import purple.CoreSession;

/**
 * Repository of event sources, event types, and processors.
 *
 */
public interface EventSourceRegistry {

    public Enumeration enumerateSourceElementTypes( );

    public EventSourceDescr getSourceDescr( String s );

    public EventSourceElement getSourceElement( String proxyName, boolean create );

    /**
     * The PrinterDSA adapter calls this with its proxy name, "PrinterDSA.<deviceId>", once its
     * last sink has been removed.
     */
    public void removeSourceElement( String proxyName );

    /**
     * Takes the full event name, e.g. "PrinterDSA.PaperJam". The PrinterDSA adapter checks for a
     * null result before reading a category.
     */
    public EventTypeDescr getEventDescr( String evtName );

    public EventConnectionImpl createEventConnection(
        String name, EventElementCollection sources,
        EventElementCollection sinks,
        EventElementCollection evts,
        Statement filter, OutputFilter output );

    public EventConnectionImpl getEventConnection( String name );

    /**
     * May return null. The PrinterDSA adapter then skips its rule calls and, when reading source
     * data, returns an empty string.
     */
    public CoreSession getCoreSession( );

    public void notifyOrStartFilter( String filterName,
                                     EventConnectionImpl econ,
                                     EventAdapterObject evobj,
                                     Statement filter );

    public void notifyFilter( String filterName );

    public Statement parseInputFilter( String rule );

    /**
     * Externalize event sink map.
     *
     * @return event sink map
     */
    public Element externalize( );

    /**
     * Internalize main event sink map.
     *
     * @param externalizedRegistry MapElem of event sink elements
     */
    public void restoreSources( Element externalizedRegistry );

    /**
     * Set or terminate event filters.
     *
     * @param externalizedRegistry Elem with softValues: numEvtFilters,
     *      sequentialEvents, eventFilter( F )
     */
    public void restoreFilters( Element externalizedRegistry );

    /**
     * Force set of pollers to wake up immediately.
     */
    public void updateEvents( );

    /**
     * Stop any event filters associated with the specified event connection.
     *
     * @param sConName
     *              connection name
     */
    public void stopFiltersForConnection( String sConName );

    /**
     * Stop any event filters associated with specified source.
     *
     * @param sSourceName
     *              source name
     */
    public void stopFiltersForSource( String sSourceName );

    /**
     * Stop any event filters associated with specified source and connection.
     *
     * @param sSourceName
     *              source name
     * @param sConName
     *              connection name
     */
    public void stopFiltersForSourceAtConnection(String sSourceName, String sConName);

    /**
     * Increment per-source action count.
     *
     * @param evtName
     *              identifies source and event
     * @param sConnId
     *              connection
     * @param sActionName
     *              name of action to be garnished
     */
    public void incrementActionCount( String evtName, String sConnId, String sActionName );

    /**
     * Return current per-source action count.
     *
     * @param evtName
     *              identifies source and event
     * @param sConnId
     *              connection
     * @param sActionName
     *              name of action to be garnished
     * @return actionCount
     */
    public int getActionCount( String evtName, String sConnId, String sActionName );

    /**
     * Check if data being saved to file.
     *
     * @return true if data being saved
     */
    public boolean saveFilters( );
}
