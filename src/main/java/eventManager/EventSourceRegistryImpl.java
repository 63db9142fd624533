/*
 * Singleton registry that maps source-type names to EventSourceDescr objects, dotted full element
 * names to EventSourceElement objects, connection names to EventConnectionImpl objects, and
 * visitor keys to StatementVisitor input filters. Element and event lookups split a name at its
 * first dot: the text before it picks a descriptor, and the rest (or the whole name) is handed to
 * that descriptor. Input filters are run by one background thread, started lazily by any
 * filter-related call. That thread loops over the visitor map and waits on the map's monitor when
 * no visitor made progress, and the notify methods wake it with notifyAll on that same monitor.
 * externalize writes the element and filter maps as a MapElem tree, which restoreSources and
 * restoreFilters read back.
 */
package eventManager;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import logging.Severity;
import logging.log;

import purple.CoreServiceImpl;
import purple.CoreSession;

import util.Debug;

public final class EventSourceRegistryImpl implements EventSourceRegistry {
	
  /**
   * Built eagerly when the class loads; the private constructor fills the descriptor map, so
   * descriptors exist before any lookup.
   */
  private static EventSourceRegistry _instanceOfEventSourceRegistry = new EventSourceRegistryImpl();

  // Access to EventSourceRegistry instance
  public static EventSourceRegistry getRegistry() {

    return _instanceOfEventSourceRegistry;
  }


  //  Access to EventSourceElementType objects
  
  private Hashtable _eventSourceDescrMap = new Hashtable();
	
  public Enumeration enumerateSourceElementTypes() {

    Enumeration es_enum = null;

    // Only the call to elements() is locked; the caller walks the live table afterwards, not a
    // copy.
    synchronized (_eventSourceDescrMap) {
      es_enum = _eventSourceDescrMap.elements();
    }

    return es_enum;
  }

  public EventSourceDescr getSourceDescr(String name) {

    EventSourceDescr es = null;

    synchronized (_eventSourceDescrMap) {
      // Hashtable.containsKey throws on a null key, so this check makes a null name return null
      // instead.
      if (name != null && _eventSourceDescrMap.containsKey(name)) {

        es = (EventSourceDescr) _eventSourceDescrMap.get(name);
      }
    }

    return es;
  }

	
  //  Access to eventSourceElement objects
  
  private Hashtable _eventSourceElementMap = new Hashtable();
	
  /**
   * Example: "printer.lp1" gives type "printer" and element "lp1". A name with no dot returns
   * null. A cached element is returned whatever create is. Otherwise, only with create set and a
   * registered type is the element obtained from the descriptor and cached under the full name; an
   * unknown type or create false gives null.
   */
  public EventSourceElement getSourceElement(String fullElementName, boolean create) {

    EventSourceElement ese = null;

    int i = fullElementName.indexOf(".");
    if (i != -1) {
      String srcElemTypeStr = fullElementName.substring(0, i);
      String elementName = fullElementName.substring(i+1);

      // The descriptor map is locked before the element map here and in removeSourceElement;
      // keeping that order avoids a lock-order deadlock between the two.
      synchronized (_eventSourceDescrMap) {

        EventSourceDescr esd = null;

        synchronized (_eventSourceElementMap) {

          if (_eventSourceElementMap.containsKey(fullElementName)) {

            ese = (EventSourceElement) _eventSourceElementMap.get(fullElementName);
          }
          else if (create && _eventSourceDescrMap.containsKey(srcElemTypeStr)) {

            esd = (EventSourceDescr) _eventSourceDescrMap.get(srcElemTypeStr);
            ese = esd.getSourceElement(elementName, create);
            _eventSourceElementMap.put(fullElementName, ese);
          }
        }
      }

    }

    return ese;
  }
	
