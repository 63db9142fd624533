package eventManager;

import core.Element;
import core.MapElem;

import logging.Severity;
import logging.log;

/**
 * Load childless element into <code>EventConnectionImpl</code> map.
 * Persistence is at the mercy of the parent map.
 * A quick and dirty bookkeeping focus.
 * <p>
 * Serves as proxy for its adapter's source proxy
 *
 */
public final class EventSourceElementImpl
    implements EventSourceElement {

    private String _eventSourceName;

    private EventSourceAdapter _eventSourceAdapter;

    private EventSourceProxy _eventSourceProxy;

    public String getName( ) {
        return( _eventSourceName );
    }

    public EventSourceAdapter getEventSourceAdapter( ) {
        return( _eventSourceAdapter );
    }

    public EventSourceProxy getEventSourceProxy( ) {
        return( _eventSourceProxy );
    }

    public void accept( EventElementVisitor visitor ) {
        visitor.operation( this );
    }

    public Element externalize() {
        MapElem sourceMap = new MapElem();

        // Only the adapter's state is saved. The source name and proxy are not written and must be
        // supplied again when the element is rebuilt.
        sourceMap.addChild( "_eventSourceAdapter",
            _eventSourceAdapter.externalize() );

        return( sourceMap );
    }

    protected void finalize( ) {
        log.write("action.sourceList.high",Severity.INFORMATION,"ESEI.finalize(" + getName() + ")");
        // Drops both references when the element is finalized.
        _eventSourceAdapter = null;
        _eventSourceProxy = null;
    }


    public EventSourceElementImpl( EventSourceAdapter eventSourceAdapter,
        EventSourceProxy eventSourceProxy ) {
        // The name is read from the adapter once and is not refreshed if the adapter's name
        // changes later.
        _eventSourceName = eventSourceAdapter.getName( );
        _eventSourceAdapter = eventSourceAdapter;
        _eventSourceProxy = eventSourceProxy;
    }

}
