package eventManager;

import action.Action;
import action.ActionService;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import logging.Severity;
import logging.log;

import purple.CoreObserver;
import purple.CoreSession;

/** This is the EventSourceDescr for the FolderAlerts event source.
 */

final public class EsdFolderAlerts implements EventSourceDescr, CoreObserver
{
    /**
     * Names of the data keys a source offers, filled once by the constructor and handed out by
     * enumerateSourceDataKeys.
     */
    private Vector _sourceDataKeyList = new Vector();
    /**
     * Event data keys, filled by the constructor; they match the properties FolderContentsChanged
     * builds for folder events: name, folderId, folderPath and folderCount.
     */
    private Vector _eventDataKeyList = new Vector();
    /**
     * Event type descriptors by name. The map is filled with the single DeviceTransition type the
     * first time enumerateEventTypes or getEventDescr finds it empty.
     */
    private Hashtable _eventTypeDescrMap= new Hashtable();
    /**
     * Cache from source name to EventSourceElementImpl; each entry wraps its own EsaFolderAlerts
     * adapter and stays until removeSourceElement drops it.
     */
    private Hashtable _sourceElementMap = new Hashtable();
    /**
     * Holds one action ID each time addListener runs, so an action can appear several times. The
     * deviceFactory newDevice and deviceRemoved observers are registered while this list is
     * non-empty.
     */
    private Vector _deviceListeners = new Vector();
    /**
     * Maps a folder ID to a Vector of watch strings of the form actionId.source or actionId.event.
     * The four folder observers are added with a folder's first watch and removed when its vector
     * empties.
     */
    private Hashtable _folderListeners = new Hashtable();
    /**
     * Maps a folder ID to a table holding parentId and name, captured by addFolderListener and
     * read after folderBeingRemoved, by folderNameChanged and when building event properties.
     */
    private Hashtable _folderInfo = new Hashtable();
    /**
     * Maps a parent folder ID to a Vector of watch tables, each holding action (actionId.source or
     * actionId.event) and folderName; the newFolder handler uses them to spot a re-created folder
     * with the same name.
     */
    private Hashtable _newFolderListeners = new Hashtable();
    /**
     * Keys actionId.source or actionId.event map to a MapElem with folderId and folderPath; source
     * entries also carry sourceMap, a copy of the registered source names. checkAccess and the
     * device handlers read these entries.
     */
    private Hashtable _actionMap = new Hashtable();
    /**
     * This instance, passed as the observer to every addObserver and removeObserver call so that
     * each removal matches its registration.
     */
    final CoreObserver _coreObserver = this;
    

    /**
     * Module prefix for every source and event name built here, such as FolderAlerts.<deviceId>.
     * With .Folder. appended the prefix is 20 characters, the offset that the substring(20, ...)
     * calls rely on.
     */
    public String getName()
    {
        return "FolderAlerts";
    }