  public void removeSourceElement(String fullElementName) {

    log.write("action.sourceList.high", Severity.INFORMATION, "ESRI.removeSourceElement()");

    int i = fullElementName.indexOf(".");
    if (i != -1) {
      String srcElemTypeStr = fullElementName.substring(0, i);
      String elementName = fullElementName.substring(i+1);

      synchronized (_eventSourceDescrMap) {

        EventSourceDescr esd = null;

        synchronized (_eventSourceElementMap) {

          // Only elements cached in the registry are removed; the element is dropped from the
          // registry's map first and then from its descriptor's own map.
          if (_eventSourceElementMap.containsKey(fullElementName)) {

            log.write("action.sourceList.high", Severity.INFORMATION, "ESRI.removeSourceElement() - removing from registry's map");
            _eventSourceElementMap.remove(fullElementName);

            esd = (EventSourceDescr) _eventSourceDescrMap.get(srcElemTypeStr);
            log.write("action.sourceList.high", Severity.INFORMATION, "ESRI.removeSourceElement() - removing from descriptor's map");
            esd.removeSourceElement(elementName);
          }
        }
      }
    }
  }


  //  Access to EventType objects
  
  public EventTypeDescr getEventDescr (String fullEvtTypeName)
  {
    EventTypeDescr evtDescr = null;

    // Example: "printer.jam" selects descriptor "printer", and the descriptor is then asked with
    // the full string "printer.jam", not just "jam". A name with no dot or an unknown type gives
    // null.
    int i = fullEvtTypeName.indexOf(".");
    if (i != -1) {
      String srcElemTypeStr = fullEvtTypeName.substring(0, i);
      String evtTypeSubStr  = fullEvtTypeName.substring(i+1);

      EventSourceDescr evtSrcDescr = null;

      synchronized (_eventSourceDescrMap)
      {
        if (_eventSourceDescrMap.containsKey(srcElemTypeStr)) {
          evtSrcDescr = (EventSourceDescr) _eventSourceDescrMap.get(srcElemTypeStr);
        }

        if (evtSrcDescr != null)
        {
          evtDescr = evtSrcDescr.getEventDescr(fullEvtTypeName);
        }
      }
    }

    return evtDescr;
  }

	
  //  Access to EventConnection objects
  
  private Hashtable _connectionMap = new Hashtable();

  public EventConnectionImpl createEventConnection (
                                                    String name, 
                                                    EventElementCollection srcList, 
                                                    EventElementCollection trgtList, 
                                                    EventElementCollection evtClasses, 
                                                    Statement inputFilter,
                                                    OutputFilter outputFilter
                                                    ) {
    EventConnectionImpl conn;

    synchronized (_connectionMap) {

      conn = new EventConnectionImpl(
                               name, 
                               srcList, 
                               trgtList, 
                               evtClasses, 
                               inputFilter,
                               outputFilter
                               );

      // Hashtable.put replaces any connection already stored under the same name, so the newest
      // connection wins.
      _connectionMap.put(name, conn);
    }

    return conn;
  }

  public EventConnectionImpl getEventConnection(String name) {

    EventConnectionImpl conn = null;

    synchronized (_connectionMap) {
      if (_connectionMap.containsKey(name)) {

        conn = (EventConnectionImpl) _connectionMap.get(name);
      }
    }

    return conn;
  }


  //  Misc

  private CoreSession _coreSession = null;
  

  /**
   * Asks the core service for a session only while none is cached; on an exception or a null
   * result the field stays null, so the next call tries again. It locks the registry object, the
   * same monitor tryStartFilterThread uses.
   */
  public synchronized CoreSession getCoreSession() {
    if (_coreSession == null) {
      try {
        _coreSession = CoreServiceImpl.getInstance().requestSession("");
      
        if (_coreSession == null) {
          log.write ("action", Severity.ERROR, "getCoreSession() - Error calling requestSession()");
        }
      } catch (Exception e){
        log.write ("action", Severity.ERROR, "getCoreSession() - Error calling requestSession(): ", e);
      }        
    }
    return _coreSession;
  }




  //   Component methods
  
  private EventSourceRegistryImpl() {
  	
    // Load known EventSourceElementType objects
    EventSourceDescrPrinterDSA esetPrinter = new EventSourceDescrPrinterDSA ();
		
    synchronized (_eventSourceDescrMap) {
      // Each descriptor is keyed by its own getName(), the prefix that full element and event
      // names must start with.
      _eventSourceDescrMap.put(esetPrinter.getName(), esetPrinter);
    }
    
    // load known eventsourcetypes here (follow the model for esetprinterDSA)
    EsdFolderAlerts esdFolderAlerts = new EsdFolderAlerts();

    synchronized (_eventSourceDescrMap)
    {
      _eventSourceDescrMap.put(esdFolderAlerts.getName(), esdFolderAlerts);
    }    
  }



