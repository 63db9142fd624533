package eventManager;

// separates EventConnection from EventSinkElement Method invocations...
public
interface EventDistributer {
    /**
     * Sinks set here receive each distributed event through their reflected sink method.
     */
    public void setEventSinkElements(EventElementCollection sinkElements);
    public void distribute(EventAdapterObject eventObject);
}
