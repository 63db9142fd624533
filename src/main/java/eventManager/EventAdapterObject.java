package eventManager;

import core.Element;

/**
 * The EventAdapterObject interface represents a structure, which is a data
 * set passed between the event source adapter and the event manager
 */

public interface EventAdapterObject {

    /**
     * Get the event source adapter
     * @return the event source adapter object
     */
    EventSourceAdapter getEventSourceAdapter();

    /**
     * Get the event source proxy
     * @return the event source proxy for sourceData requests
     */
    EventSourceProxy getEventSourceProxy();

    /**
     * Get the event type
     * @return the event type object
     */
    EventType getEventType();

    /**
     * Get the event data value for a predefined key
     * @param key identifier for the data requested
     * @return the event data value for a predefined key
     */
    String getEventData(String key);

    /**
     * Get the event object
     * @return the event object
     */
    Object getEventObject();

    /**
     * externalize the event adapter object
     * @return an Element that contains all externalized data
     */
    Element externalize();

};
