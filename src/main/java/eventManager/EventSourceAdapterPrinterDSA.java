/*
 * Tracks the alerts of one printer device and turns their appearance and disappearance into events
 * for the registered sinks. enableEventType adds core-session observers for the device's
 * "deviceStatus" and "bidiStatus" when the first connection enables events, and removes them when
 * the last connection disables. Status arrives through event(), either from those observers or
 * pulled by updateEvents(). Each alert is kept in _eventMap under "PrinterDSA.<messageId>" with an
 * ACTIVE or CLEARED state. checkActive raises new alerts and event() clears vanished ones, and
 * each change is sent through _eventDistributer. Per-event action counts live in _actionCountMap
 * and are dropped whenever an alert clears; externalize and internalize save and restore both
 * maps.
 */
package eventManager;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectElem;
import core.ObjectStore;
import core.StringElem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import logging.Severity;
import logging.log;

import purple.CoreObserver;
import purple.CoreSession;

/**
 * Provides the ability to distribute EventObject objects to more
 * than one EventSink object.  In other words, EventSource objects
 * don't directly generate EventObjects; they pass them to
 * EventSourceAdapter objects, implementations of an adapter
 * design pattern.
 * <p>
 * EventSourceAdapter objects implement interfaces specific
 * to each type of EventSource.
 */