  //   Input filter stuff --------------------------------------

  private Hashtable _inputFilterMap = new Hashtable();

  /**
   * Stays null until the first tryStartFilterThread call and is only read and set inside that
   * synchronized method.
   */
  private Thread _filterThread     = null;

  static class FilterThreadRunnable extends Thread {

    private final EventSourceRegistryImpl registry;

    public void run () 
    {
      // Starts true so the first pass runs at once instead of waiting for a signal.
      boolean anyProgressMade    = true;

      while (!isInterrupted()) 
      {
        log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - Top of Loop");

        if (!anyProgressMade) 
        {

          synchronized (registry._inputFilterMap) 
          {

            try 
            {

              // Nothing more to do until synchronization object signaled...
              log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - Waiting...");
              // ...unless a visitor was added or woken since the end of the last pass
              boolean anyReady = false;
              // A visitor added, or woken through checkWait, after the previous pass checked it
              // sent its notifyAll before this wait began. Checking for any non-waiting visitor
              // here keeps that signal from being lost; wait also releases the map lock while
              // blocked.
              for (Enumeration ew = registry._inputFilterMap.elements(); ew.hasMoreElements(); )
                anyReady |= !((StatementVisitor) ew.nextElement()).isWaiting();
              if (!anyReady)
              registry._inputFilterMap.wait();
              log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - ...wait done");
            }
            catch (InterruptedException e) 
            {
              log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - interrupted");

              // Wakes any other thread waiting on the map before this thread ends.
              registry._inputFilterMap.notifyAll();
              return;
            }
          }
        }

        anyProgressMade = false;

        // Keys from one pass are sorted into four lists. toVisit is a snapshot of the keys.
        // toRemove holds finished visitors, toWaitFor holds visitors that are waiting, and
        // progressUnknown holds visitors that ran but are neither finished nor waiting.
        Vector  toVisit = new Vector();
        Vector  toRemove = new Vector();
        Vector  toWaitFor = new Vector();
        Vector  progressUnknown = new Vector();

        Enumeration  e;

        // Copy the keys so the visitors can be run without holding the lock
        synchronized (registry._inputFilterMap) 
        {

          e = registry._inputFilterMap.keys();

          while ( e.hasMoreElements() )
          {
            String keyStrg = (String) e.nextElement();

            toVisit.addElement(keyStrg);
          }
        }

        e = toVisit.elements();

        while ( e.hasMoreElements()) 
        {

          String keyStrg = (String) e.nextElement();

          log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - next element=" + keyStrg);

          StatementVisitor sv = null;

          synchronized (registry._inputFilterMap) 
          {
            // A stop method may have removed this key since the snapshot, in which case get
            // returns null and the key is skipped.
            sv = (StatementVisitor) registry._inputFilterMap.get(keyStrg);
          }

          if (sv != null) 
          {

            if ( sv.isWaiting() ) 
            {
              log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - visitor is waiting");

              toWaitFor.addElement(keyStrg);
            }
            else 
            {
              log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - calling visitor.run()");

              // run() returning true means the visitor is finished and is removed at the end of
              // the pass.
              if (sv.run()) 
              {
                log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - visitor has been run and will be removed");

                toRemove.addElement(keyStrg);
              }
              else if ( sv.isWaiting() ) 
              {
                log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - visitor has been run and is now waiting");

                toWaitFor.addElement(keyStrg);
              }
              else 
              {
                log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - visitor has been run but is not done");

                progressUnknown.addElement(keyStrg);
                // A visitor that ran without finishing and without waiting counts as progress, so
                // the next pass starts without blocking.
                anyProgressMade = true;
              }
            }
          }
        }

        synchronized (registry._inputFilterMap) 
        {

          Enumeration ef;

          // If nothing progressed, any key not in the three lists was added during the pass.
          // Example: "c1.lp1.x" put by notifyOrStartFilter while visitors ran forces another pass
          // instead of a wait.
          if (!anyProgressMade) 
          {

            // Visitors added while the list was being processed need another pass
            ef = registry._inputFilterMap.keys();
            while (ef.hasMoreElements()) 
            {

              String nextKey = (String) ef.nextElement();

              if  (   (!toWaitFor.contains(nextKey))
                && ( !toRemove.contains(nextKey))
                && ( !progressUnknown.contains(nextKey)) 
                )  
              {
                log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - found new visitor - " + nextKey);

                anyProgressMade = true;
              }
            }
          }

          // Finished visitors are removed under the lock, after the whole pass, so visitors are
          // never run while the map is held.
          ef = toRemove.elements();
          while ( ef.hasMoreElements() ) 
          {
            String removeKey = ( String) ef.nextElement();
            log.write("action.statementVisitor.high", Severity.INFORMATION, "FilterThread - removing " + removeKey);
            registry._inputFilterMap.remove(removeKey);

          }
        }
      }
    }
    
