package eventManager;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStore;
import core.StringElem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import logging.Severity;
import logging.log;

import purple.CoreObserver;
import purple.CoreSession;

/**
 * The EsaFolderAlerts implements the source adapter object for Folder Alerts
 * events: "newDevices" or "devicesRemoved" events based on whether the
 * device is in a watched device folder.
 */

public class EsaFolderAlerts implements
    EventSourceAdapter,
    EventSourceProxy,
    CoreObserver
{

    private String _deviceId;
    private EventElementCollection _eventSinkElements = new EventElementCollectionImpl();
    private EventDistributer _eventDistributer = new EventDistributerImpl();

    //_eventMap contains (<key>,<value>) structure, 
    // where <value> - is a list (<event data>, <event type>):
    //                _eventMap[ <key> ] = [ <event data>, <event type> ]

    private MapElem _eventMap = new MapElem();

    // _mEventListeners:
    //   key - connection name;
    //   value - #ObjectElem[ EventElementCollection ]
    private MapElem _mEventListeners = new MapElem();


    // Implementation of CoreObserver interface

    /**
     * Records a folder event and distributes it unless it repeats
     * the previously recorded event of the same key.
     * @param fromName the name of the sender
     * @param eventName the category of the event
     * @param data the event data.
     */
    public void event(String fromName, String eventName, Element data) {

	// Each key keeps only its latest [data, type] entry. A repeat of the stored type for a key is
	// recorded but not distributed, so alternating newDevices and devicesRemoved both pass, while
	// a second newDevices is suppressed. The data must carry an "internalEventName" child.
	ListElem eventElem = new ListElem();
	// print input elements
	StringWriter stringWriter = new StringWriter();
	PrintWriter printWriter = new PrintWriter(stringWriter);
	ObjectStore.print(printWriter, ">", "data= ", data, Integer.MAX_VALUE);
	log.write( "action.event", logging.Severity.INFORMATION, "\n" 
			+ "EsaFolderAlerts - " + "Receive [" 
			+ eventName + "]" + "from [" + fromName + "]" 
			+ "\n" + stringWriter.toString()
		     );	

	//  Purge repetitive events,
	//  Record type of event occurred,

	boolean fNewEvent = true;

	// Using data create appropriate key
	String sEvent = data.getChild("internalEventName").stringValue();
 	log.write( "action.event",  logging.Severity.INFORMATION, ""
		+ "EsaFolderAlerts.event() - sEvent = " +  sEvent );

	// Recording and distributing both happen while _eventMap is held, so concurrent event calls
	// cannot interleave between the duplicate check and the send.
	synchronized (_eventMap) {
	    if ( _eventMap.getNumChildren() != 0 && 
		_eventMap.hasChild(sEvent) ) {
		log.write( "action.event",  logging.Severity.INFORMATION, ""
		    + "EsaFolderAlerts.event() - already in map" );
		
		// map value has structure: [ event data, event type ] 
		ListElem mapValue = (ListElem)_eventMap.getChild(sEvent);
		// check that stored event type is 
		// different from currently occurred one
		if ( mapValue.getChild(1).stringValue().equals(eventName) ) {

		    log.write( "action.event",  logging.Severity.INFORMATION, ""
			+ "EsaFolderAlerts.event() - duplicate" );

		    fNewEvent = false; // don't distribute it
		}
		// remove old event info from the map
		_eventMap.removeChild(sEvent);
	    }

	    log.write( "action.event",  logging.Severity.INFORMATION, ""
		+ "EsaFolderAlerts.event() - adding to map" );

	    // build structure and store in the map
	    eventElem.add((Element)data.clone());
	    eventElem.add(new StringElem(eventName));
	    _eventMap.addChild(sEvent, eventElem);

	    // the event was recorded,
	    //  now distribute it if necessary
	    if ( fNewEvent ) {
		log.write( "action.event",  logging.Severity.INFORMATION,
			  ""+ "EsaFolderAlerts.event() - new aler, distributing" );
		// distribute newly reported occurrence
		EventTypeImpl  alertEventType = new EventTypeImpl( sEvent );
		log.write( "action.event",  logging.Severity.INFORMATION,
		   "" + "EsaFolderAlerts.checkActive() - ACTIVE - [" + eventName + "]"  
		);
		_eventDistributer.distribute(
		    new EventAdapterObjectImpl( this, this, alertEventType, eventElem ) );
	    }
	    // otherwise doesn't repeat the same event

	}

	return;
    }

    /**
     * Add events listener
     */

    public void addListener(EventSinkElement eventSink) {
	// Registering a listener re-runs updateEvents, so a new listener at once triggers events for
	// any folder whose membership differs from the last recorded state. Locks are taken in the
	// order _eventSinkElements, _mEventListeners, then _eventMap.
	synchronized (_eventSinkElements) {
	    // register listener
	    _eventSinkElements.addElement(eventSink);
	    _eventDistributer.setEventSinkElements(_eventSinkElements);
	    updateEvents();
	}
    }

    /**
     * Remove events listener
     */

    public synchronized void removeListener(EventSinkElement eventSink) {
	synchronized (_eventSinkElements) {
	    // unregister listener
	    _eventSinkElements.removeElement(eventSink);
	    _eventDistributer.setEventSinkElements(_eventSinkElements);
	    // When the last listener leaves, the adapter removes itself from the registry under its
	    // proxy name.
	    if ( _eventSinkElements.numElements() == 0) {
		EventSourceRegistryImpl.getRegistry().removeSourceElement(
		    getProxyName());
	    }
	}
    }

    /**
      * get the "name" used by this adapter in the registry
      * @return deviceId
      */

    public String getName() {
	return _deviceId;
    }

    /**
     * get the name of this adapter
     */

    public String getAdapterName() {
	return "FolderAlerts";
    }

       /**
     * Turn on/off events generated by this adapter. 
     * @param eventTypeCollection element collection that 
     *        will hold the eventType listener.
     * @param flag: true - enable events
     *              false - disable events
     * @param sConnection name of the connection
     */
    public void enableEventType( EventElementCollection eventTypeCollection,
				 boolean flag,
				 String sConnection) {
				 				 
      log.write("action.sourceList.high", logging.Severity.INFORMATION,
		"EsaFolderAlerts.enableEventType() - enable=" + flag +
		", sConnection=" + sConnection);

       // Enabling stores the collection under the connection name. Disabling an unknown connection
       // only logs an error.
       if (flag) { // enable
           // Save events
           _mEventListeners.addChild( sConnection, new ObjectElem(eventTypeCollection) );
       } else {    // disable
         if ( _mEventListeners.hasChild(sConnection) ) {
           _mEventListeners.removeChild(sConnection);
         } else {
           log.write("action.sourceList", logging.Severity.ERROR,
		"EsaFolderAlerts.enableEventType() - asked to disable for unknown connection " +
  		sConnection + "!");
         }
       }

       return;
    }


    /**
     * Get EventSourceAdapter cookie for this proxy.
     * @return EventSourceAdapter cookie.
     */

    public String getProxyName() {
	// For device "d1" this gives "FolderAlerts.d1".
	return getAdapterName() + '.' + getName();
    }

    /**
     * get source data of this device
     * @param fullName the source name
     * @return SourceData
     */
    public String getSourceData( String fullName ) {

	StringElem result = null;

	// "deviceId" is answered locally, and other names go through the EventManager.Get.SourceData
	// rule. With no session, any exception, or a result that is not a StringElem, the answer is an
	// empty string.
	if ( fullName.equals("deviceId") )
	    result = new StringElem( getName() );

	else {
	    try {
		CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
		if (session != null) {
		    result = (StringElem)session.callRule( "EventManager.Get.SourceData",
			(new ListElem()).add(new StringElem(_deviceId)).add(new StringElem(fullName)) );
		} else 
		     result = new StringElem(  "" );
	    } catch ( Exception e ) {
		log.write( "action", Severity.WARNING,
  			   "getSourceData() - Error calling GetSourceData for device " + _deviceId +
  			   " - ", e );
		result = new StringElem( "" );
	    }
	}

	return result.stringValue();
    }

    /**
     * get event data 
     * @param eventTypeName the event type name
     * @param evKey the event data key
     * @return EventData 	
     */ 

    public String getEventData( String eventTypeName, String evKey ) {

	String evValue = "";

	synchronized (_eventMap) {
	    // check the key in the map
	    if ( _eventMap.hasChild( eventTypeName ) ) {
		Element evData =
		    ((ListElem)_eventMap.getChild(eventTypeName)).getChild(0);

		if ( evKey.equals("name") ) {
		    if( evData.hasChild("name")) {
			String evName = evData.getChild("name").stringValue();
			// Any stored name other than "newDevices" reads as "DeviceRemoved".
			if (evName.equals("newDevices"))
			    evValue = "DeviceAdded";
			else
			    evValue = "DeviceRemoved";
		    }
		}
		else if( evKey.equals("folderId") ) {
		    if( evData.hasChild("folderId") ) 
			evValue = evData.getChild("folderId").stringValue();
		} else if( evKey.equals("folderPath") ) {
		    if( evData.hasChild("folderPath") )
			evValue = evData.getChild("folderPath").stringValue();
		} else if( evKey.equals("folderCount") ) {
		    if( evData.hasChild("folderCount") )
			evValue = evData.getChild("folderCount").stringValue();

		} else if( evKey.equals("state") ) {

		    // default state is NONE.
		    evValue = "NONE";

		} else {
		    // unknown key
		    log.write( "action", Severity.WARNING, "No such event keyword " +
		      "\"" + evKey + "\"");
		}
	    }
	}
	return evValue; 
    }

    /**
     * Compares each watched folder's current membership with the last recorded event for it. It
     * emits newDevices or devicesRemoved only on a change, and unchanged folders produce nothing.
     */
    public void updateEvents( ) {

	MapElem meEvent;

	synchronized (_mEventListeners) {
	    ElementIterator it = _mEventListeners.iterator();
	    while ( it.hasNext() ) {
		ObjectElem oe = (ObjectElem)it.next();
		EventElementCollection eventTypes = (EventElementCollection)oe.objectValue();
		// check all events in the registry of event listeners
		Enumeration enL = eventTypes.enumerate();
		while(enL.hasMoreElements()) {
		    EventTypeImpl oET = (EventTypeImpl)enL.nextElement();
		    // event type name: 20-character prefix, folder path,
		    // '\021', folder id
		    String sEventTypeName = oET.getEventTypeName();

		    // Type names without the separator are skipped. The prefix rebuilt below,
		    // "FolderAlerts.Folder.", is 20 characters, which is why the path starts at index 20,
		    // so the separator must not come before that index.
		    int ix = sEventTypeName.indexOf('\021');
		    if ( ix == -1) continue;
		    String sFolderPath = sEventTypeName.substring(20, ix);
		    String folderId =
			sEventTypeName.substring(ix + 1);

		    boolean fExists = 
			((EsdFolderAlerts)EventSourceRegistryImpl.getRegistry().getSourceDescr(getAdapterName()))
			.isInFolder(folderId, getName());
		    // Rebuilt in the type-name layout. This string is the entry's key in _eventMap and its
		    // internalEventName.
		    String sEvent = getAdapterName() + "." + "Folder" + "." + sFolderPath + '\021' + folderId;
		    // Check last recorded state of folder 
		    boolean fPresent = false;
		    synchronized (_eventMap) {
			// check the key in the map
			if ( _eventMap.hasChild( sEvent ) ) {
			    ListElem eventElem = (ListElem)_eventMap.getChild(sEvent);
			    Element evInfo = eventElem.getChild(0);
			    String name = evInfo.getChild("name").stringValue();
			    fPresent = name.equals("newDevices");	
			}
		    }
		    String sOp = "";
		    if ( ! fPresent && fExists )
			sOp = "newDevices"; // device was added to the folder
		    else
			if ( fPresent && ! fExists )
			    sOp = "devicesRemoved"; // device was removed from the folder
			else
			    continue; // nothing was changed, no need 
			              // to give signal
		    meEvent = new MapElem();
		    meEvent.addChild("name", new StringElem(sOp));
		    meEvent.addChild("folderId", new StringElem(folderId));
		    meEvent.addChild("folderPath", new StringElem(sFolderPath));
		    meEvent.addChild("internalEventName", new StringElem(sEvent));

		    // add count of devices in the folder
		    CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
		    // Without a session, or if the count call fails, the event goes out without
		    // folderCount, and getEventData then answers "" for that key.
		    if (session != null) {
			try {
			    String sCount = session.callMethod(
				folderId, "getDeviceCount", new ListElem() ).stringValue();
			    meEvent.addChild("folderCount", new StringElem(sCount));
			} catch (Exception e) {
			    log.write( "action", Severity.ERROR,  
				       "EsaFolderAlerts: updateEvents() - " +
				       "Error checking deviceCount of folder " 
				       + folderId + ": " + e );
			}
		    }
		    // The folder id is passed as the sender name, and event() applies the duplicate check
		    // before distributing.
		    event(folderId, sOp, meEvent);
		} // while(enL.hasMoreElements()) {
	    } // it.hasNext()
	}

	return;
    }

   /**
     * Increments event action count. Does nothing in this adapter.
     *@param sRule rule name
     *@param eventName event type name
     *@param user name (deviceId-user name) of system object that will generate actions  
     */
    public void incrementActionCount(String sRule, String eventName, String user){
	// Do nothing for compatibility only.

    }



    /**
    * get number of actions already processed for given rule,event type and user
    * @param ruleName String containing rule name
    * @param eventName event type name
    * @param user name (deviceId-user name) of system object that will generate actions  
    * @return int, containing quantity
    */
    public int getActionCount( String ruleName, String eventName, String user ){
	// Always 1 in this adapter
	int nProcessed = 1;
	return nProcessed;
    }

   /**
     * reset event action counts. Does nothing in this adapter.
     * @param user name (deviceId-user name) of system object 
     *        that will generate actions  
     */
    public void resetActionCount(String user){
      // Do nothing for compatibility only.

    }


    /**
     * Persistent class implementation: externalize 
     *     information stored in adapter
     * @return the result data, generated by externalizing operation. 
     */
    public Element externalize() {
	MapElem mResult = new MapElem();
	// When the registry does not save filters, an empty map is stored. After internalize no prior
	// folder state then exists, and updateEvents treats current members as newly added.
	if (EventSourceRegistryImpl.getRegistry().saveFilters()) {
	    mResult.addChild("_eventMap", _eventMap);
	} else {
	    // Save an empty _eventMap.
	    mResult.addChild("_eventMap", new MapElem());
	}
	return mResult;
    }

    /** 
     * Persistent class implementation: internalize 
     *     information stored in adapter
     * @param eValue the data to internalize
     */   
    public void internalize(Element eValue) {
	// Replaces the whole recorded folder state with the stored map.
	MapElem meEventMap = (MapElem)
	    eValue.getChild("_eventMap");

	synchronized (_eventMap) {
	    _eventMap = meEventMap;
	}
    }

    /**
     * finalize the adapter; logs its proxy name.
     */
    protected void finalize() {
	log.write( "action.sourceList.high", logging.Severity.INFORMATION,
		   "EsaFolderAlerts.finalize(" + getProxyName() + ")"  );
    }
    
    // Constructor

    public EsaFolderAlerts(String deviceId) {
	_deviceId = deviceId;
	// The distributer and the adapter share one sink collection from the start. addListener and
	// removeListener hand it over again after each change.
	_eventDistributer.setEventSinkElements(_eventSinkElements);
    }

};
