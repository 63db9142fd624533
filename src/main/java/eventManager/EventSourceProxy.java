package eventManager;

/**
 * Interface for the EventSourceAdapter to interact with its creator.
 */
public interface EventSourceProxy {

    /**
     * Return the naming convention for this proxy.
     */
    public String getProxyName( );

    /**
     * Return requested datum for a source adapter proxy.
     */
    public String getSourceData( String keyword );


    /**
     * Return one requested datum for all of an source adapter proxy's events.
     */
    public String getEventData( String eventTypeName, String keyword );


    /**
     * Update map of source's events.
     *
     */
    public void updateEvents( );

    /**
     * Replace pre-incremental portion of composite action count.
     *
     * @param evtName includes event source name, sans adapter type name prefix
     */
    public void incrementActionCount( String evtName,
                                      String sConnId,
                                      String sActionName );

    /**
     * Return count for pre-incremental portion of composite action count.
     */
    public int getActionCount( String evtName,
                               String sConnId,
                               String sActionName );

    /**
     * Reset log's action count for this event.
     *
     * @param evtName    includes event source name, sans adapter type name prefix
     */
    public void resetActionCount(String evtName);
}