    public FilterThreadRunnable(EventSourceRegistryImpl arg) {
      this.registry = arg;
    }
  } // class FilterThreadRunnable


  /**
   * The method is synchronized, so concurrent callers create at most one thread. Once set, the
   * field is never cleared here, so a thread that has ended is not restarted.
   */
  public synchronized void tryStartFilterThread() 
  {
    if ( _filterThread == null ) 
    {
      FilterThreadRunnable ftr = new FilterThreadRunnable(this);
			
      _filterThread = new Thread(ftr, "EventManagerInputFilterThread");
      _filterThread.start();
    }

  }

  /**
   * For a registered visitorName the other arguments are ignored. A waiting visitor is woken only
   * if checkWait allows it, and a non-waiting one is left for the thread's next pass. An unknown
   * name gets a new StatementVisitorImpl, and the thread is woken to run it.
   */
  public void notifyOrStartFilter ( String visitorName , 
                           EventConnectionImpl  eventConnectionImpl, 
                           EventAdapterObject  adapterObject, 
                           Statement statement 
    )
  {
    tryStartFilterThread();

    synchronized (_inputFilterMap) 
    {
      if ( _inputFilterMap.containsKey ( visitorName ) )
      {
        StatementVisitor  regVis = (StatementVisitor) _inputFilterMap.get ( visitorName );

        if ( regVis.isWaiting() ) 
        {
          if (regVis.checkWait()) 
          {
            _inputFilterMap.notifyAll();
          }
        }
      } 
      else 
      {
        StatementVisitor sv = 
          new StatementVisitorImpl(
                                   eventConnectionImpl,
                                   adapterObject, 
                                   statement
                                   );

        _inputFilterMap.put (visitorName, sv);

        _inputFilterMap.notifyAll();
      }
    }
  }


  // Wakes the filter thread if the named visitor is waiting and may continue
  public void notifyFilter ( String filterName )
  {
    tryStartFilterThread();

    synchronized (_inputFilterMap) 
    {
      // An unknown filterName does nothing; unlike notifyOrStartFilter, no visitor is created.
      if ( _inputFilterMap.containsKey ( filterName ) )
      {
        StatementVisitor  regVis = (StatementVisitor) _inputFilterMap.get ( filterName );

        if ( regVis.isWaiting() ) 
        {
          if (regVis.checkWait()) 
          {
            _inputFilterMap.notifyAll();
          }
        }
      } 
    }
  }

  // Stops all visitors whose key starts with the connection name
  public void stopFiltersForConnection(String connName)
  {
    tryStartFilterThread();
        
    synchronized (_inputFilterMap) 
    {
      Hashtable inputFilterMap = _inputFilterMap;
            
      // find out where-to in the list the source is
      Enumeration  enm = inputFilterMap.keys();
      StatementVisitorImpl svi = null;
      String keyName = null;
            
      while ( enm.hasMoreElements() ) 
      {
        keyName = (String)enm.nextElement();
        // The whole text before the first dot must equal connName, so "conn10.lp1.x" does not
        // match "conn1". Keys without a dot are skipped.
        int locIdx = keyName.indexOf(".");
        if (locIdx != -1)
        {
          String left = keyName.substring(0, locIdx) ;
          if ( left.equals(connName) ) 
          {
            // Map entries come from notifyOrStartFilter and restoreFilters, which both store
            // StatementVisitorImpl, so the cast holds. stop is called after the entry has left the
            // map, while the lock is still held.
            svi = (StatementVisitorImpl) inputFilterMap.get(keyName);
            try {
              inputFilterMap.remove(keyName);
            } catch (Exception e) {
              // ignored
            }
            svi.stop();
          }
        }
      }
    }
  }

