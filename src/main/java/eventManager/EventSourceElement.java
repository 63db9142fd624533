package eventManager;

import core.Element;

/**
 * This entity anchors and correlates information that an
 * event processor refers to and then passes
 * to a client of {@link EventConnection}; e.g., a listener.
 * <p>
 * Implementations are considered stateful; however, they act as
 * references for objects and the objects they reference are
 * time-dependent.
 * <p>
 * Before implementing would-be stateless methods, one must
 * consider the persistence of the required data.
 *
 */
public interface EventSourceElement extends EventElement {

    /**
     * Return name associated with this event source.
     *
     * @return event source name
     */
    public String getName( );

    /**
     * Return event source adapter.
     *
     * @return event source adapter associated with this element
     */
    public EventSourceAdapter getEventSourceAdapter( );

    /**
     * Return event source proxy that was used to create
     * the adapter element's adapter.
     *
     * @return source element's event source adapter
     */
    public EventSourceProxy getEventSourceProxy( );

    /**
     * Returns a persistable form of this source element so it can be saved with the registry.
     */
    public Element externalize( );

}