public class EventSourceAdapterPrinterDSA
    implements EventSourceAdapter, EventSourceProxy, CoreObserver {

    /**
     * Device identifier; it is this adapter's name and the first argument of every core rule call
     * it makes.
     */
    private String _deviceId;

    /**
     * Sinks that receive distributed events; the distributer is given this collection here in the
     * constructor and again after every add or remove.
     */
    private EventElementCollection _eventSinkElements = new EventElementCollectionImpl();

    /** For distributing events to all relevant filters of all sinks. */
    private EventDistributer _eventDistributer = new EventDistributerImpl();

	/** Indication that we're already observing the source (device). */
	private boolean _observing;

    /**
     * Alert state keyed "PrinterDSA.<messageId>"; each value is a ListElem whose child 0 is the
     * alert element and child 1 a StringElem "ACTIVE" or "CLEARED". Every access synchronizes on
     * this map object.
     */
    private MapElem _eventMap = new MapElem();
    /**
     * Action counts keyed "PrinterDSA.<last dotted segment of the event name>"; each value is a
     * MapElem from "<connId>.<actionName>" to an IntegerElem count.
     */
    private MapElem _actionCountMap = new MapElem();

    /** eventsourcelistener for this proxy */
    private MapElem _mEventListeners = new MapElem();

    /**
     * Starts unobserved; observers are only registered once a connection enables event types.
     */
    public EventSourceAdapterPrinterDSA( String sDeviceId ) {
        _observing = false;
        _deviceId = sDeviceId;
        _eventDistributer.setEventSinkElements( _eventSinkElements );
    }

    public String getName() {
        return _deviceId;
    }
    public String getAdapterName() {
        return "PrinterDSA";
    }
    /**
     * Device "P1" gives "PrinterDSA.P1"; removeListener uses this name to drop the adapter from
     * the registry.
     */
    public String getProxyName() {
        return new StringBuffer().append( getAdapterName( ) ).
            append( "." ).append( getName( ) ).toString( );
    }
    /**
     * Enabled connections are tracked in _mEventListeners, and only the presence of a connection's
     * key matters later. Observers are registered only while none are registered and a core
     * session exists. Without a session, _observing stays false, so the next enable tries again.
     */
    public void enableEventType( EventElementCollection eventTypes,
                                 boolean bEnable,
                                 String sConnection ) {
        log.write("action.sourceList.high",Severity.INFORMATION, "ESAPDSA.enableEventType() - enable=" + bEnable + ", sConnection=" + sConnection);
        if( bEnable ) {
            _mEventListeners.addChild( sConnection, new ObjectElem(eventTypes) );
            if( _observing == false ) {
                try {
                    CoreSession coreSession = EventSourceRegistryImpl.getRegistry().getCoreSession();
                    if( coreSession != null ) {
                        coreSession.callRule( "AddObserver",
                            new ListElem().add( _deviceId ).add( "deviceStatus" ).add( (CoreObserver)this ) );

                        coreSession.callRule( "AddObserver",
                            new ListElem().add( _deviceId ).add( "bidiStatus" ).add( (CoreObserver)this ) );

                        // Set only after both AddObserver calls return. If the second call throws,
                        // the flag stays false and the next enable calls AddObserver for both
                        // statuses again.
                        _observing = true;
                        log.write("action.sourceList.high",Severity.INFORMATION,"ESAPDSA.enableEventType() - observers added.");
                    }
                }
                catch( NoSuchElementException e ) {
                    log.write( "action", Severity.WARNING,
                        "enableEventType() - Device " + _deviceId + " not found - couldn't add observers.  The server is probably still discovering devices:", e );
                }
                catch( Exception e ) {
                    log.write( "action", Severity.WARNING,
                        "enableEventType() - Error calling AddObserver for device " + _deviceId + " - ", e );
                }
            }
        }
        else {
            // Disabling an unknown connection is logged as an error, but the observer check below
            // still runs.
            if( _mEventListeners.hasChild(sConnection) ) {
                _mEventListeners.removeChild(sConnection);
            }
            else {
                log.write("action.sourceList",Severity.ERROR,"ESAPDSA.enableEventType() - asked to disable for unknown connection " + sConnection + "!");
            }
            // Observers are removed only when no enabled connection is left; until then the device
            // keeps reporting.
            if( _observing && _mEventListeners.getNumChildren()==0 ) {
                try {
                    CoreSession coreSession = EventSourceRegistryImpl.getRegistry().getCoreSession();
                    if( coreSession != null ) {
                        coreSession.callRule( "RemoveObserver",
                            new ListElem().add( _deviceId ).add( "deviceStatus" ).add( (CoreObserver)this ) );

                        coreSession.callRule( "RemoveObserver",
                            new ListElem().add( _deviceId ).add( "bidiStatus" ).add( (CoreObserver)this ) );

                        // If either RemoveObserver call throws, _observing stays true and removal
                        // is tried again on the next disable that empties the map.
                        _observing = false;
                        log.write("action.sourceList.high",Severity.INFORMATION,"ESAPDSA.enableEventType() - observers removed.");
                    }
                }
                catch( NoSuchElementException e ) {
                    log.write( "action", Severity.WARNING,
                        "enableEventType() - Device " + _deviceId + " not found - couldn't remove observers." );
                }
                catch( Exception e ) {
                    log.write( "action", Severity.WARNING,
                        "enableEventType() - Error calling RemoveObserver for device " + _deviceId );
                }
            }
        }
    }

    /**
     * Observer callback, also driven by updateEvents. Alerts that become active are distributed
     * inside checkActive right away. Cleared alerts are collected in v and distributed at the end,
     * after the _eventMap lock is released.
     */
    public void event( String sPath, String sClass, Element element ) {

        // The device-not-responding alert is raised and cleared only by the bidiStatus branch, so
        // the deviceStatus clearing pass skips this key.
        String sKey = getAdapterName( )+".DeviceNotResponding";
        Vector v = new Vector( );

		StringWriter szLine = new StringWriter( );
		// Dumps the whole status element into the log line with no depth limit.
		ObjectStore.print( new PrintWriter(szLine), ">", "data= ", element, Integer.MAX_VALUE );

		log.write("action.event",Severity.INFORMATION,"\nESAPDSA - Receive ["+sClass+"]"+"from ["+sPath+"]\n"+szLine.toString());

        if( sClass.equals( "deviceStatus" ) ) {
            ElementIterator ei = element.iterator( );
            while( ei.hasNext( ) ) {
                Element e = ei.next( );
                if( e.hasChild("messageId") ) {
                    String sId = e.getChild("messageId").stringValue( );
                    if ( sId.equals("Ready") == false ) {
                        // The entry is cloned so the stored alert does not share structure with
                        // the incoming status element.
                        Element elem = (Element)e.clone( );
                        ListElem le = new ListElem( );
                        le.add( elem );
                        le.add( new StringElem( "ACTIVE" ) );
                        checkActive( le, sId );
                    }
                }
            }
            // Clearing pass: every ACTIVE alert (except device-not-responding) whose message id is
            // missing from this status report is marked CLEARED.
            synchronized(_eventMap) {
                Enumeration eventnames = _eventMap.getChildNames();
                while ( eventnames.hasMoreElements() ) {
                    String szName = (String)eventnames.nextElement();
                    if (szName.equals(sKey) == false) {
                        String szState = ((ListElem)_eventMap.getChild(szName)).getChild(1).stringValue();
                        if ( szState.equals("ACTIVE") ) {
                            // The message id is the last dot-separated token of the key:
                            // "PrinterDSA.PaperJam" has 2 tokens, one is skipped, and "PaperJam"
                            // remains. An id containing dots therefore matches only on its last
                            // segment.
                            StringTokenizer st = new StringTokenizer(szName,".");
                            int cnt = st.countTokens();
                            for (int i=0; i<(cnt-1); i++) st.nextToken( );
                            String szMessageId = st.nextToken();
                            ElementIterator etr = element.iterator();
                            boolean bFound = false;
                            while ( (bFound==false) && etr.hasNext() ) {
                                Element et = etr.next();
                                if ( et.hasChild("messageId") ) {
                                String szCurrentMessageId = et.getChild("messageId").stringValue();
                                if ( szCurrentMessageId.equals(szMessageId) ) bFound = true;
                                }
                            }
                            if ( bFound == false ) {
                                log.write( "action.event", Severity.INFORMATION, "ESAPDSA.event() - clearing " + szName );
                                ListElem le = (ListElem)_eventMap.getChild(szName);
                                // The state is changed in place and the same list becomes the
                                // event payload. The entry stays in the map as CLEARED, so
                                // getEventData reports "CLEARED" until checkActive sees the id
                                // again.
                                le.setChild( 1, new StringElem( "CLEARED" ) );
                                EventTypeImpl et = new EventTypeImpl( szName );
                                EventAdapterObjectImpl eventObject = new EventAdapterObjectImpl( this, this, et, le );
                                v.addElement( eventObject );
                            }
                        }
                    }
                }
            }
        }
        else {
            // Any bidi status other than "bidiInactive" is taken to mean the device responds
            // again.
            if( sClass.equals( "bidiStatus" ) ) {
                String sBidiStatus = element.stringValue( );
                if( sBidiStatus.equals("bidiInactive") ) {
                    // The synthetic alert carries the same fields as device alerts, so
                    // getEventData can answer name, location and severity for it.
                    MapElem me = new MapElem( );
                    me.addChild( "messageId", new StringElem( "DeviceNotResponding" ) );
                    me.addChild( "locationId", new StringElem( "" ) );
                    me.addChild( "severity", new StringElem( "Error" ) );
                    me.addChild( "type", new StringElem( "PrinterDSA.Type.OtherAlerts" ) );
                    ListElem le = new ListElem( );
                    le.add( me );
                    le.add( new StringElem("ACTIVE") );
                    checkActive( le, "DeviceNotResponding" );
                }
                else {
                    synchronized(_eventMap) {
                        // A clear is sent only when the alert is currently ACTIVE, so repeated
                        // healthy bidi reports send nothing.
                        if( _eventMap.hasChild(sKey)==true && ((ListElem)_eventMap.getChild(sKey)).getChild(1).stringValue().equals("ACTIVE") ) {
                            log.write( "action.event", Severity.INFORMATION, "ESAPDSA.event() - clearing(2) " + sBidiStatus );
                            ListElem le = (ListElem)_eventMap.getChild(sKey);
                            le.setChild( 1, new StringElem( "CLEARED" ) );
                            EventTypeImpl et = new EventTypeImpl( sKey );
                            EventAdapterObjectImpl eventObject = new EventAdapterObjectImpl( this, this, et, le );
                            v.addElement( eventObject );
                        }
                    }
                }
            }
        }
        // Each cleared event's type name, such as "PrinterDSA.PaperJam", has the same form as the
        // _actionCountMap keys, so its action counts are dropped before it is distributed.
        Enumeration en = v.elements();
        while ( en.hasMoreElements() ) {
            EventAdapterObjectImpl eventObject = (EventAdapterObjectImpl)en.nextElement();
            resetActionCount( eventObject.getEventType().getEventTypeName() );
            _eventDistributer.distribute( eventObject );
        }
    }

    /**
     * Deduplicates alerts by key. For an absent key, the alert is stored and distributed. An
     * ACTIVE entry counts as a duplicate and sends nothing. A CLEARED entry is removed and then
     * re-added as a new alert. Example: a first PaperJam is sent, a repeat is ignored, the
     * clearing pass marks it CLEARED, and the next PaperJam is sent again. Distribution here
     * happens while the _eventMap lock is held.
     */
    public void checkActive( ListElem alertList, String messageId ) {
        boolean xfer = true;
        synchronized(_eventMap) {
            boolean alreadyCleared;
            // An empty map cannot contain the key, so the lookup is skipped and xfer stays true.
            if (_eventMap.getNumChildren() != 0) {
                alreadyCleared = false;
                if (_eventMap.hasChild(getAdapterName( )+"."+messageId)==true) {
                    log.write( "action.event", Severity.INFORMATION, "ESAPDSA.checkActive() - already in map" );
                    ListElem le = (ListElem)_eventMap.getChild(getAdapterName( )+"."+messageId);
                    String szState = le.getChild(1).stringValue();
                    if ( szState.equals("CLEARED") ) {
                        alreadyCleared = true;
                    }
                    if ( alreadyCleared ) {
                        log.write( "action.event", Severity.INFORMATION, "ESAPDSA.checkActive() - CLEARED, removing" );
                        _eventMap.removeChild(getAdapterName( )+"."+messageId);
                    }
                    else {
                        log.write( "action.event", Severity.INFORMATION, "ESAPDSA.checkActive() - duplicate" );
                        xfer = false;
                    }
                }
            }

            if (xfer == true) {
                log.write( "action.event", Severity.INFORMATION, "ESAPDSA.checkActive() - new alert" );
                // Re-entering the lock already held on _eventMap is allowed by Java monitors.
                synchronized(_eventMap) {
                    log.write( "action.event", Severity.INFORMATION, "ESAPDSA.checkActive() - adding to map" );
                    // The caller's list itself becomes the stored entry; both callers build a
                    // fresh list for each call.
                    _eventMap.addChild( getAdapterName( )+"."+messageId, alertList );
                }
                EventTypeImpl eventType = new EventTypeImpl(getAdapterName( )+"."+messageId);
                log.write("action.event",Severity.INFORMATION,"ESAPDSA.checkActive() - ACTIVE - ["+messageId+"]");
                EventAdapterObjectImpl eventObject = new EventAdapterObjectImpl( this, this, eventType, alertList );
                _eventDistributer.distribute( eventObject );
            }
        }
    }

    /**
     * Add event sink to recipients of {@link EventObject}s.
     *
     * @param eventSinkElement
     *                  element containing event sink to add
     */
    public void addListener( EventSinkElement eventSinkElement ) {
        // After a sink is added, current status is pulled through updateEvents while the sink lock
        // is held. Alerts already ACTIVE in _eventMap are treated as duplicates by checkActive and
        // are not sent again.
        synchronized( _eventSinkElements ) {
            _eventSinkElements.addElement( eventSinkElement );
            _eventDistributer.setEventSinkElements( _eventSinkElements );
            updateEvents();
        }
    }
    /**
     * Remove event sink from recipients of {@link EventAdapterObject}s.
     *
     * @param eventSinkElement
     *                  element containing event sink to remove
     */
    public synchronized void removeListener( EventSinkElement eventSinkElement ) {
        synchronized( _eventSinkElements ) {
            _eventSinkElements.removeElement( eventSinkElement );
            _eventDistributer.setEventSinkElements( _eventSinkElements );
            // if last sink deregistered, remove self from registry
            if( _eventSinkElements.numElements( ) == 0 ) {
                // When the last sink goes, the registry drops this adapter by its proxy name.
                EventSourceRegistryImpl.getRegistry().removeSourceElement( getProxyName( ) );
            }
        }
    }
    /**
     * "deviceId" is answered locally; every other keyword goes to the core rule. If there is no
     * session, or the call or cast fails, an empty string is returned.
     */
    public String getSourceData( String keyword ) {
        StringElem el;
        if( keyword.equals("deviceId") ) {
            el = new StringElem( getName() );
        }
        else {
            try {
                CoreSession coreSession = EventSourceRegistryImpl.getRegistry().getCoreSession();
                if( coreSession != null ) {
                    el = (StringElem)coreSession.callRule( "EventManager.Get.SourceData",
                        new ListElem().add( new StringElem( _deviceId ) ).add( new StringElem( keyword ) ) );
                }
                else {
                    el = new StringElem("");
                }
            }
            catch( Exception e ) {
                log.write( "action", Severity.WARNING,
                "getSourceData() - Error calling GetSourceData for device " + _deviceId + " - ", e );
                el = new StringElem("");
            }
        }
        return( el.stringValue() );
    }

    /**
     * eventName must be the full map key, e.g. "PrinterDSA.PaperJam"; an unknown event or a
     * missing field yields "". "type" comes from the registry's event description category
     * "PrinterDSA.Type", not from the stored alert.
     */
    public String getEventData( String eventName, String keyword ) {
        String s = "";
        synchronized(_eventMap) {
            if( _eventMap.hasChild(eventName) ) {
                ListElem le = (ListElem)_eventMap.getChild(eventName);
                Element m = le.getChild(0);
                if( keyword.equals("name") ) {
                    if( m.hasChild("messageId") ) {
                        s = m.getChild("messageId").stringValue();
                    }
                }
                else {
                    if( keyword.equals("state") ) {
                        s = le.getChild(1).stringValue();
                    }
                    else {
                        if( keyword.equals("location") ) {
                            if( m.hasChild("locationId") ) {
                                s = m.getChild("locationId").stringValue();
                            }
                        }
                        else {
                            if( keyword.equals("severity") ) {
                                if( m.hasChild("severity") ) {
                                    s = m.getChild("severity").stringValue();
                                }
                            }
                            else {
                                if( keyword.equals("type") ) {
                                    EventTypeDescr evt = EventSourceRegistryImpl.getRegistry().getEventDescr( eventName );
                                    if( evt!=null ) {
                                        s = evt.getCategoryValue("PrinterDSA.Type");
                                    }
                                }
                                else {
                                    log.write("action",Severity.WARNING,"No such event keyword \"" + keyword +"\"");
                                }
                            }
                        }
                    }
                }
            }
        }
        return(s);
    }

    /**
     * Pulls device status and bidi status synchronously and feeds them to event() as if they were
     * observer callbacks. If the first rule throws, the bidi status is not fetched on this pass.
     */
    public void updateEvents() {
        try {
            CoreSession coreSession = EventSourceRegistryImpl.getRegistry().getCoreSession();
            if( coreSession != null ) {
                Element el = null;
                el = coreSession.callRule( "EventManager.Get.DeviceStatus",
                    new ListElem().add( new StringElem( _deviceId ) ) );
                event( _deviceId, "deviceStatus", el );

                el = coreSession.callRule( "EventManager.Get.BidiStatus",
                    new ListElem().add( new StringElem( _deviceId ) ) );
                event( _deviceId, "bidiStatus", el );
            }
        }
        catch( NoSuchElementException e ) {
            log.write( "action", Severity.WARNING,
                "updateEvents() - Device " + _deviceId + " not found - couldn't call GetDeviceStatus.  The server is probably still discovering devices." );
        }
        catch( Exception e ) {
            log.write( "action", Severity.WARNING,
                "updateEvents() - Error calling GetDeviceStatus for device " + _deviceId + " - ", e );
        }
    }

    /**
     * Only the text after the last dot of eventName is used: "P1.PaperJam" gives the key
     * "PrinterDSA.PaperJam". A name without a dot is ignored. The count for
     * "<connId>.<actionName>" goes from 0 to 1 on the first call.
     */
    public void incrementActionCount( String eventName, String sConnId, String sActionName ) {
        Element el = null;
        int iCount = 0;
        int index = eventName.lastIndexOf(".");
        if( index!=-1 ) {
            String sKey = new StringBuffer().append( getAdapterName() ).append(".").append( eventName.substring(index+1) ).toString();
            synchronized( _actionCountMap ) {
                if( _actionCountMap.hasChild(sKey) ) {
                    el = (MapElem)_actionCountMap.getChild(sKey);
                }
                else {
                    el = new MapElem();
                }
                StringBuffer sb = new StringBuffer().append(sConnId).append(".").append(sActionName);
                if (el.hasChild(sb.toString()) ) {
                    iCount = el.getChild(sb.toString()).intValue();
                }
                iCount++;
                el.addChild( sb.toString(), new IntegerElem( iCount ) );
                // Storing the inner map again is needed when it was newly created, so the count is
                // kept.
                _actionCountMap.addChild( sKey, el );
            }
        }
    }

    /**
     * Derives the key the same way as incrementActionCount and returns 0 when nothing was counted.
     */
    public int getActionCount( String eventName, String sConnId, String sActionName ) {
        int iCount = 0;
        int index = eventName.lastIndexOf(".");
        if( index!=-1 ) {
            String sKey = new StringBuffer().append( getAdapterName() ).append(".").append( eventName.substring(index+1) ).toString();
            synchronized(_actionCountMap) {
                if( _actionCountMap.hasChild(sKey) ) {
                    Element el = (MapElem)_actionCountMap.getChild(sKey);
                    StringBuffer sb = new StringBuffer().append(sConnId).append(".").append(sActionName);
                    if ( el.hasChild(sb.toString()) ) {
                        iCount = el.getChild(sb.toString()).intValue();
                    }
                }
            }
        }
        return( iCount );
    }

    /**
     * Unlike the increment and get methods, this takes the full key, e.g. "PrinterDSA.PaperJam",
     * and drops the counts of every connection and action for that event.
     */
    public void resetActionCount( String eventClass ) {
        synchronized(_actionCountMap) {
            if( _actionCountMap.hasChild(eventClass) ) {
                _actionCountMap.removeChild(eventClass);
            }
        }
    }

    /**
     * When the registry reports that filters are not saved, empty maps are written, so no alert or
     * count state is restored later.
     */
    public Element externalize() {
        MapElem me = new MapElem( );
        if( EventSourceRegistryImpl.getRegistry( ).saveFilters() ) {
            me.addChild( "_eventMap", _eventMap );
            me.addChild( "_actionCountMap", _actionCountMap );
        }
        else {
            me.addChild( "_eventMap", new MapElem() );
            me.addChild( "_actionCountMap", new MapElem() );
        }
        return( me );
    }

    /**
     * Replaces both maps with the saved ones, discarding current entries; the element must contain
     * both children as MapElem.
     */
    public void internalize( Element element ) {
        MapElem me = null;
        me = (MapElem)element.getChild( "_eventMap" );
        synchronized(_eventMap) {
            _eventMap = me;
        }
        me = (MapElem)element.getChild( "_actionCountMap" );
        synchronized(_actionCountMap) {
            _actionCountMap = me;
        }
    }

    /**
     * Only logs the proxy name when the adapter is collected.
     */
    protected void finalize() {
        log.write("action.sourceList.high",Severity.INFORMATION,"ESAPDSA.finalize(" + getProxyName() + ")");
    }
}