  // Stops all visitors whose key contains the source's element name
  public void stopFiltersForSource(String sourceName)
  {
    tryStartFilterThread();
        
    synchronized (_inputFilterMap)
    {
      Hashtable inputFilterMap = _inputFilterMap;
            
      // find out where-to in the list the source is
      Enumeration  enm = inputFilterMap.keys();
      StatementVisitorImpl svi = null;
      String keyName = null;
            
      // Example: "printer.lp1" gives "lp1", which matches every key containing ".lp1.", such as
      // "conn1.lp1.jam", on every connection. A source name without a dot stops nothing.
      int locIdx = sourceName.indexOf(".");
      if (locIdx != -1)
      {
        String right = sourceName.substring(locIdx + 1);
        while ( enm.hasMoreElements() ) 
        {
          keyName = (String)enm.nextElement();
          if ( keyName.indexOf("." + right + ".") != -1 )
          {
            svi = (StatementVisitorImpl) inputFilterMap.get(keyName);
            inputFilterMap.remove(keyName);
            svi.stop();
          }
        }
      }
    }
  }


  // Stops the visitors of a specific source at a specific connection
  public void stopFiltersForSourceAtConnection(String srcName, String connName)
  {
    Debug.TRACE("action.sourceList", "stopFiltersForSourceAtConnection()");
    log.write("action.sourceList", Severity.INFORMATION, "stopFiltersForSourceAtConnection()");

    tryStartFilterThread();

    synchronized (_inputFilterMap)
    {
      Hashtable inputFilterMap = _inputFilterMap;
            
      // find out where-to in the list the source is
      Enumeration  enm = inputFilterMap.keys();
      StatementVisitorImpl svi = null;
      String keyName = null;
            
      int locIdx = srcName.indexOf(".");
      if (locIdx != -1)
      {
        String right = srcName.substring(locIdx + 1);

        // Example: connection "conn1" and source "printer.lp1" give the prefix "conn1.lp1.", so
        // only that connection's visitors for that source are stopped.
        String keyToFind = connName + "." + right + ".";

        while ( enm.hasMoreElements() ) 
        {
          keyName = (String)enm.nextElement();
          if ( keyName.startsWith(keyToFind) )
          {
            Debug.TRACE("action.sourceList", "stopFiltersForSourceAtConnection() - removing " + keyName);
            log.write("action.sourceList", Severity.INFORMATION, "stopFiltersForSourceAtConnection() - removing " + keyName);

            svi = (StatementVisitorImpl) inputFilterMap.get(keyName);
            inputFilterMap.remove(keyName);
            svi.stop();
          }
        }
      }
    }
  }


  public Statement parseInputFilter (String filterString)
  {
    // A new parser is built for each string, and its parse result is returned unchanged.
    InputFilterParser ifp = new InputFilterParser (filterString);

    Statement stmt = ifp.parse();
                
    return stmt;
  }


  //////////////////////////////////////////////////
  // EventSourceRegistry interface
  //////////////////////////////////////////////////

  public boolean saveFilters() {
    // The constant true makes externalize always include the filter map.
    return true;
  }

  public Element externalize() {
    // The result has two children, "_eventSourceElementMap" and "_inputFilterMap", each keyed like
    // the live maps. The filter child is added even when it is empty.
    MapElem result = new MapElem();
    MapElem esmapElem = new MapElem();
    MapElem ifmapElem = new MapElem();

    synchronized (_eventSourceElementMap) {
      for (Enumeration enm = _eventSourceElementMap.keys();enm.hasMoreElements();) {
        String key = (String)enm.nextElement();
        Element esme = 
          ((EventSourceElement)_eventSourceElementMap.get(key)).externalize();

        esmapElem.addChild(key,esme);
      }
    }

    result.addChild("_eventSourceElementMap",esmapElem);
    if (saveFilters()) {
      synchronized (_inputFilterMap) {
        for (Enumeration enm = _inputFilterMap.keys();enm.hasMoreElements();) {
          String key = (String)enm.nextElement();
          Element ivme = 
            ((StatementVisitorImpl)_inputFilterMap.get(key)).externalize();
          ifmapElem.addChild(key,ivme);
        }
      }
    }
    result.addChild("_inputFilterMap",ifmapElem);
    return result;
  }

