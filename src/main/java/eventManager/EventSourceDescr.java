package eventManager;

import core.ListElem;
import core.MapElem;

import java.util.Enumeration;

/**
 * Keeps track of varieties of event sources.
 *
 */
public interface EventSourceDescr {

    /**
     * Return unique name of source type.
     *
     * @return if no types registered or matching <code>name</code>,
     *      null; otherwise, name of source type
     */
    public String getName( );

    /**
     * Return names of installed printers.
     *
     * @return if none installed, a ListElem with no children; otherwise,
     *      list children contain name printers
     */
    public ListElem getAvailableSources( );

    /**
     * Register printers without exposing internal utilities.
     *
     * @param  actionName name of the action
     * @param  avails  keys are printer names, map is of source attributes and values
     *      rule name ( cache for initiate/terminate )
     * @param  failureList  gets the reasons why a source was not registered
     * @return protected collection that maintains only valid items
     */
    public EventElementCollectionImpl registerSources(
        String actionName, MapElem avails, ListElem failureList );

    /**
     * Deregister sources without exposing internal utilities.
     *
     * @param  actionName name of the action
     */
    public void deregisterSources( String actionName );

    /**
     * Register events without exposing internal utilities.
     *
     * @param  actionName name of the action
     * @param  srcs  keys are printer names, map is of source attributes and values
     *      rule name ( cache for initiate/terminate )
     * @param  failureList  gets the reasons why an event was not registered
     * @return protected collection that maintains only valid items
     */
    public EventElementCollectionImpl registerEvents( String actionName,
                                                      MapElem srcs,
                                                      ListElem failureList );

    /**
     * Deregister events without exposing internal utilities.
     *
     * @param  actionName name of the action
     */
    public void deregisterEvents( String actionName );


    /**
     * Indicate whether source list may be accessed.
     *
     * @param name
     *              source list name
     * @param names
     *              names of sinks or event sources
     */
    public void checkAccess(String name, EventElementCollection names);

    /**
     * Return names of installed printers.
     *
     * @param bUserData
     *      true - each source also gets its user data
     * @return List with following items:<br>
     * <p>
     * <ol>
     *  <li>List of printer node names.</li>
     *  <li>List of printer host names.</li>
     *  <li>List of printer queue names.</li>
     *  <li>List of printer configuration status.</li>
     *  <li>List of printer device status.</li>
     *  <li>List of printer alert status.</li>
     *  <li>List of folder node names.</li>
     *  <li>List of folder host names.</li>
     *
     * </ol>
     *
     * Lists are parallel to printer node, host, and queue lists.
     */
    public ListElem getAvailableSourcesEx( boolean bUserData );

    /**
     * Create EventAdapterSourceElement wrapper if event source does not yet have one.
     *
     * @param proxyName source name with device type prefix
     * @param createNew create if not yet exist
     * @return event source element with matching name
     */
    public EventSourceElement getSourceElement(String proxyName, boolean createNew);

    /**
     * Remove source element wrapper by name
     *
     * @param proxyName source and device name
     */
    public void removeSourceElement(String proxyName);

    /**
     * Return enumeration of available data for sources.
     *
     * @return available attributes
     */
    public Enumeration enumerateSourceDataKeys();

    /**
     * Return enumeration of available criteria for events.
     *
     * @return available criteria
     */
    public Enumeration enumerateEventCriteria();

    /**
     * Return enumeration of available categories for events.
     *
     * @param evtType criterion name
     * @return available values for evtType
     */
    public Enumeration enumerateEventCategories(String evtType);

    /**
     * Return enumeration of available attibutes for events.
     *
     * @return available values
     */
    public Enumeration enumerateEventTypes();

    /**
     * Return event description by name.
     *
     * @return event info
     */
    public EventTypeDescr getEventDescr(String name);

    /**
     * Return enumeration of available attributes for events.
     * <p>
     * these attributes pertain to event functions such as severity, incVal_incEvt,
     * name, location, state, type
     *
     * @return available names
     */
    public Enumeration enumerateEventDataKeys();

}