    /** Generates a list of sources - just individual sources, no categories */
    public ListElem getAvailableSources()
    {
        // The GetDevices rule supplies device IDs. Each device object is fetched from ObjectStore
        // and kept only if its category child equals Printer. A failure on one device is logged
        // and that device skipped. A failure before or between devices ends the walk, and the
        // empty or partial list is still returned.
        ListElem sourceList = new ListElem();
        try
        {
            CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
            if (session != null)
            {
                // The rule result is cast to a list of StringElem device IDs; a different shape
                // throws and lands in the outer catch.
                ListElem deviceIds = (ListElem)session.callRule("GetDevices", new ListElem());

                Enumeration childNames = deviceIds.getChildren();
                while (childNames.hasMoreElements())
                {
                    // Device IDs are used as given; the source name is the module prefix, a dot
                    // and this ID, with no further escaping.
                    String sDeviceId = ((StringElem)childNames.nextElement()).stringValue();
                    try
                    {
                    Element eMVPDevice = ObjectStore.getObject(sDeviceId);
                    String sCategory;
        
                    sCategory = eMVPDevice.getChild("category").stringValue();
                    if (sCategory.equals("Printer"))
                    {
                        // {module}.{deviceId} (all one word)
                        sourceList.add(new StringBuffer().append(getName()).append(".").append(sDeviceId).toString());
                    }
                    }
                    catch (Exception e2)
                    {
                        log.write("action", Severity.ERROR, new StringBuffer("EsdFolderAlerts: couldn't get device category for ").append(sDeviceId).toString(), e2);
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.write("action", Severity.ERROR, "EsdFolderAlerts: Error while retrieving the list of devices: ", e);
        }

        return sourceList;
    }
    
    /**
     * Walks the devices the same way as getAvailableSources, but each printer becomes a MapElem.
     * It holds value (the source name), name (from the device's getName method) and, only when
     * getUserData is set, userData. A device whose object cannot be fetched is skipped before its
     * category is read.
     */
    public ListElem getAvailableSourcesEx(boolean getUserData)
    {
        ListElem sourceList = new ListElem();
        try
        {
            CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
            if (session != null)
            {
                ListElem deviceIds = (ListElem)session.callRule("GetDevices", new ListElem());

                Enumeration childNames = deviceIds.getChildren();
                while (childNames.hasMoreElements())
                {
                    String sDeviceId = ((StringElem)childNames.nextElement()).stringValue();
                    Element eMVPDevice = null;
                    try
                    {
                        // Fetching the object is guarded separately so a missing device is logged
                        // with its own message and skipped by continue.
                        eMVPDevice = ObjectStore.getObject(sDeviceId);
                    }
                    catch (Exception e1)
                    {
                        log.write("action", Severity.ERROR, new StringBuffer("EsdFolderAlerts: couldn't get device object for ").append(sDeviceId).toString(), e1);
                        continue;
                    }
        
                    try
                    {
                        String sCategory = eMVPDevice.getChild("category").stringValue();
                        if (sCategory.equals("Printer"))
                        {
                            MapElem deviceData = new MapElem();
                            // {module}.{deviceId} (all one word)
                            String strSourceName = new StringBuffer().append(getName()).append(".").append(sDeviceId).toString();
                            deviceData.addChild("value", new StringElem(strSourceName));
                            
                            // Add MVP name
                            String strName = "";
                            String strUserData = "";
                            try
                            {
                                // Only NoSuchElementException is caught here. Any other failure
                                // escapes to the category catch below, which logs it and leaves
                                // this device out of the list.
                                strName = ((StringElem)ObjectStore.callMethod(sDeviceId, "getName", new ListElem())).stringValue();
                            }
                            catch (NoSuchElementException e)
                            {
                                log.write("action", Severity.WARNING, new StringBuffer("EsdFolderAlerts: couldn't get MVP name for ").append(sDeviceId).toString(), e);
                            }
                            // When the name lookup fails the entry still appears, with an empty
                            // name.
                            deviceData.addChild("name", new StringElem(strName));
                            
                            // Add user data
                            if (getUserData)
                            {
	                            try
	                            {
	                                // The rule gets the source name; its result is read as a list
	                                // whose element at index 1 is the user data string. Any
	                                // failure leaves userData empty rather than dropping the
	                                // device.
	                                strUserData = ((StringElem)((ListElem)session.callRule("Action.As.GetSourceData", new ListElem().add(strSourceName))).getChild(1)).stringValue();
	                            }
	                            catch(Exception e)
	                            {
	                                log.write("action", Severity.WARNING, new StringBuffer("EsdFolderAlerts: couldn't get user data for ").append(sDeviceId).toString(), e);
	                            }
	                            deviceData.addChild("userData", new StringElem(strUserData));
                            }
                            
                            sourceList.add(deviceData);
                        }
                    }
                    catch (Exception e2)
                    {
                        log.write("action", Severity.ERROR, new StringBuffer("EsdFolderAlerts: couldn't get device category for ").append(sDeviceId).toString(), e2);
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.write("action", Severity.ERROR, "EsdFolderAlerts: Error while retrieving the list of devices: ", e);
        }

        return sourceList;
    }
    
    /**
     * @return is the source in the folder?
     */
    public boolean isInFolder(String sourceGroup, String sourceId)
    {
        // Asks the folder object sourceGroup for its devices and compares each device ID string
        // with sourceId, stopping at the first match. The comparison uses raw device IDs, not
        // FolderAlerts.-prefixed source names. No session, an empty folder, or any exception gives
        // false.
        boolean result = false;
    	String logId = "action.sourceList.high";
        
        log.write(logId, Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.isInFolder(").append(sourceGroup).append(", ").append(sourceId).append(")").toString());
        try
        {
            CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
            if (session != null)
            {
                MapElem folderDevices;
                // Per-device messages go to the plain action.sourceList channel; entry and exit go
                // to the high-detail one.
                logId = "action.sourceList";
                
                log.write(logId, Severity.INFORMATION, "EsdFolderAlerts.isInFolder() - calling getDevices");
                
                // The result of getDevices is cast to MapElem and its children are read as
                // StringElem device IDs.
                folderDevices = (MapElem)session.callMethod(sourceGroup, "getDevices", new ListElem());

                Enumeration folderDevicesEnum = folderDevices.getChildren();
                while (folderDevicesEnum.hasMoreElements())
                {
                    String strDeviceId = ((StringElem)folderDevicesEnum.nextElement()).stringValue();

                    log.write(logId, Severity.INFORMATION, new StringBuffer("EsdFolderAlerts.isInFolder() - comparing device ").append(strDeviceId).toString());
                    if (strDeviceId.equals(sourceId)) {
                        log.write(logId, Severity.INFORMATION, "EsdFolderAlerts.isInFolder() - match!");
                        result = true;
                        break; // done with this loop
                    }
                }
            }
        }
        catch (Exception e1)
        {
        	log.write("action", Severity.ERROR, "EsdFolderAlerts.isInFolder() -  Error: ", e1);
            result = false;
        }
        return result;
    }
    
    /**
     * Generates a list of source names for the printers that reside in the specified folder.
     * @param folderId      The ID of the folder.
     * @return ListElem     A list containing the source name of each printer in the folder.
     */

    private ListElem getFolderSources(String folderId)
    {
        // Used by registerSources and the newFolder handler to list a folder's printers as source
        // names. Each device is fetched, kept only if it is a printer, and named
        // FolderAlerts.<deviceId>. A failing device is skipped. A failure fetching the folder's
        // devices returns what was collected so far.
        ListElem folderSourceList = new ListElem();
    	String logId = "action.sourceList.high";
        
        log.write(logId, Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.getFolderSources(").append(folderId).append(")").toString());
        try
        {
            CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
            if (session != null)
            {
                MapElem folderDevices;
                logId = "action.sourceList";
                
                log.write(logId, Severity.INFORMATION, "EsdFolderAlerts.getFolderSources() - calling getDevices");
                
                // Same getDevices call as isInFolder; folderId must be an object ID the core
                // session can call methods on.
                folderDevices = (MapElem)session.callMethod(folderId, "getDevices", new ListElem());

                Enumeration folderDevicesEnum = folderDevices.getChildren();
                while (folderDevicesEnum.hasMoreElements())
                {
                    String strDeviceId = ((StringElem)folderDevicesEnum.nextElement()).stringValue();

                    log.write(logId, Severity.INFORMATION, new StringBuffer("EsdFolderAlerts.getFolderSources() - found device ").append(strDeviceId).toString());
                    
                    try
                    {
                    Element eMVPDevice = ObjectStore.getObject(strDeviceId);
                    String sCategory;
        
                    sCategory = eMVPDevice.getChild("category").stringValue();
                    if (sCategory.equals("Printer"))
                    {
                        // {module}.{deviceId} (all one word)
                        String strSource = new StringBuffer().append(getName()).append(".").append(strDeviceId).toString();
                        log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer("EsdFolderAlerts.getFolderSources() - adding source ").append(strSource).toString());
                        folderSourceList.add(new StringElem(strSource));
                    }
                    }
                    catch (Exception e2)
                    {
                        log.write("action", Severity.ERROR, new StringBuffer("EsdFolderAlerts: couldn't get device category for ").append(strDeviceId).toString(), e2);
                    }
                }
            }
        }
        catch (Exception e1)
        {
            log.write("action", Severity.ERROR, "EsdFolderAlerts: Error while retrieving the list of devices: ", e1);
        }
        return folderSourceList;
    }
 
    public EventSourceElement getSourceElement(String sSourceId, boolean bCreate)
    {
        // Looks up or lazily creates the element for a source name under the map's lock, so two
        // callers cannot create two elements for one name. With bCreate false an unknown name
        // yields null. The registry's getSourceElement is used elsewhere in this class to reach
        // these elements.
        EventSourceElementImpl sourceElement = null;

        synchronized (_sourceElementMap)
        {
            if (_sourceElementMap.containsKey(sSourceId))
            {
                sourceElement = (EventSourceElementImpl)_sourceElementMap.get(sSourceId);
            }
            else if (bCreate
                 )
            {
                // The full source name, such as FolderAlerts.<deviceId>, is handed to the adapter
                // unchanged; the same adapter fills both constructor arguments of
                // EventSourceElementImpl.
                EsaFolderAlerts sourceAdapter = new EsaFolderAlerts(sSourceId);
                sourceElement = new EventSourceElementImpl(sourceAdapter, sourceAdapter);
                _sourceElementMap.put(sSourceId, sourceElement);
            }
        }

        return sourceElement; 

    }
    

    public void removeSourceElement(String sSourceId)
    {
    	// Drops only the cached element. Listeners, observers and connections that still hold it
    	// are not touched; an unknown name is ignored.
    	log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.removeSourceElement(").append(sSourceId).append(")").toString());
        synchronized (_sourceElementMap)
        {
            if (_sourceElementMap.containsKey(sSourceId))
            {
            	log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.removeSourceElement(").append(sSourceId).append(") - found, removing").toString());
            	_sourceElementMap.remove(sSourceId);
            }
        }
    }
    
    public Enumeration enumerateSourceDataKeys()
    {
        // Returns an enumeration over the fixed key list set up in the constructor; the lock
        // covers only the creation of the enumeration.
        Enumeration keys;

        synchronized(_sourceDataKeyList)
        {
            keys = _sourceDataKeyList.elements();
        }

        return(keys);
    }

    //
    // EventType Functions
    //

    private void getPossibleEvents()
    {
        // Registers the one event type this source offers, named FolderAlerts.DeviceTransition;
        // both callers hold the _eventTypeDescrMap lock while it runs.
        EventTypeDescrFolderAlerts eventTypeDescr = new EventTypeDescrFolderAlerts(new StringBuffer().append(getName()).append(".DeviceTransition").toString());
        _eventTypeDescrMap.put(eventTypeDescr.getName(), eventTypeDescr);
    }

    public Enumeration enumerateEventCriteria()
    {
        // No criteria are offered, so callers get an empty enumeration rather than null.
        return new Vector().elements();
    }
    
    public Enumeration enumerateEventCategories(String sEvent) 
    {
        // Returns null for every event name, so callers must handle the absence of categories.
        return null;
        
    }
    
    public Enumeration enumerateEventTypes()
    {
        // Fills the type map on first use, then enumerates its descriptors; with getPossibleEvents
        // as written, the result has one entry.
        Enumeration events;
        
        synchronized(_eventTypeDescrMap)
        {
            if (_eventTypeDescrMap.isEmpty())
            {
                getPossibleEvents();
            }
            events = _eventTypeDescrMap.elements();
        }
        
        return (events);
    }
    
    public EventTypeDescr getEventDescr(String sName)
    {
        // Performs the same lazy fill, so a lookup before any enumeration still finds
        // FolderAlerts.DeviceTransition; any other name yields null.
        EventTypeDescr eventDescr = null;

        synchronized(_eventTypeDescrMap)
        {
            if (_eventTypeDescrMap.isEmpty())
            {
                getPossibleEvents();
            }
            
            if (_eventTypeDescrMap.containsKey(sName))
            {
                eventDescr = (EventTypeDescr)_eventTypeDescrMap.get(sName);
            }
        }
        
        return (eventDescr);
    }

    public Enumeration enumerateEventDataKeys()
    {
        // Returns an enumeration over the event data keys added in the constructor.
        Enumeration keys;

        synchronized(_eventDataKeyList)
        {
            keys = _eventDataKeyList.elements();
        }

        return(keys);
    }

    /**
     * This function is called by the action object to register events.
     */
    public EventElementCollectionImpl registerSources(String sActionId, MapElem eeSources, ListElem eeErrorList)
    { 
        EventElementCollectionImpl eventElementCollection = new EventElementCollectionImpl();
    	String sDeviceId = null;
        MapElem eeActionSources = new MapElem();
        
        Enumeration sourceNames = eeSources.getChildNames();
        while (sourceNames.hasMoreElements())
        {
            String sSourceDeviceId = (String)sourceNames.nextElement();
            int cut = sSourceDeviceId.indexOf(".");
            if (cut != -1)
            {
                sDeviceId = sSourceDeviceId.substring(cut + 1);
                log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("EsdFolderAlerts.registerSources() - deviceId = ").append(sDeviceId).toString());
                
                if (sDeviceId.equals("ALL"))
                {
                    log.write("action.sourceList", Severity.INFORMATION, "EsdFolderAlerts.registerSources() - adding all available sources to list");
                    String deviceString = "";
                    Enumeration deviceEnum;
                    // Reuses getAvailableSources, so ALL means the printers known at registration
                    // time. Printers added later reach the action through the newDevice handler,
                    // which checks the action's sourceMap for FolderAlerts.ALL.
                    deviceEnum = getAvailableSources().getChildren();
                    EventSourceElement sourceElement = null;
                    while (deviceEnum.hasMoreElements())
                    {
                        String sId;
                        sId = ((StringElem)deviceEnum.nextElement()).stringValue();
                        // The accumulated list is only used for the log line after the loop.
                        deviceString = new StringBuffer().append(deviceString).append(sId).append("\n").toString();
                        // Elements are created in the registry on demand so every printer has an
                        // adapter the connection can attach to.
                        sourceElement = EventSourceRegistryImpl.getRegistry().getSourceElement(sId, true);
                        eventElementCollection.addElement(sourceElement);
                    }
                    log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("EsdFolderAlerts.registerSources() - added the following devices:\n").append(deviceString).toString());
                    // Counts this action once as a device listener; the deviceFactory observers
                    // are added only if this makes the first entry.
                    addListener(sActionId, eeErrorList);
                }
                else if (sDeviceId.startsWith("Folder."))
                {
                    cut = sDeviceId.indexOf("\u0011");
                    if (cut != -1)
                    {
                        String sFolderPath = sDeviceId.substring(7, cut);
                        String sFolderId = sDeviceId.substring(cut + 1);

                        MapElem eFolder = new MapElem();
                        try
                        {
                            CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                            if (session != null)
                            {
                                // The rule gets the stored path and ID and returns a folder map
                                // with path and id children. A message list is added when the
                                // stored pair no longer matches; its child 0 is the code and child
                                // 2 a folder name used in the log and error list.
                                eFolder = (MapElem)session.callRule("Action.As.FindFolder", new ListElem().add(sFolderPath).add(sFolderId));
                            }
                            else
                            {
                                // Without a session eFolder stays an empty map, but the error
                                // entry makes the check below skip it.
                                eeErrorList.add("noCoreSession");
                            }
                        }
                        catch (Exception e)
                        {
                            log.write("action", Severity.ERROR, "EsdFolderAlerts.registerSources() - Exception calling Action.As.FindFolder", e);
                            eeErrorList.add("exceptionFindFolder");
                        }
                        
                        // Any entry already in eeErrorList skips the folder handling for this
                        // source, including one from the caller or from an earlier source in this
                        // loop.
                        if (eeErrorList.getNumChildren() == 0)
                        {
                            // Has the folder suffered any indignities?
                            if (eFolder.hasChild("message"))
                            {
                                ListElem eeMessage = (ListElem)eFolder.getChild("message");
                                String sMessage = eeMessage.getChild(0).stringValue();
                                // pathIdConflict and deleted clear the path and ID so nothing is
                                // registered and the client must pick a folder again.
                                // deleteAndAddBack adopts the path and ID of the folder the rule
                                // found. Any other message code keeps the path and ID parsed from
                                // the name.
                                if (sMessage.equals("pathIdConflict"))
                                {
                                    // Found a folder with this path, but the IDs don't match
                                    log.write("action.sourceList", Severity.ERROR, new StringBuffer().append("EsdFolderAlerts.registerSources() - Folder ").append(sFolderPath).append(" has been renamed to ").append(eeMessage.getChild(2).stringValue()).append(".  A folder by the name of ").append(sFolderPath).append(" also exists.  Please reselect the folder for action ").append(sActionId).toString());
                                    eeErrorList.add("pathIdConflict");
                                    eeErrorList.add(sFolderPath);
                                    eeErrorList.add(eeMessage.getChild(2).stringValue());
                                    //Hand it back to the client to reselect a folder
                                    sFolderPath = null;
                                    sFolderId = null;
                                }
                                else if (sMessage.equals("deleteAndAddBack"))
                                {
                                    // Folder deleted and a new folder found with requested path; register events on the new folder
                                    log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.registerSources() - Folder ").append(sFolderPath).append(" appears to have been deleted.  A new folder by the name of ").append(eeMessage.getChild(2).stringValue()).append(" was found and will be monitored by action ").append(sActionId).toString());
                                    sFolderPath = eFolder.getChild("path").stringValue();
                                    sFolderId = eFolder.getChild("id").stringValue();
                                }
                                else if (sMessage.equals("deleted"))
                                {
                                    // Adding event for a folder that had been deleted
                                    log.write("action.sourceList", Severity.ERROR, new StringBuffer().append("EsdFolderAlerts.registerSources() - Folder ").append(sFolderPath).append(" appears to have been deleted.  Please select another folder for action ").append(sActionId).toString());
                                    eeErrorList.add("folderDeleted");
                                    eeErrorList.add(sFolderPath);
                                    //Hand it back to the client to reselect a folder
                                    sFolderPath = null;
                                    sFolderId = null;
                                }
                            }
                            else
                            {
                                // Folder exists and is ready to have work done on it
                                sFolderPath = eFolder.getChild("path").stringValue();
                                sFolderId = eFolder.getChild("id").stringValue();
                            }
                            
                            // Reached with both values set only for a found folder, a
                            // deleteAndAddBack result, or an unrecognised message.
                            if ( (sFolderPath != null) && (sFolderId != null) )
                            {                            
                                // The caller's map receives the canonical name rebuilt from the
                                // resolved path and ID, so a renamed or re-created folder is
                                // stored under its current name, with a NullElem value.
                                eeSources.removeChild(sSourceDeviceId);
                                sSourceDeviceId = new StringBuffer().append(getName()).append(".").append("Folder").append(".").append(sFolderPath).append("\u0011").append(sFolderId).toString();
                                eeSources.addChild(sSourceDeviceId, NullElem.getInstance());
                                // folderId is what checkAccess later reads for this action;
                                // folderPath is kept beside it.
                                eeActionSources.addChild("folderId", new StringElem(sFolderId));
                                eeActionSources.addChild("folderPath", new StringElem(sFolderPath));
                                
                                String deviceString = "";
                                Enumeration deviceEnum;
                                log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.registerSources() - adding all devices in folder ").append(sFolderPath).append(" to list").toString());
                                // Every printer currently in the folder becomes a source of this
                                // action; later membership changes arrive through the folder
                                // observers that addFolderListener adds.
                                deviceEnum = getFolderSources(sFolderId).getChildren();
                                EventSourceElement sourceElement = null;
                                while (deviceEnum.hasMoreElements())
                                {
                                    String sId;
                                    sId = ((StringElem)deviceEnum.nextElement()).stringValue();
                                    deviceString = new StringBuffer().append(deviceString).append(sId).append("\n").toString();
                                    sourceElement = EventSourceRegistryImpl.getRegistry().getSourceElement(sId, true);
                                    eventElementCollection.addElement(sourceElement);
                                }
                                log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("EsdFolderAlerts.registerSources() - added the following devices:\n").append(deviceString).toString());
                                // The watch string actionId.source is later split at its first dot
                                // by the folder handlers and deregistration, which assumes the
                                // action ID itself contains no dot.
                                addFolderListener(sFolderId, new StringBuffer().append(sActionId).append(".").append("source").toString(), eeErrorList);
                            }
                        }
                    }
                    else
                    {
                        // Bad Folder
                        eeErrorList.add("invalidFolder");
                        eeErrorList.add(sDeviceId);
                    }
                }
                else
                {
                    // Individual device
                    log.write("action.sourceList", Severity.INFORMATION, "EsdFolderAlerts.registerSources() - adding individual source to list");
                    // The whole original key is used as the source name and a registry element is
                    // created for it.
                    EventSourceElement sourceElement = EventSourceRegistryImpl.getRegistry().getSourceElement(sSourceDeviceId, true);
                    eventElementCollection.addElement(sourceElement);
                    addListener(sActionId, eeErrorList);
                }
            }
            else
            {
                // Keys without a dot cannot carry a module prefix; the raw key is reported back
                // with invalidSource.
                log.write("action.sourceList", Severity.ERROR, new StringBuffer("EsdFolderAlerts.registerSources() - invalid source: ").append(sSourceDeviceId).toString());
                // Bad DeviceId
                eeErrorList.add("invalidSource");
                eeErrorList.add(sSourceDeviceId);
            }
        }   
        
        // Folder info for deregistration
        eeActionSources.addChild("sourceMap", (MapElem)eeSources.clone());
        // The entry is stored even when errors were recorded. Its sourceMap is a copy taken after
        // folder keys were rewritten, and lets the newDevice and deviceRemoved handlers tell
        // whether this action covers ALL or a given printer.
        _actionMap.put(new StringBuffer().append(sActionId).append(".").append("source").toString(), eeActionSources);   
        
        return eventElementCollection;
    }
        
    public void deregisterSources(String sActionId)
    {
    	// Undoes registerSources for one action: its device-listener entries, its actionId.source
    	// folder watches, any pending new-folder watches and its _actionMap entry. The device
    	// listener is released first. The folder state needs a core session; without one it is
    	// left as it is.
    	log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.deregisterSources(").append(sActionId).append(")").toString());
        // Remove device listener
        removeListener(sActionId);
        // Remove folder listener
        try
        {
            CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
            if (session != null)
            {
                synchronized(_folderListeners)
                {
                    // The map is rebuilt instead of edited during key enumeration. Folders whose
                    // watch list is now empty lose their four observers and are left out; all
                    // others are copied back.
                    Hashtable newFolderListeners = new Hashtable();
                    // Remove folder listener
                    Enumeration folders = _folderListeners.keys();
                    while (folders.hasMoreElements())
                    {
                        String sFolderId = (String)folders.nextElement();
                        Vector eeActionList = (Vector)_folderListeners.get(sFolderId);
                        // Removes only the first matching watch per folder, since
                        // addFolderListener is called once per folder source of the action.
                        eeActionList.removeElement(new StringBuffer().append(sActionId).append(".").append("source").toString());
                        
                        if (eeActionList.isEmpty())
                        {
                            session.removeObserver(sFolderId, "newDevices", _coreObserver);
                            session.removeObserver(sFolderId, "devicesRemoved", _coreObserver);
                            session.removeObserver(sFolderId, "folderBeingRemoved", _coreObserver);
                            session.removeObserver(sFolderId, "folderNameChanged", _coreObserver);
                        }
                        else
                        {
                            newFolderListeners.put(sFolderId, eeActionList);
                        }
                    }
                    _folderListeners.clear();
                    _folderListeners.putAll(newFolderListeners);
                }
                // Remove new folder listener
                synchronized(_newFolderListeners)
                {
                    Hashtable newFolderListeners = new Hashtable();
                    // Remove new folder listener
                    Enumeration parents = _newFolderListeners.keys();
                    while (parents.hasMoreElements())
                    {
                        String sParentId = (String)parents.nextElement();
                        Vector eeWatchesList = (Vector)_newFolderListeners.get(sParentId);
                        // each watch is a table of the action and the folder name
                        for (int i = eeWatchesList.size() - 1; i >= 0; i--)
                        {
                            if (((Hashtable)eeWatchesList.elementAt(i)).get("action").equals(new StringBuffer().append(sActionId).append(".").append("source").toString()))
                            {
                                eeWatchesList.removeElementAt(i);
                            }
                        }
                                              
                        if (eeWatchesList.isEmpty())
                        {
                            // A parent with no watches left stops observing newFolder and is
                            // omitted from the rebuilt map.
                            session.removeObserver(sParentId, "newFolder", _coreObserver);
                        }
                        else
                        {
                            newFolderListeners.put(sParentId, eeWatchesList);
                        }
                    }
                    _newFolderListeners.clear();
                    _newFolderListeners.putAll(newFolderListeners);
                }
                // Remove action info map
                synchronized(_actionMap)
                {
                    _actionMap.remove(new StringBuffer().append(sActionId).append(".").append("source").toString());                
                }   
            }
        }
        catch (Exception e)
        {
        	log.write("action", Severity.ERROR, new StringBuffer().append("EsdFolderAlerts: deregisterSources(").append(sActionId).append(") - exception: ").toString(), e);
        }
    }
    
    /**
     * Removes from eventSinks those whose user may not access the folder recorded for this
     * action's sources under actionId.source. Actions without a recorded folderId, such as
     * single-device or ALL registrations, leave the sinks untouched. Event registrations under
     * actionId.event are not consulted.
     */
    public void checkAccess(String sActionId, EventElementCollection eventSinks)
    {
        // Removes the sinks whose users can't access the folder monitored by action sActionId

        // Extract folder id from map
        String sFolderId = null;
        String actionSource = new StringBuffer().append(sActionId).append(".").append("source").toString();
        if (_actionMap.containsKey(actionSource))
        {
            MapElem eeFolderInfo = (MapElem)_actionMap.get(actionSource);
            if (eeFolderInfo.hasChild("folderId"))
            {
                sFolderId = eeFolderInfo.getChild("folderId").stringValue();
            }
        }
        if (sFolderId != null)
        {
            // Got a folder id, so go through the connection and check each sink's user
            EventElementCollection blackList = new EventElementCollectionImpl();
            // Sinks are gathered on a blacklist and removed after the walk, so the collection is
            // not changed while it is being enumerated. Sinks currently in use are never checked
            // or removed.
            Enumeration sinkEnum = eventSinks.enumerate();
            while (sinkEnum.hasMoreElements())
            {
                // Check each sink's accessibility
                EventSinkElement eventSink = (EventSinkElement)sinkEnum.nextElement();
                // Skip any eventSinks that are currently in use
                if (!eventSink.isInUse())
                {
                    String sUserRef = eventSink.getEventSinkAdapter().getUserRef();
                    
                    try
                    {
                        CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                        if (session != null)
                        {
                            // The user reference action_user\n is accepted without asking the
                            // core. Any other user is checked through its isFolderAccessible
                            // method, called with the folder ID and read as a boolean.
                            boolean bAccessible = false;
                            // The action user always has access
                            if (sUserRef.equals("action_user\n"))
                            {
                                bAccessible = true;
                            }
                            else
                            {
                                bAccessible = session.callMethod(sUserRef, "isFolderAccessible", new ListElem().add(sFolderId)).booleanValue();
                            }
                            if (!bAccessible)
                            {
                                // This client shouldn't have access to the service.  Put it on a blacklist.
                                blackList.addElement(eventSink);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    	// A failed check is only logged, and the sink stays in the collection.
                    	log.write("action", Severity.ERROR, new StringBuffer().append("EsdFolderAlerts: checkAccess() - Error checking accessibility of folder ").append(sFolderId).append(": ").append(e).toString());
                    }
                } 
            }
            Enumeration blackListEnum = blackList.enumerate();
            while (blackListEnum.hasMoreElements())
            {
                eventSinks.removeElement((EventSinkElement)blackListEnum.nextElement());
            }
        }
    }
    
    /**
     * Adds one entry per call, so an action registering ALL and several single devices appears
     * once per such source. The deviceFactory observers for newDevice and deviceRemoved are added
     * only when the list goes from empty to one entry; problems are reported into eErrorList.
     */
    public void addListener(String sActionId, ListElem eErrorList)
    {
    	log.write("action.sourceList.high", Severity.INFORMATION, "EsdFolderAlerts.addListener()");
        synchronized(_deviceListeners)
        {
            _deviceListeners.addElement(sActionId);
            if (_deviceListeners.size() == 1)
            {
                // Add prop listeners
                try
                {
                    CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                    if (session != null)
                    {
                        session.addObserver("deviceFactory", "newDevice", _coreObserver);
                        session.addObserver("deviceFactory", "deviceRemoved", _coreObserver);
                    }
                    else
                    {
                        // The action ID stays listed even without a session, so the observers are
                        // not retried by later calls while the list is non-empty.
                        eErrorList.add("noCoreSession");
                    }
                }
                catch (Exception e)
                {
                	log.write("action", Severity.ERROR, "EsdFolderAlerts: addListener() - Error adding observers to deviceFactory: ", e);
                    eErrorList.add("addObserver");
                    eErrorList.add("deviceFactory");
                }
            }
        }
    }
    
    public void removeListener(String sActionId)
    {
    	log.write("action.sourceList.high", Severity.INFORMATION, "EsdFolderAlerts.removeListener()");
        synchronized(_deviceListeners)
        {
            while (_deviceListeners.removeElement(sActionId)); // added once per individual source
            // Observers are released only when no action remains; without a session the removal is
            // skipped silently.
            if (_deviceListeners.isEmpty())
            {
                // Remove prop listeners
                try
                {
                    CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                    if (session != null)
                    {
                        session.removeObserver("deviceFactory", "newDevice", _coreObserver);
                        session.removeObserver("deviceFactory", "deviceRemoved", _coreObserver);
                    }
                }
                catch (Exception e)
                {
                	log.write("action", Severity.WARNING, "EsdFolderAlerts: removeListener() - Error removing observers from deviceFactory: ", e);
                }
            }
        }
    }
    
    /**
     * Counts watches per folder. A later watch only joins the vector; the first one also caches
     * the folder's parent ID and name and registers the four folder observers. The watch is
     * recorded before the core calls, so it stays in the map even when those calls fail and their
     * error codes go to eErrorList.
     */
    public void addFolderListener(String sFolderId, String sId, ListElem eErrorList)
    {
        synchronized(_folderListeners)
        {
        	log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.addFolderListener(").append(sFolderId).append(", ").append(sId).append(")").toString());
            if (_folderListeners.containsKey(sFolderId))
            {
                ((Vector)_folderListeners.get(sFolderId)).addElement(sId);
            }
            else // Haven't added a listener for this folder yet
            {
                Vector eeActions = new Vector();
                eeActions.addElement(sId);
                _folderListeners.put(sFolderId, eeActions);
                
                try
                {
                    CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                    if (session != null)
                    {
                        // Add folder info to _folderInfo so it doesn't have to be found if the folder is deleted
                        Hashtable folderInfo = new Hashtable();
                        // Both values are stored as strings. The folderNameChanged handler later
                        // updates name here, and getFolderPath and the folderBeingRemoved handler
                        // read these values.
                        folderInfo.put("parentId", session.callMethod(sFolderId, "getParentFolder", new ListElem()).stringValue());
                        folderInfo.put("name", session.callMethod(sFolderId, "getName", new ListElem()).stringValue());
                        _folderInfo.put(sFolderId, folderInfo);
                        
                        // newDevices and devicesRemoved feed FolderContentsChanged;
                        // folderBeingRemoved and folderNameChanged drive the re-link and rename
                        // handling in event().
                        session.addObserver(sFolderId, "newDevices", _coreObserver);
                        session.addObserver(sFolderId, "devicesRemoved", _coreObserver);
                        session.addObserver(sFolderId, "folderBeingRemoved", _coreObserver);
                        session.addObserver(sFolderId, "folderNameChanged", _coreObserver);
                    }
                    else
                    {
                        eErrorList.add("noCoreSession");
                    }
                }
                catch (Exception e)
                {
                	log.write("action", Severity.ERROR, new StringBuffer().append("addFolderListener() - Error adding observers to folder ").append(sFolderId).append(": ").append(e).toString());
                    eErrorList.add("addFolderObserver");
                    eErrorList.add(sFolderId);
                }
            }
        }
    }

    
    /**
     * Removes one watch string. When the folder's vector becomes empty its four observers are
     * removed, while the key keeps an empty vector. The folderBeingRemoved handler calls this for
     * each watch of the removed folder.
     */
    public void removeFolderListener(String sFolderId, String sId)
    {
        synchronized(_folderListeners)
        {
        	log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.removeFolderListener(").append(sFolderId).append(", ").append(sId).append(")").toString());
            if (_folderListeners.containsKey(sFolderId))
            {
                Vector eActionList = (Vector)_folderListeners.get(sFolderId);
                eActionList.removeElement(sId);
                if (eActionList.isEmpty())
                {
                    try
                    {
                        CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                        if (session != null)
                        {
                            session.removeObserver(sFolderId, "newDevices", _coreObserver);
                            session.removeObserver(sFolderId, "devicesRemoved", _coreObserver);
                            session.removeObserver(sFolderId, "folderBeingRemoved", _coreObserver);
                            session.removeObserver(sFolderId, "folderNameChanged", _coreObserver);
                        }
                    }
                    catch (Exception e)
                    {
                    	log.write("action", Severity.WARNING, new StringBuffer().append("EsdFolderAlerts: removeFolderListener() - Error removing observers from folder ").append(sFolderId).append(": ").append(e).toString());
                    }
                }
            }
        }
    }
    
    /**
     * Records that watch sId wants to know when a folder named sFolderName appears under
     * sParentId. Each call adds a watch table, duplicates included; the parent's newFolder
     * observer is added only with its first watch. With no core session nothing is recorded, and
     * failures are only logged.
     */
    public void addNewFolderListener(String sParentId, String sFolderName, String sId)
    {
        synchronized(_newFolderListeners)
        {
        	log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.addNewFolderListener(").append(sParentId).append(", ").append(sFolderName).append(", ").append(sId).append(")").toString());
            try
            {
                CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                if (session != null)
                {
               		Hashtable watch = new Hashtable();
               		watch.put("action", sId);
               		watch.put("folderName", sFolderName);
                    if (_newFolderListeners.containsKey(sParentId))
                    {
                        ((Vector)_newFolderListeners.get(sParentId)).addElement(watch);
                    }
                    else // Haven't added a listener for this folder yet
                    {
                        Vector eeWatches = new Vector();
                        eeWatches.addElement(watch);
                        _newFolderListeners.put(sParentId, eeWatches);
                        session.addObserver(sParentId, "newFolder", _coreObserver);
                    }
                }
            }
            catch (Exception e)
            {
            	log.write("action", Severity.ERROR, new StringBuffer().append("EsdFolderAlerts: addFolderListener() - Error adding observers to folder ").append(sParentId).append(": ").append(e).toString());
            }
        }
    }

    
    /**
     * Rebuilds the parent's watch list without any watch whose action equals sId. An empty result
     * drops the parent and its newFolder observer; otherwise the filtered list replaces the old
     * one.
     */
    public void removeNewFolderListener(String sParentId, String sId)
    {
        synchronized(_newFolderListeners)
        {
        	log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.removeFolderListener(").append(sParentId).append(", ").append(sId).append(")").toString());
            if (_newFolderListeners.containsKey(sParentId))
            {
                Vector eWatchesList = (Vector)_newFolderListeners.get(sParentId);
                Vector saveWatches = new Vector();
                Enumeration watchesEnum = eWatchesList.elements();
                while(watchesEnum.hasMoreElements())
                {
                    Hashtable watch = (Hashtable)watchesEnum.nextElement();
                    if (!((String)watch.get("action")).equals(sId))
                    {
                        saveWatches.addElement(watch);
                    }
                }
                
                if (saveWatches.isEmpty())
                {
                    // No more events on this folder
                    _newFolderListeners.remove(sParentId);
                    try
                    {
                        CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                        if (session != null)
                        {
                            session.removeObserver(sParentId, "newFolder", _coreObserver);
                        }
                    }
                    catch (Exception e)
                    {
                    	log.write("action", Severity.WARNING, new StringBuffer().append("EsdFolderAlerts: removeFolderListener() - Error removing observers from folder ").append(sParentId).append(": ").append(e).toString());
                    }
                }
                else  //folders still being watched for
                {
                    _newFolderListeners.put(sParentId, saveWatches);
                }
            }
        }
    }
   
    /**
     * Builds a backslash-separated path by climbing getParentFolder links from sFolderId and
     * putting each ancestor's name in front of sFolderName, then drops the first segment, the
     * root. The climb stops when a parent ID is null or a lookup throws NoSuchElementException. A
     * failure of the first getParentFolder call is not caught and reaches the caller.
     */
    public String getFolderPath(String sFolderId, String sFolderName)
    {
        String sFolderPath = sFolderName;
        // retrieve folder path from parent IDs
        String sParentFolderId;
        sParentFolderId = ObjectStore.callMethod(sFolderId, "getParentFolder", new ListElem()).stringValue();
        while (sParentFolderId != null)
        {
            try
            {
                String sParentFolderName = ((StringElem)ObjectStore.callMethod(sParentFolderId, "getName", new ListElem())).stringValue();
                // Example: Lab under Floor2 under the root Top builds Floor2\Lab, then
                // Top\Floor2\Lab.
                sFolderPath = new StringBuffer().append(sParentFolderName).append("\\").append(sFolderPath).toString();
                sParentFolderId = ((StringElem)ObjectStore.callMethod(sParentFolderId, "getParentFolder", new ListElem())).stringValue();
            }
            catch (NoSuchElementException e)
            {
                sParentFolderId = null;
            }
        }
        // Don't include the root folder in the path
        int cut = sFolderPath.indexOf("\\");
        if (cut  != -1)
        {
            sFolderPath = sFolderPath.substring(cut + 1);
        }
        
        return sFolderPath;
    }
        
    /**
     * Applies a device change in a folder to each action watching it, but only to watches whose
     * kind (the text after the first dot) equals sListenerName. For source watches, the printers
     * in sourceList are attached to or detached from the action's event connection. For event
     * watches, a properties map is built per printer and passed to that printer's EsaFolderAlerts
     * adapter.
     */
    public void FolderContentsChanged(String sFolderId, String sEvent, Element eDeviceIds, String sListenerName, Vector sourceList)
    {
        // Expects an entry for sFolderId; event() calls this only after checking containsKey while
        // holding the _folderListeners lock.
        Enumeration connections = ((Vector)_folderListeners.get(sFolderId)).elements();
        while(connections.hasMoreElements())
        {
            String sEntry = (String)connections.nextElement();
            int cut = sEntry.indexOf(".");
            if (cut != -1)
            {
                String sActionId = sEntry.substring(0, cut);
                String sListener = sEntry.substring(cut + 1);
                if (       sListenerName.equals("source")
                        && sListener.equals("source"))
                {
                    EventConnectionImpl eventConnection = EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId);

                    Enumeration sourceEnum = sourceList.elements();
                    while (sourceEnum.hasMoreElements())
                    {
                        String sDeviceId = (String)sourceEnum.nextElement();
                        EventSourceElementImpl eventSourceElement = (EventSourceElementImpl)EventSourceRegistryImpl.getRegistry().getSourceElement(sDeviceId, true);                                        
                        EventSourceAdapter eventSourceAdapter = eventSourceElement.getEventSourceAdapter();
                        // Any event other than newDevices is treated as a removal, which also
                        // stops that source's filters on this connection.
                        if (sEvent.equals("newDevices"))
                        {
                            log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts: Adding ").append(sDeviceId).append(" to connection.").toString());
                            // Enabling the connection's event types, adding the connection as
                            // listener and adding the element to the connection's sources go
                            // together; the removal branch undoes the same three steps.
                            eventSourceAdapter.enableEventType(eventConnection.getEventTypes(), true, eventConnection.getName());
                            eventSourceAdapter.addListener(eventConnection);
                            eventConnection.getEventSources().addElement(eventSourceElement);
                        }
                        else
                        {
                            log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts: Removing ").append(sDeviceId).append(" from connection.").toString());
                            eventSourceAdapter.enableEventType(eventConnection.getEventTypes(), false, eventConnection.getName());
                            eventSourceAdapter.removeListener(eventConnection);
                            eventConnection.getEventSources().removeElement(eventSourceElement);
                            EventSourceRegistryImpl.getRegistry().stopFiltersForSourceAtConnection(sDeviceId, sActionId);
                        }
                    }
                }
                else if (       sListenerName.equals("event")
                             && sListener.equals("event"))
                {
                    Enumeration sourceEnum = sourceList.elements();
                    while (sourceEnum.hasMoreElements())
                    {
                        String sDeviceId = (String)sourceEnum.nextElement();
                        // Create properties for dispatch to action
                        MapElem properties = new MapElem();
                        properties.addChild("name", new StringElem(sEvent));
                        properties.addChild("folderId", new StringElem(sFolderId));
                        // Path, internal event name and device count are added only when the
                        // folder's parent and name were cached by addFolderListener; otherwise
                        // only name and folderId are sent.
                        if (_folderInfo.containsKey(sFolderId))
                        {
                            String sFolderPath = getFolderPath(sFolderId, (String)((Hashtable)_folderInfo.get(sFolderId)).get("name"));
                            properties.addChild("folderPath", new StringElem(sFolderPath));
                            // Dynamically constructed unique name path
                            String dispatchEventName = new StringBuffer().append(getName()).append(".").append("Folder").append(".").append(sFolderPath).append("\u0011").append(sFolderId).toString();
                            properties.addChild("internalEventName", new StringElem(dispatchEventName));
                            CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                            if (session != null)
                            {
                                // A failed device count lookup is logged, and the event is still
                                // sent without folderCount.
                                try
                                {
                                    // Add device count
                                    String strCount = session.callMethod(sFolderId, "getDeviceCount", new ListElem()).stringValue();
                                    properties.addChild("folderCount", new StringElem(strCount));
                                }
                                catch (Exception e)
                                {
                                    log.write("action", Severity.ERROR, new StringBuffer().append("EsdFolderAlerts: checkAccess() - Error checking deviceCount of folder ").append(sFolderId).append(": ").append(e).toString());
                                }
                            }
                        }
                        // Dispatch to source adapter
                        EventSourceElementImpl sourceElement = (EventSourceElementImpl)EventSourceRegistryImpl.getRegistry().getSourceElement(sDeviceId, false);
                        // The element was looked up with bCreate false, so only printers that
                        // already have a registry element receive the event; all others are
                        // skipped.
                        if (sourceElement != null)
                        {
                            EsaFolderAlerts esaFolderAlerts = (EsaFolderAlerts)sourceElement.getEventSourceAdapter();
                            esaFolderAlerts.event(sFolderId, sEvent, properties);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Receives core notifications from the observers registered in this class and dispatches on
     * sEvent. sFolderId serves as the folder ID for folder events and as the parent ID for
     * newFolder. eEventData carries a device ID, a list of device IDs, a folder ID or a new name,
     * depending on the event.
     */
    public void event(String sFolderId, String sEvent, Element eEventData)
    {
        // A new device is attached to the connection of each device-listening action whose
        // sourceMap holds FolderAlerts.ALL or this printer's source name; devices of other
        // categories are ignored.
        if (sEvent.equals("newDevice"))
        {
            log.write("action.sourceList", Severity.INFORMATION, "EsdFolderAlerts.event(newDevice)");
            String sDeviceId = ((StringElem)eEventData).stringValue();
            
            Element eMVPDevice = ObjectStore.getObject(sDeviceId);
            String sCategory;

            sCategory = eMVPDevice.getChild("category").stringValue();
            if (sCategory.equals("Printer"))
            {
                // {module}.{deviceId} (all one word)
                String sSource = new StringBuffer().append(getName()).append(".").append(sDeviceId).toString();

                log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer("EsdFolderAlerts: newDevice - ").append(sSource).toString());
                synchronized(_deviceListeners)
                {
                    Enumeration enumListeners = _deviceListeners.elements();
                    while (enumListeners.hasMoreElements())
                    {
                        String sActionId = (String)enumListeners.nextElement();

                        // Each listening action is expected to have an actionId.source entry in
                        // _actionMap, which registerSources writes at its end.
                        MapElem eeActionSources = (MapElem)((MapElem)_actionMap.get(new StringBuffer().append(sActionId).append(".").append("source").toString())).getChild("sourceMap");
                        if (eeActionSources.hasChild(new StringBuffer().append("FolderAlerts").append(".").append("ALL").toString())
                         || eeActionSources.hasChild(sSource))
                        {
                            EventConnectionImpl eventConnection = EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId);
                        	log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts: Adding ").append(sSource).append(" to connection.").toString());
                            EventSourceElementImpl eventSourceElement = (EventSourceElementImpl)EventSourceRegistryImpl.getRegistry().getSourceElement(sSource, true);
                            EventSourceAdapter eventSourceAdapter = eventSourceElement.getEventSourceAdapter();
                            eventSourceAdapter.enableEventType(eventConnection.getEventTypes(), true, eventConnection.getName());
                            eventSourceAdapter.addListener(eventConnection);
                            eventConnection.getEventSources().addElement(eventSourceElement);
                        }
                    }
                } // Synch 
            }        
        }    
        else if (sEvent.equals("deviceRemoved"))
        {
            log.write("action.sourceList", Severity.INFORMATION, "EsdFolderAlerts.event(deviceRemoved)");
            String sDeviceId = ((StringElem)eEventData).stringValue();
            
            // Adds the deviceFactory.devices. prefix when it is missing, so abc becomes
            // FolderAlerts.deviceFactory.devices.abc and matches names built from fully qualified
            // IDs.
            if (sDeviceId.indexOf("deviceFactory.devices") == -1)
            {
                // The deviceId is not always fully qualified
                sDeviceId = new StringBuffer("deviceFactory.devices.").append(sDeviceId).toString();
            }
            {
                // {module}.{deviceId} (all one word)
                String sSource = new StringBuffer().append(getName()).append(".").append(sDeviceId).toString();
                log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("EsdFolderAlerts: deviceRemoved - ").append(sSource).toString());
                synchronized(_deviceListeners)
                {
                    Enumeration enumListeners = _deviceListeners.elements();
                    while (enumListeners.hasMoreElements())
                    {
                        String sActionId = (String)enumListeners.nextElement();

                        MapElem eeActionSources = (MapElem)((MapElem)_actionMap.get(new StringBuffer().append(sActionId).append(".").append("source").toString())).getChild("sourceMap");
                        if (eeActionSources.hasChild(new StringBuffer().append("FolderAlerts").append(".").append("ALL").toString())
                         || eeActionSources.hasChild(sSource))
                        {
                            EventConnectionImpl eventConnection = EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId);
                        	log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts: Removing ").append(sSource).append(" from connection.").toString());
                            // The element is created if absent, so the detach steps below always
                            // have an adapter to work on.
                            EventSourceElementImpl eventSourceElement = (EventSourceElementImpl)EventSourceRegistryImpl.getRegistry().getSourceElement(sSource, true);
                            EventSourceAdapter eventSourceAdapter = eventSourceElement.getEventSourceAdapter();
                            eventSourceAdapter.enableEventType(eventConnection.getEventTypes(), false, eventConnection.getName());
                            eventSourceAdapter.removeListener(eventConnection);
                            eventConnection.getEventSources().removeElement(eventSourceElement);
                            EventSourceRegistryImpl.getRegistry().stopFiltersForSource(sSource);
                        }
                    }
                } // Synch 
            }        
        }    
        else if ( (sEvent.equals("newDevices")) || (sEvent.equals("devicesRemoved"))
                )
        {
        	log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.event(").append(sEvent).append(")").toString());
            // The folder observers deliver a list of device IDs; only printers become source
            // names.
            ElementIterator deviceIdList = eEventData.iterator();
            Vector sourceList = new Vector();
            while (deviceIdList.hasNext())
            {
                String sDeviceId = ((StringElem)deviceIdList.next()).stringValue();

                Element eMVPDevice = ObjectStore.getObject(sDeviceId);
                String sCategory;

                sCategory = eMVPDevice.getChild("category").stringValue();
                if (sCategory.equals("Printer"))
                {
                    // {module}.{deviceId} (all one word)
                    String sSource = new StringBuffer().append(getName()).append(".").append(sDeviceId).toString();
                    log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts: ").append(sEvent).append(" for folder ").append(sFolderId).append(" - ").append(sSource).toString());
                    sourceList.addElement(sSource);
                }
            }
                // For additions the source watches run first, so new printers are on the
                // connections before event watches dispatch. For removals the event watches run
                // first, while the printers are still attached, and the source watches then detach
                // them.
                synchronized(_folderListeners)
                {
                    if (_folderListeners.containsKey(sFolderId))
                    {
                        if (sEvent.equals("newDevices"))
                        {
                            FolderContentsChanged(sFolderId, sEvent, eEventData, "source", sourceList);
                            FolderContentsChanged(sFolderId, sEvent, eEventData, "event", sourceList);
                        }
                        else
                        {
                            FolderContentsChanged(sFolderId, sEvent, eEventData, "event", sourceList);
                            FolderContentsChanged(sFolderId, sEvent, eEventData, "source", sourceList);
                        }
                    }
                } // Synch 
        }
        else if (sEvent.equals("folderBeingRemoved"))
        {
        	log.write("action.sourceList", Severity.INFORMATION, "EsdFolderAlerts.event(folderBeingRemoved)");
            synchronized(_folderListeners)
            {
                if (_folderListeners.containsKey(sFolderId))
                {
                    // A copy of the watch vector is enumerated because removeFolderListener below
                    // removes entries from the original.
                    Enumeration folderWatchEnum = ((Vector)((Vector)_folderListeners.get(sFolderId)).clone()).elements();
                    while (folderWatchEnum.hasMoreElements())
                    {
                        String sEntry = (String)folderWatchEnum.nextElement();
                        int cut = sEntry.indexOf(".");
                        if (cut != -1)
                        {
                            String sActionId = sEntry.substring(0, cut);
                            String sWatch = sEntry.substring(cut + 1);
                            if (sWatch.equals("source"))
                            {
                                log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.event(): The folder associated with action ").append(sActionId).append(" has been removed - removing the folder's devices from the connection and watching for the folder to return").toString());
                                log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.event(folderBeingRemoved) - removing all devices in folder ").append(sFolderId).append(" from list").toString());
                                // A source watch loses its whole connection and its filters, since
                                // all of the action's sources came from the removed folder.
                                EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId).removeConnection();
                                EventSourceRegistryImpl.getRegistry().stopFiltersForConnection(sActionId);
                            }
                            else
                            {
                                log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts: The folder associated with action ").append(sActionId).append(" has been removed - watching for the folder to return").toString());
                            }
                            // Each watch, source or event, is dropped from the removed folder and
                            // then re-registered below as a new-folder watch on the cached parent
                            // for the cached name.
                            removeFolderListener(sFolderId, new StringBuffer().append(sActionId).append(".").append(sWatch).toString());
                            try
                            {
                                // The cached info is looked up by the event data's string value;
                                // without an entry the action is no longer watched at all.
                                if (_folderInfo.containsKey(eEventData.stringValue()))
                                {
                                    Hashtable folderInfo = (Hashtable)_folderInfo.get(eEventData.stringValue());
                                    // Now look for a folder with the same name as this one
                                    addNewFolderListener((String)folderInfo.get("parentId"), (String)folderInfo.get("name"), new StringBuffer().append(sActionId).append(".").append(sWatch).toString());
                                }
                                else
                                {
                                    log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.event(folderBeingRemoved) - unable to locate information for folder ").append(eEventData.stringValue()).toString());
                                }
                            }
                            catch (Exception e)
                            {
                            	log.write("action", Severity.ERROR, new StringBuffer().append("EsdFolderAlerts.event(folderBeingRemoved) - exception: ").append(e).toString());
                            }
                        }
                    }
                }
            } // Synch
        }
        else if (sEvent.equals("newFolder"))
        {
        	log.write("action.sourceList", Severity.INFORMATION, "EsdFolderAlerts.event(newFolder)");
            try
            {
                CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                if (session != null)
                {
                    // eEventData holds the new folder's ID, and sFolderId is the parent being
                    // observed.
                    String sNewFolderId = eEventData.stringValue();
                    String sNewFolderName = session.callMethod(sNewFolderId, "getName", new ListElem()).stringValue();
                	log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.event(newFolder) - ").append(sNewFolderName).append(" is the name of the new folder").toString());
                    synchronized(_newFolderListeners)
                    {
                        if (_newFolderListeners.containsKey(sFolderId))
                        {
                        	log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.event(newFolder) - we are watching parent ").append(sFolderId).append(" for new folders").toString());
                            Vector eWatchesList = (Vector)_newFolderListeners.get(sFolderId);
                            Vector saveWatches = new Vector();
                            if (eWatchesList != null)
                            {
                                Enumeration watchesEnum = eWatchesList.elements();
                                while(watchesEnum.hasMoreElements())
                                {
                                    Hashtable watch = (Hashtable)watchesEnum.nextElement();
                                    String sWatch = (String)watch.get("action");
                                    // Watches for other names are kept. A matching watch is
                                    // consumed, so one re-created folder satisfies every watch
                                    // that waited for its name.
                                    if (!((String)watch.get("folderName")).equals(sNewFolderName))
                                    {
                                        saveWatches.addElement(watch);
                                    }
                                    else
                                    {
                                        // Folder names match
                                        int cut = sWatch.indexOf(".");
                                        if (cut != -1)
                                        {
                                            String sActionId = sWatch.substring(0, cut);
                                            String sEventSource = sWatch.substring(cut + 1);
                                        	log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.event(newFolder) - folder ").append(sNewFolderName).append(" is the folder we were watching for").toString());

                                            // The action's stored source or event name is
                                            // rewritten to point at the new folder ID. It keeps
                                            // the path text after the 20-character
                                            // FolderAlerts.Folder. prefix, and only the first
                                            // source or first event is examined.
                                            Action action = ActionService.getActionService().findAction(sActionId);
                                            if (action != null)
                                            {
                                                if (sEventSource.equals("source"))
                                                {
                                                    Enumeration sourceEnum = action.enumerateSources();
                                                    if (sourceEnum.hasMoreElements())
                                                    {
                                                        String sSource = (String)sourceEnum.nextElement();
                                                        cut = sSource.indexOf("\u0011");
                                                        if (cut != -1)
                                                        {
                                                            // Retrieve folder path from the old source name
                                                            String folderPath = sSource.substring(20, cut);
                                                            action.clearSources();
                                                            sSource = new StringBuffer().append(getName()).append(".").append("Folder").append(".").append(folderPath).append("\u0011").append(sNewFolderId).toString();
                                                            action.addSource(sSource);
                                                        }
                                                    }
                                                }
                                                else // "event"
                                                {
                                                    Enumeration eventEnum = action.enumerateEvents();
                                                    if (eventEnum.hasMoreElements())
                                                    {
                                                        String sEventName = (String)eventEnum.nextElement();
                                                        cut = sEventName.indexOf("\u0011");
                                                        if (cut != -1)
                                                        {
                                                            // Retrieve folder path from the old event name
                                                            String folderPath = sEventName.substring(20, cut);
                                                            action.clearEvents();
                                                            sEventName = new StringBuffer().append(getName()).append(".").append("Folder").append(".").append(folderPath).append("\u0011").append(sNewFolderId).toString();
                                                            action.addEvent(sEventName, "event");
                                                        }
                                                    }
                                                }
                                            } // Action found
                                            // The connection is rebuilt even when the action
                                            // itself could not be found.
                                            EventConnectionImpl eventConnection = EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId);
                                            if (sEventSource.equals("source"))
                                            {
                                                // For a source watch the connection's sources are
                                                // replaced by the printers now in the new folder,
                                                // each enabled for the connection's event types.
                                                ListElem folderDevicesList = getFolderSources(sNewFolderId);
                                                EventElementCollectionImpl eventElementCollection = new EventElementCollectionImpl();
                                                Enumeration folderDevicesEnum = folderDevicesList.getChildren();
                                                while (folderDevicesEnum.hasMoreElements())
                                                {
                                                    String sId;
                                                    sId = ((StringElem)folderDevicesEnum.nextElement()).stringValue();
                                                    EventSourceElementImpl eventSourceElement = (EventSourceElementImpl)EventSourceRegistryImpl.getRegistry().getSourceElement(sId, true);                                        
                                                    eventElementCollection.addElement(eventSourceElement);
                                                    EventSourceAdapter eventSourceAdapter = eventSourceElement.getEventSourceAdapter();
                                                    eventSourceAdapter.enableEventType(eventConnection.getEventTypes(), true, eventConnection.getName());
                                                    eventSourceAdapter.addListener(eventConnection);
                                                }
                                                eventConnection.setEventSources(eventElementCollection);
                                            }
                                            else
                                            {
                                                // For an event watch the connection gets one event
                                                // type named after the new folder's current path,
                                                // and its existing sources are re-enabled for it.
                                                EventElementCollectionImpl eventElementCollection = new EventElementCollectionImpl();
                                                // Recreate event name
                                                String strFolderPath = getFolderPath(sNewFolderId, sNewFolderName);
                                                String sNewEvent = new StringBuffer().append(getName()).append(".").append("Folder").append(".").append(strFolderPath).append("\u0011").append(sNewFolderId).toString();
                                                eventElementCollection.addElement(new EventTypeImpl(sNewEvent));
                                                eventConnection.setEventTypes(eventElementCollection);
                                                Enumeration sourceEnum = eventConnection.getEventSources().enumerate();
                                                while(sourceEnum.hasMoreElements())
                                                {
                                                    EventSourceElementImpl eventSourceElement = (EventSourceElementImpl)sourceEnum.nextElement();
                                                	
                                                    EventSourceAdapter eventSourceAdapter = eventSourceElement.getEventSourceAdapter();
                                                    eventSourceAdapter.enableEventType(eventConnection.getEventTypes(), true, eventConnection.getName());
                                                    eventSourceAdapter.addListener(eventConnection);
                                                }
                                            }
                                            log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.event(newFolder) - adding folder listener").toString());
                                            // Errors from re-registering go into a new ListElem
                                            // that is not read afterwards.
                                            addFolderListener(sNewFolderId, new StringBuffer().append(sActionId).append(".").append(sEventSource).toString(), new ListElem());
                                        } // '.' found
                                    } // folder names match
                                } // folders with this parent we're listening for
                                
                                // Only watches for other names remain; an empty result ends
                                // observation of this parent.
                                if (saveWatches.isEmpty())
                                {
                                    // No more watches on this parent
                                    _newFolderListeners.remove(sFolderId);
                                    session.removeObserver(sFolderId, "newFolder", _coreObserver);
                                }
                                else  //folders still being watched for
                                {
                                    _newFolderListeners.put(sFolderId, saveWatches);
                                }
                            }
                        }
                    } // Synch 
                }
            }
            catch (Exception e)
            {
                log.write("action", Severity.ERROR, new StringBuffer("EsdFolderAlerts.event(newFolder) - exception: ").append(e).toString());
            }
        }
        else if (sEvent.equals("folderNameChanged"))
        {
           	String sOldName = null;
           	String sNewName = null;
           	// Only folders cached by addFolderListener are handled; for any other folder the
           	// rename is ignored.
           	Hashtable folderInfo = (Hashtable)_folderInfo.get(sFolderId);
           	if (folderInfo != null)
           	{
           	    sOldName = (String)folderInfo.get("name");
                sNewName = eEventData.stringValue();
                // The cached name is updated before paths are rebuilt, so getFolderPath and later
                // folder events use the new name.
                folderInfo.put("name", sNewName);
                log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.event(folderNameChanged) - folder name changed from ").append(sOldName).append(" to ").append(sNewName).toString());
                
                // Each watch on the folder has its action's source or event name replaced, using
                // the new path and the unchanged folder ID.
                Enumeration folderListenersList = ((Vector)_folderListeners.get(sFolderId)).elements();
                while (folderListenersList.hasMoreElements())
                {
                    String sEntry = (String)folderListenersList.nextElement();
                    int cut = sEntry.indexOf(".");
                    if (cut != -1)
                    {
                        String sActionId = sEntry.substring(0, cut);
                        String sWatch = sEntry.substring(cut + 1);
    
                        Action action = ActionService.getActionService().findAction(sActionId);
                        if (action != null)
                        {
                           // The path is the new name joined to the names of the folder's current
                           // ancestors, without the root.
                           String strNewFolderPath = getFolderPath(sFolderId, sNewName);
                            if (sWatch.equals("source"))
                            {
                                // recreate the action's source name
                                action.clearSources();
                                String sNewSource = new StringBuffer().append(getName()).append(".").append("Folder").append(".").append(strNewFolderPath).append("\u0011").append(sFolderId).toString();
                                action.addSource(sNewSource);
                            }
                            else //event
                            {
                                // recreate the action's event name
                                action.clearEvents();
                                String sNewEvent = new StringBuffer().append(getName()).append(".").append("Folder").append(".").append(strNewFolderPath).append("\u0011").append(sFolderId).toString();
                                action.addEvent(sNewEvent, "event");
                                // reset the filters and variables
                                EventConnectionImpl eventConnection = EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId);
                                // Only event watches get their connection's event types replaced;
                                // source watches keep their connection, whose printers are
                                // identified by device ID and not by folder name.
                                EventElementCollectionImpl eventElementCollection = new EventElementCollectionImpl();
                                eventElementCollection.addElement(new EventTypeImpl(sNewEvent));
                                eventConnection.setEventTypes(eventElementCollection);
                                //start and set filters
                                Enumeration sourceEnum = eventConnection.getEventSources().enumerate();
                                while(sourceEnum.hasMoreElements())
                                {
                                    EventSourceElementImpl eventSourceElement = (EventSourceElementImpl)sourceEnum.nextElement();
                                	
                                    EventSourceAdapter eventSourceAdapter = eventSourceElement.getEventSourceAdapter();
                                    eventSourceAdapter.enableEventType(eventConnection.getEventTypes(), true, eventConnection.getName());
                                    eventSourceAdapter.addListener(eventConnection);
                                }
                            }
                        }
                    } // formatted correctly ("actionid.watch") 
                }
            }
            
        }
    }
        
    public EventElementCollectionImpl registerEvents(String sActionId, MapElem eeEvents, ListElem eeErrorList)
    {
        EventElementCollectionImpl eventElementCollection = new EventElementCollectionImpl();
    	String sFolderPath;
    	String sFolderId;
        MapElem folder;
        MapElem eeActionEvents = new MapElem();
                
        Enumeration eventNames = eeEvents.getChildNames();
        while (eventNames.hasMoreElements())
        {
            String sEvent = (String)eventNames.nextElement();
            log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("EsdFolderAlerts.registerEvents() - sEvent = ").append(sEvent).toString());
            // Pull folder info out of event string;
            int cut = sEvent.indexOf("\u0011");
            if (cut != -1)
            {
                sFolderPath = sEvent.substring(20, cut);
                sFolderId = sEvent.substring(cut + 1);
                folder = new MapElem();
                try
                {
                    CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
                    if (session != null)
                    {
                        folder = (MapElem)session.callRule("Action.As.FindFolder", new ListElem().add(sFolderPath).add(sFolderId));
                    }
                    else
                    {
                        eeErrorList.add("noCoreSession");
                    }
                }
                catch (Exception e)
                {
                    log.write("action", Severity.ERROR, "EsdFolderAlerts.registerEvents() - Exception calling Action.As.FindFolder", e);
                    eeErrorList.add("exceptionFindFolder");
                }
                
                // As in registerSources, an error already in the list skips resolution for this
                // key and for every later key, since entries are never removed.
                if (eeErrorList.getNumChildren() == 0)
                {
                    // Has the folder suffered any indignities?
                    if (folder.hasChild("message"))
                    {
                        ListElem eeMessage = (ListElem)folder.getChild("message");
                        String sMessage = eeMessage.getChild(0).stringValue();
                        if (sMessage.equals("pathIdConflict"))
                        {
                            // Found a folder with this path, but the IDs don't match
                            log.write("action.sourceList", Severity.ERROR, new StringBuffer().append("EsdFolderAlerts.registerEvents() - Folder ").append(sFolderPath).append(" has been renamed to ").append(eeMessage.getChild(2).stringValue()).append(".  A folder by the name of ").append(sFolderPath).append(" also exists.  Please reselect the folder for action ").append(sActionId).toString());
                            eeErrorList.add("pathIdConflict");
                            eeErrorList.add(sFolderPath);
                            eeErrorList.add(eeMessage.getChild(2).stringValue());
                            //Hand it back to the client to reselect a folder
                            sFolderPath = null;
                            sFolderId = null;
                        }
                        else if (sMessage.equals("deleteAndAddBack"))
                        {
                            // Folder deleted and a new folder found with requested path; register events on the new folder
                            log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.registerEvents() - Folder ").append(sFolderPath).append(" appears to have been deleted.  A new folder by the name of ").append(eeMessage.getChild(2).stringValue()).append(" was found and will be monitored by action ").append(sActionId).toString());
                            sFolderPath = folder.getChild("path").stringValue();
                            sFolderId = folder.getChild("id").stringValue();
                        }
                        else if (sMessage.equals("deleted"))
                        {
                            // Adding event for a folder that had been deleted
                            log.write("action.sourceList", Severity.ERROR, new StringBuffer().append("EsdFolderAlerts.registerEvents() - Folder ").append(sFolderPath).append(" appears to have been deleted.  Please select another folder for action ").append(sActionId).toString());
                            eeErrorList.add("folderDeleted");
                            eeErrorList.add(sFolderPath);
                            //Hand it back to the client to reselect a folder
                            sFolderPath = null;
                            sFolderId = null;
                        }
                    }
                    else
                    {
                        // Folder exists and is ready to have work done on it
                        sFolderPath = folder.getChild("path").stringValue();
                        sFolderId = folder.getChild("id").stringValue();
                    }
                    
                    if ( (sFolderPath != null) && (sFolderId != null) )
                    {                            
                        eeEvents.removeChild(sEvent);
                        sEvent = new StringBuffer().append(getName()).append(".").append("Folder").append(".").append(sFolderPath).append("\u0011").append(sFolderId).toString();
                        eeEvents.addChild(sEvent, new StringElem("event"));
                        eeActionEvents.addChild("folderId", new StringElem(sFolderId));
                        eeActionEvents.addChild("folderPath", new StringElem(sFolderPath));
                        // Unlike the source case, the _actionMap entry is written only once a
                        // folder has been resolved.
                        _actionMap.put(new StringBuffer().append(sActionId).append(".").append("event").toString(), eeActionEvents);
                        eventElementCollection.addElement(new EventTypeImpl(sEvent));
                        addFolderListener(sFolderId, new StringBuffer().append(sActionId).append(".").append("event").toString(), eeErrorList);
                    }
                }
            }
            else
            {
                // Bad Folder
                eeErrorList.add("invalidFolder");
                eeErrorList.add(sEvent);
            }
        }
        
        return eventElementCollection;
    }
    
    public void deregisterEvents(String sActionId)
    {
    	// Counterpart of deregisterSources for actionId.event watches, without a device listener
    	// to release. The same rebuild of _folderListeners and _newFolderListeners drops emptied
    	// folders and parents and removes their observers.
    	log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("EsdFolderAlerts.deregisterEvents(").append(sActionId).append(")").toString());
        // Remove folder listener
        try
        {
            CoreSession session = EventSourceRegistryImpl.getRegistry().getCoreSession();
            if (session != null)
            {
                synchronized(_folderListeners)
                {
                    Hashtable newFolderListeners = new Hashtable();
                    // Remove folder listener
                    Enumeration folders = _folderListeners.keys();
                    while (folders.hasMoreElements())
                    {
                        String sFolderId = (String)folders.nextElement();
                        Vector eeActionList = (Vector)_folderListeners.get(sFolderId);
                        eeActionList.removeElement(new StringBuffer().append(sActionId).append(".").append("event").toString());
                        
                        if (eeActionList.isEmpty())
                        {
                            session.removeObserver(sFolderId, "newDevices", _coreObserver);
                            session.removeObserver(sFolderId, "devicesRemoved", _coreObserver);
                            session.removeObserver(sFolderId, "folderBeingRemoved", _coreObserver);
                            session.removeObserver(sFolderId, "folderNameChanged", _coreObserver);
                        }
                        else
                        {
                            newFolderListeners.put(sFolderId, eeActionList);
                        }
                    }
                    _folderListeners.clear();
                    _folderListeners.putAll(newFolderListeners);
                }
                // Remove new folder listener
                synchronized(_newFolderListeners)
                {
                    Hashtable newFolderListeners = new Hashtable();
                    // Remove new folder listener
                    Enumeration parents = _newFolderListeners.keys();
                    while (parents.hasMoreElements())
                    {
                        String sParentId = (String)parents.nextElement();
                        Vector eeWatchesList = (Vector)_newFolderListeners.get(sParentId);
                        // each watch is a table of the action and the folder name
                        for (int i = eeWatchesList.size() - 1; i >= 0; i--)
                        {
                            if (((Hashtable)eeWatchesList.elementAt(i)).get("action").equals(new StringBuffer().append(sActionId).append(".").append("event").toString()))
                            {
                                eeWatchesList.removeElementAt(i);
                            }
                        }
                                              
                        if (eeWatchesList.isEmpty())
                        {
                            session.removeObserver(sParentId, "newFolder", _coreObserver);
                        }
                        else
                        {
                            newFolderListeners.put(sParentId, eeWatchesList);
                        }
                    }
                    _newFolderListeners.clear();
                    _newFolderListeners.putAll(newFolderListeners);
                }
                // Remove action info map
                synchronized(_actionMap)
                {
                    _actionMap.remove(new StringBuffer().append(sActionId).append(".").append("event").toString());                
                }   
            }
        }
        catch (Exception e)
        {
            log.write("action", Severity.ERROR, new StringBuffer().append("EsdFolderAlerts: deregisterEvents(").append(sActionId).append(") - exception: ").toString(), e);
        }
    }

    /**
     * Only fills the two key lists. Event types are created lazily and every listener map starts
     * empty, so nothing is observed until an action registers.
     */
    public EsdFolderAlerts()
    {

        // These four names are the property keys FolderContentsChanged puts into each dispatched
        // folder event.
        _eventDataKeyList.addElement("name");
        _eventDataKeyList.addElement("folderId");
        _eventDataKeyList.addElement("folderPath");
        _eventDataKeyList.addElement("folderCount");
        
        // Source data key names, offered to callers through enumerateSourceDataKeys.
        _sourceDataKeyList.addElement("deviceId");
        _sourceDataKeyList.addElement("name");
        _sourceDataKeyList.addElement("address");
        _sourceDataKeyList.addElement("ipAddress");
        _sourceDataKeyList.addElement("ipHostname");
        _sourceDataKeyList.addElement("ipxAddress");
        _sourceDataKeyList.addElement("port");
        _sourceDataKeyList.addElement("model");
        _sourceDataKeyList.addElement("serialNumber");
        _sourceDataKeyList.addElement("propertyTag");
        _sourceDataKeyList.addElement("contactName");
        _sourceDataKeyList.addElement("contactLocation");
        _sourceDataKeyList.addElement("pageCount");
        _sourceDataKeyList.addElement("manufacturer");
        
    }

}