  public void restoreSources(Element e) {
    MapElem esmapElem = (MapElem) e.getChild("_eventSourceElementMap");
    for (Enumeration enm = esmapElem.getChildNames(); enm.hasMoreElements();) {
      String name = (String) enm.nextElement();
      Element esmapChild = (MapElem) esmapElem.getChild(name);
      // Rebuilding through getSourceElement with create set needs the element's type descriptor,
      // registered in the constructor. The adapter is then restored from the "_eventSourceAdapter"
      // child.
      EventSourceElement ese = getSourceElement(name,true);
  
      ese.getEventSourceAdapter().internalize((MapElem)esmapChild.getChild("_eventSourceAdapter"));
    }
  }

  public void restoreFilters(Element e) {
    synchronized (_inputFilterMap) {
      if (((MapElem)e).hasChild("_inputFilterMap")) {
    
        MapElem ifmapElem = (MapElem) e.getChild("_inputFilterMap");
        // All saved visitors are put first. checkWaitUntil and scheduling then run over every
        // visitor in the map, including any already present before the restore.
        for (Enumeration enm = ifmapElem.getChildNames(); enm.hasMoreElements();) {
          String name = (String) enm.nextElement();
          MapElem ifmapChild = (MapElem) ifmapElem.getChild(name);
          StatementVisitorImpl svi = new StatementVisitorImpl(ifmapChild);
          _inputFilterMap.put(name,svi);
        }

        ListElem scheduleElems = new ListElem();
      
        for (Enumeration enm = _inputFilterMap.elements();enm.hasMoreElements();) {
          StatementVisitorImpl svi = (StatementVisitorImpl) enm.nextElement();
          // a wait that is over fires at once, one still running at its time
          svi.checkWaitUntil();
          // Each entry gathered here is a MapElem with "visitor", "eventAdapterObject" and
          // "alarms" children. They are read back below, and scheduling begins only after every
          // visitor has been restored and checked.
          scheduleElems.add(svi.getAlarms());
        }
                
        for (Enumeration enm = scheduleElems.getChildren();enm.hasMoreElements();) {
          Element se = (MapElem)enm.nextElement();
          StatementVisitorImpl svi = (StatementVisitorImpl)se.getChild("visitor").objectValue();
          EventAdapterObject eao = (EventAdapterObject)se.getChild("eventAdapterObject").objectValue();
          Vector alarms = (Vector)se.getChild("alarms").objectValue();
          svi.schedule(eao, alarms);
        }
      }
    }
  }
	
  public void updateEvents() {
    Enumeration e;
    synchronized (_eventSourceElementMap) {
    	// Only elements() is locked; each proxy's updateEvents runs without holding the element
    	// map.
    	e = _eventSourceElementMap.elements();
    }
    while (e.hasMoreElements()) {
    	((EventSourceElement)e.nextElement()).getEventSourceProxy().updateEvents();
    }
  }

  //////////////////////////////////////////////////
  // Forwarders to the source element's EventSourceProxy
  //////////////////////////////////////////////////
   public void incrementActionCount(java.lang.String fullEventName, java.lang.String property, java.lang.String value) {
     // The last dot splits off the event part. Example: "printer.lp1.jam" gives element
     // "printer.lp1", looked up without creating. A name without a dot or an unknown element is
     // ignored.
     int dotLoc = fullEventName.lastIndexOf(".");
     if (dotLoc == -1) {
       return;
     }
     String elementName = fullEventName.substring(0, dotLoc);
     EventSourceElement se = getSourceElement(elementName, false);
     if (se != null)
       se.getEventSourceProxy().incrementActionCount(fullEventName, property, value);
     else 
       return;
   }

   public int getActionCount(java.lang.String fullEventName, java.lang.String property, java.lang.String value) {
     // Same lookup as incrementActionCount. A name with no dot or an unknown element yields 0.
     int dotLoc = fullEventName.lastIndexOf(".");
     if (dotLoc == -1) {
       return 0;
     }
     String elementName = fullEventName.substring(0, dotLoc);
     EventSourceElement se = getSourceElement(elementName, false);
     if (se != null)
       return se.getEventSourceProxy().getActionCount(fullEventName, property, value);
     else
       return 0;
   }


}
