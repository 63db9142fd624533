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

/**
 * Acts both as the source description and as the observer handed to the core session. All mutable
 * state lives in the Hashtable and Vector fields below, and most accesses synchronize on the
 * collection they touch.
 */
public final class EventSourceDescrPrinterDSA implements EventSourceDescr, CoreObserver {
    /**
     * Maps a criterion name ("PrinterDSA.Type" or "PrinterDSA.Severity") to a Hashtable used as a
     * set whose keys equal its values. It stays empty until getPossibleEvents succeeds, and that
     * emptiness is what triggers loading.
     */
    private Hashtable _eventCriteriaMap;
    /**
     * Fixed list of source data keys, filled once in the constructor and enumerated in insertion
     * order.
     */
    private Vector _sourceDataKeyList;
    /**
     * Fixed list of event data keys, filled once in the constructor.
     */
    private Vector _eventDataKeyList;
    /**
     * Maps event name "PrinterDSA.<subgroup>" to its EventTypeDescrPrinterDSA; filled lazily by
     * getPossibleEvents.
     */
    private Hashtable _eventTypeDescrMap;
	/**
	 * Cache of source elements keyed by full source name, so every lookup of one printer shares a
	 * single adapter and element.
	 */
	private Hashtable _sourceElementMap;
	/**
	 * Action ids that want deviceFactory newDevice and deviceRemoved notifications. An action is
	 * appended once per addListener call, so it may appear several times; the observers exist
	 * while the list is non-empty.
	 */
	private Vector _deviceListeners;
	/**
	 * Maps a folder id to a Vector of action ids watching that folder. The four folder observers
	 * are added when the key is first created and removed when its Vector empties.
	 */
	private Hashtable _folderListeners;
	/**
	 * Maps a folder id to a Hashtable with "parentId" and "name", captured with the first listener
	 * for that folder. It is read when the folder is removed and updated when the folder is
	 * renamed.
	 */
	private Hashtable _folderInfo;
	/**
	 * Maps a parent folder id to a Vector of Hashtables, each holding "action" and "folderName".
	 * An entry means that action waits for a folder of that name to appear under that parent.
	 */
	private Hashtable _newFolderListeners;
	/**
	 * Maps an action id to a MapElem holding "sourceMap", a clone of the registered map, and, for
	 * folder actions, "folderId" and "folderPath". event() and checkAccess read it.
	 */
	private Hashtable _actionMap;
	/**
	 * The same reference is passed to every addObserver and removeObserver call, so each removal
	 * names exactly the observer that was registered.
	 */
	final CoreObserver _coreObserver = this;

    public EventSourceDescrPrinterDSA() {
        // All tables start empty; the event tables stay empty until the first query that needs
        // them.
        _eventCriteriaMap = new Hashtable();
        _sourceDataKeyList = new Vector();
        _eventDataKeyList = new Vector();
        _eventTypeDescrMap = new Hashtable();
        _sourceElementMap = new Hashtable();
		_deviceListeners = new Vector();
		_folderListeners = new Hashtable();
		_folderInfo = new Hashtable();
		_newFolderListeners = new Hashtable();
        _actionMap = new Hashtable();
        
        // The order of these additions is the order enumerateEventDataKeys returns.
        _eventDataKeyList.addElement("name");
        _eventDataKeyList.addElement("state");
        _eventDataKeyList.addElement("location");
        _eventDataKeyList.addElement("type");
        _eventDataKeyList.addElement("severity");

        // The order here is the order enumerateSourceDataKeys returns.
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

    /**
     * This name is the prefix of every source id and event name built in this class. The newFolder
     * branch of event() relies on its length through the 18 characters of "PrinterDSA.Folder.".
     */
    public String getName() {
        return "PrinterDSA";
    }   

    /**
     * Asks the GetDevices rule for every device id, loads each device from ObjectStore and keeps
     * those whose category child is "Printer", as plain strings "PrinterDSA.<id>". With no core
     * session the list is empty. A failing device is logged and skipped, while a failing rule call
     * returns the list collected so far.
     */
    public ListElem getAvailableSources() {
		ListElem resultList = new ListElem();

		try {
            CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();

            if (oAS != null) {

				// The cast expects the rule to return a list whose children are StringElem device
				// ids.
				ListElem oMap = (ListElem)oAS.callRule("GetDevices", new ListElem());				
				Enumeration devList = oMap.getChildren();				
			
				while (devList.hasMoreElements()) {
					String sDevID = ((StringElem)devList.nextElement()).stringValue();
					try {
					Element oDevice = ObjectStore.getObject(sDevID);

					// A device whose category child is missing or unreadable throws inside the
					// inner try, so only that device is dropped.
					if (oDevice.getChild("category").stringValue().equals("Printer")) {
						resultList.add(new StringBuffer().append(getName()).append(".").append(sDevID).toString());
					}
					} catch (Exception ex) {
						log.write("action", Severity.ERROR, new StringBuffer("couldn't get device category for ").append(sDevID).toString(), ex);
					}
				}
            }

		} catch (Exception ex) {
			log.write("action", Severity.ERROR, "Error while retrieving the list of devices: ", ex);
			return resultList;
		}

		return resultList;
    }

    /**
     * Runs the same scan as getAvailableSources, but each printer becomes a MapElem with "value"
     * (the source id), "name" and, when bUserData is set, "userData". A name or user data that
     * cannot be fetched stays "" and the entry is still added.
     */
    public ListElem getAvailableSourcesEx(boolean bUserData) {
		ListElem resultList = new ListElem();
		try {
            CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
            if (oAS != null) {
				ListElem oMap = (ListElem)oAS.callRule("GetDevices", new ListElem());				
				Enumeration devList = oMap.getChildren();				
			
				while (devList.hasMoreElements()) {
					String sDevID = ((StringElem)devList.nextElement()).stringValue();
				     try {
						 	Element oDevice = ObjectStore.getObject(sDevID);

						    try {
								if (oDevice.getChild("category").stringValue().equals("Printer")) {
									MapElem oMapEntry = new MapElem();
									String sPathId = new StringBuffer().append(getName()).append(".").append(sDevID).toString();
									oMapEntry.addChild("value", new StringElem(sPathId));
									String sName = "";
									String sUserData = "";
									try {
										// Only NoSuchElementException is caught here; any other
										// failure reaches the catch below, which drops the whole
										// entry for this device.
										sName = ((StringElem)ObjectStore.callMethod(sDevID, "getName", new ListElem())).stringValue();
									} catch (NoSuchElementException ex) {
										log.write("action", Severity.WARNING,new StringBuffer("couldn't get MVP name for ").append(sDevID).toString(), ex);
									}
									oMapEntry.addChild("name", new StringElem(sName));
									if (bUserData) {
										try {
											ListElem oActionArg = new ListElem();
											oActionArg.add(sPathId);
											// The rule is called with a one-element list holding
											// the source id, and the user data is read from index
											// 1 of the returned list.
											ListElem oRetList = (ListElem)oAS.callRule("Action.As.GetSourceData", oActionArg);
											sUserData = ((StringElem)oRetList.getChild(1)).stringValue();
										} catch (Exception ex) {
											log.write("action", Severity.WARNING, new StringBuffer("couldn't get user data for ").append(sDevID).toString(), ex);
										}
										oMapEntry.addChild("userData", new StringElem(sUserData));
									}
									resultList.add(oMapEntry);
								}
							} catch (Exception ex) {
								log.write("action", Severity.ERROR, new StringBuffer("couldn't get device category for ").append(sDevID).toString(), ex);
							}
					   } catch (Exception ex) {
							log.write("action", Severity.ERROR, new StringBuffer("couldn't get device object for ").append(sDevID).toString(), ex);
					   }
				}
			}
		} catch (Exception ex) {
			log.write("action", Severity.ERROR, "Error while retrieving the list of devices: ", ex);
			return resultList;
		}

		return resultList;
    }

	/**
	 * Lists the printer sources inside one folder as StringElem values "PrinterDSA.<id>" by
	 * calling getDevices on the folder object. registerSources uses it for folder sources and the
	 * newFolder branch of event() uses it for a recreated folder. Failures behave as in
	 * getAvailableSources.
	 */
	private ListElem getFolderSources(String sFolderId) {
		ListElem resultList = new ListElem();	

        log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.getFolderSources(").append(sFolderId).append(")").toString());

		try {
            CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();

            if (oAS != null) {

				log.write("action.sourceList", Severity.INFORMATION, "ESDPDSA.getFolderSources() - calling getDevices");
				// The folder's getDevices returns a MapElem whose children are StringElem device
				// ids, unlike the ListElem from the GetDevices rule.
				MapElem oMap = (MapElem)oAS.callMethod(sFolderId, "getDevices", new ListElem());
				Enumeration devList = oMap.getChildren();				
			
				while (devList.hasMoreElements()) {
					String sDevID = ((StringElem)devList.nextElement()).stringValue();
					log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("ESDPDSA.getFolderSources() - found device ").append(sDevID).toString());
					try {
                    Element oDevice = ObjectStore.getObject(sDevID);

                    if (oDevice.getChild("category").stringValue().equals("Printer")) {

						String sSourceId = new StringBuffer().append(getName()).append(".").append(sDevID).toString();
                        log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer("ESDPDSA.getFolderSources() - adding source ").append(sSourceId).toString());

						resultList.add(new StringElem(sSourceId));	
					}
					} catch (Exception ex) {
						log.write("action", Severity.ERROR, new StringBuffer("couldn't get device category for ").append(sDevID).toString(), ex);
					}
                }
			}

		} catch (Exception ex) {
			log.write("action", Severity.ERROR, "Error while retrieving the list of devices: ", ex);	
			return resultList;
		}

		return resultList;
    }
    
	/**
	 * Returns the cached element for sName, creating it only when bCreate is true; an unknown name
	 * with bCreate false yields null. The check and the insert run under one lock, so two callers
	 * asking for the same new name receive the same element.
	 */
	public EventSourceElement getSourceElement(String sName, boolean bCreate) {
	    EventSourceElementImpl rv = null;
	    	    
	    synchronized(_sourceElementMap) {
	        if (_sourceElementMap.containsKey(sName)) {
    	        rv = (EventSourceElementImpl)_sourceElementMap.get(sName);
	        } else if (bCreate) {
    	        // One adapter instance is passed as both constructor arguments of
    	        // EventSourceElementImpl.
    	        EventSourceAdapterPrinterDSA oESA = 
    	            new EventSourceAdapterPrinterDSA(sName);
    	            
    	        rv = new EventSourceElementImpl(oESA, oESA);
    	        _sourceElementMap.put(sName, rv);
    	    }
	    }	    
	    
	    return rv;
	}

	/**
	 * Drops only the cache entry; connections and adapters still holding the element are not
	 * touched here.
	 */
	public void removeSourceElement(String sName) {
		log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.removeSourceElement(").append(sName).append(")").toString());

	    synchronized(_sourceElementMap) {
	        if (_sourceElementMap.containsKey(sName)) {
				log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.removeSourceElement(").append(sName).append(") - found, removing").toString());
    	        _sourceElementMap.remove(sName);
	        }
	    }	    
	}

	/**
	 * Vector.elements() returns a live enumeration, so the lock covers only its creation, not the
	 * caller's walk.
	 */
	public Enumeration enumerateSourceDataKeys() {
        synchronized(_sourceDataKeyList) {
            return _sourceDataKeyList.elements();
        }
    }
    
    /**
     * Loads event types and criteria from the DeviceStatusPossibleValues rule, whose result is a
     * map of groups holding subgroups that each carry a "severities" map. Each group name becomes
     * a Type category, each severity name a Severity category, and each subgroup an event named
     * "PrinterDSA.<subgroup>". With no core session nothing is stored, so the next caller tries
     * again. An exception is logged and can leave the event table partly filled while the criteria
     * map is still empty.
     */
    private void getPossibleEvents() {
	    try {
    	    CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();

    	    if (oAS != null) {
                MapElem oMap = (MapElem)oAS.callRule("DeviceStatusPossibleValues", new ListElem());                
                
                // Both tables are used as sets with key equal to value, so a group or severity
                // seen twice is stored once.
                Hashtable categories = new Hashtable();
                Hashtable severities = new Hashtable();
                Enumeration catList = oMap.getChildren();                
                
                while (catList.hasMoreElements()) {
                    MapElem oGroup = (MapElem)catList.nextElement();
                    String sGroupName = oGroup.getName();
                    categories.put(sGroupName, sGroupName);
                    Enumeration statusList = oGroup.getChildren();
                    
                    while (statusList.hasMoreElements()) {
                        MapElem oSubGrp = (MapElem)statusList.nextElement();
                        String sSubGrpName = oSubGrp.getName();
                        Element oSevs = oSubGrp.getChild("severities");
                        Enumeration sevList = ((MapElem)oSevs).getChildNames();
                        // getChildNames returning null is treated like a subgroup with no
                        // severities, which creates no event for it.
                        while (sevList != null && sevList.hasMoreElements()) {
                            String sSev = (String)sevList.nextElement();
                            if (!severities.containsKey(sSev)) {
                                severities.put(sSev, sSev);
                            }
                    	    // The key is the subgroup name alone, so when a subgroup lists several
                    	    // severities each put replaces the previous descr. For example,
                    	    // subgroup S with severities W then E leaves one event "PrinterDSA.S"
                    	    // whose Severity is E.
                    	    EventTypeDescrPrinterDSA oEvent = 
            	                new EventTypeDescrPrinterDSA(
    	                        new StringBuffer().append(getName()).append(".").append(sSubGrpName).toString());
                	        oEvent.setCategoryValue("PrinterDSA.Type", sGroupName);                    
                	        oEvent.setCategoryValue("PrinterDSA.Severity", sSev);
                    
                            _eventTypeDescrMap.put(oEvent.getName(), oEvent);
                        }
                    }
                }
                
                // Now add a special event for a device that is not responding
                EventTypeDescrPrinterDSA oEvent = 
    	            new EventTypeDescrPrinterDSA(
	                new StringBuffer().append(getName()).append(".DeviceNotResponding").toString());
        	    // DeviceNotResponding gets fixed Type and Severity values and is added even when
        	    // the rule returns no groups.
        	    oEvent.setCategoryValue("PrinterDSA.Type", "OtherAlerts");                    
        	    oEvent.setCategoryValue("PrinterDSA.Severity", "Error");
            
                _eventTypeDescrMap.put(oEvent.getName(), oEvent);                

                
                // The criteria map is filled last, after all event types, and the enumerate
                // methods treat a non-empty criteria map as fully loaded.
                _eventCriteriaMap.put("PrinterDSA.Type", categories);
                _eventCriteriaMap.put("PrinterDSA.Severity", severities);
            }
	    } catch (Exception e) {
	        log.write("action", Severity.ERROR, "error in getPossibleEvents()", e);
	    }	    
    }
    
	/**
	 * Loads lazily on the first call, then returns the criterion names put by getPossibleEvents;
	 * the result is empty while loading keeps failing.
	 */
	public Enumeration enumerateEventCriteria() {
        synchronized(_eventCriteriaMap) {
            if (_eventCriteriaMap.isEmpty()) {
                getPossibleEvents();
            }
            
            return _eventCriteriaMap.keys();
        }
    }

	/**
	 * Returns the category names for one criterion, or null for an unknown criterion or while
	 * nothing has been loaded.
	 */
	public Enumeration enumerateEventCategories(String sCriteria) {
        Enumeration rv = null;

        synchronized(_eventCriteriaMap) {
            if (_eventCriteriaMap.isEmpty()) {
                getPossibleEvents();
            }
            
            if (_eventCriteriaMap.containsKey(sCriteria)) {
                // The keys of the inner set table are the category names.
                rv = ((Hashtable)_eventCriteriaMap.get(sCriteria)).keys(); 
            }
        }
        
        return rv;
    }

	/**
	 * Here the emptiness of _eventTypeDescrMap, not of the criteria map, decides whether to load.
	 * A load that stored some event types and then failed is therefore not repeated from this
	 * method.
	 */
	public Enumeration enumerateEventTypes() {
        synchronized(_eventTypeDescrMap) {
            if (_eventTypeDescrMap.isEmpty()) {
                getPossibleEvents();
            }
            return _eventTypeDescrMap.elements();
        }
    }

	/**
	 * Returns null for a name that is not a loaded event type.
	 */
	public EventTypeDescr getEventDescr(String sEventName) {
        EventTypeDescr rv = null;
        
        synchronized(_eventTypeDescrMap){
            if (_eventTypeDescrMap.isEmpty()) {
                getPossibleEvents();
            }
            if (_eventTypeDescrMap.containsKey(sEventName)) {
                rv = (EventTypeDescr)_eventTypeDescrMap.get(sEventName);
            }
        }
        
        return rv;
	}

	/**
	 * Same live-enumeration rule as enumerateSourceDataKeys.
	 */
	public Enumeration enumerateEventDataKeys() {
        synchronized(_eventDataKeyList) {
            return _eventDataKeyList.elements();
        }
    } 

	public EventElementCollectionImpl registerSources (
                                String sActionId, 
		                        MapElem sourceMap, 
		                        ListElem reportMessages) {

        EventElementCollectionImpl rv = new EventElementCollectionImpl();
        Enumeration sourcesList = null;
        
        // These survive across loop iterations, and oMapEntry records the folder id and path of
        // the folder key that resolved.
        String sFolderId = null;
        String sFolderPath = null;
        MapElem oMapEntry = new MapElem();
    
        sourcesList = sourceMap.getChildNames();
                          
        while (sourcesList.hasMoreElements())  {

   		    String sSource = (String)sourcesList.nextElement();
            
    		int iPos = sSource.indexOf(".");
    		if (iPos != -1) {
    		    // For example, "PrinterDSA.deviceFactory.devices.p1" gives
    		    // "deviceFactory.devices.p1", and "PrinterDSA.ALL" gives "ALL".
    		    String sDeviceId = sSource.substring(iPos + 1);

				log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("ESDPDSA.registerSources() - deviceId = ").append(sDeviceId).toString());

                if (sDeviceId.equals("ALL")) {
					log.write("action.sourceList", Severity.INFORMATION, "ESDPDSA.registerSources() - adding all available sources to list");
                    // The list holds full "PrinterDSA.<id>" strings, which are resolved through
                    // the registry with creation enabled.
                    Enumeration devList = getAvailableSources().getChildren();
					String sSrcList = "";
                    while (devList.hasMoreElements()) {
                        String sDevID = ((StringElem)devList.nextElement()).stringValue();
						// sSrcList only feeds the log line below.
						sSrcList += (sDevID + "\n");
                        rv.addElement(EventSourceRegistryImpl.getRegistry().getSourceElement(sDevID, true));
                    }
						
					log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("ESDPDSA.registerSources() - added the following devices:\n").append(sSrcList).toString());

					// Registers the action for deviceFactory notifications, so printers added
					// later join its connection when the stored map holds "PrinterDSA.ALL".
					addListener(sActionId, reportMessages);
				} else if (sDeviceId.startsWith("Folder.")) {
					int iSepPos = sDeviceId.indexOf("\u0011");
					if (iSepPos != -1) {
					    sFolderPath = sDeviceId.substring(7, iSepPos);
					    sFolderId = sDeviceId.substring(iSepPos + 1);
						MapElem oFolderInfo = new MapElem();
						try {
							CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
							if (oAS != null) {
								// The rule receives path and id and answers with the folder's
								// current "path" and "id". It may also answer with a "message"
								// list whose first item names the case and whose third item, where
								// read below, is another folder name.
								oFolderInfo = (MapElem)oAS.callRule("Action.As.FindFolder", new ListElem().add(sFolderPath).add(sFolderId));
							} else {
								reportMessages.add("noCoreSession");
							}
						} catch (Exception ex) {
							log.write("action", Severity.ERROR, "ESDPDSA.registerSources() - Exception calling Action.As.FindFolder", ex);
							reportMessages.add("exceptionFindFolder");
						}
						// The folder is resolved only while reportMessages is still empty. Any
						// message already present skips this step, whether it came from this
						// lookup, an earlier source in this call, or the caller.
						if (reportMessages.getNumChildren() == 0) {
							if (oFolderInfo.hasChild("message")) {
								ListElem oMessage = (ListElem)oFolderInfo.getChild("message");
								String sMessage = oMessage.getChild(0).stringValue();
								// For pathIdConflict the path and id now point at different
								// folders; this is reported with the old path and the other name,
								// and the folder is not used.
								if (sMessage.equals("pathIdConflict")) {
									log.write("action.sourceList", Severity.ERROR, new StringBuffer().append("ESDPDSA.registerSources() - Folder ").append(sFolderPath).append(" has been renamed to ").append(oMessage.getChild(2).stringValue()).append(".  A folder by the name of ").append(sFolderPath).append(" also exists.  Please reselect the folder for action ").append(sActionId).toString());
									reportMessages.add("pathIdConflict");
									reportMessages.add(sFolderPath);
									reportMessages.add(oMessage.getChild(2).stringValue());
									sFolderPath = null;
									sFolderId = null;
								} else if (sMessage.equals("deleteAndAddBack")) {								
									log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.registerSources() - Folder ").append(sFolderPath).append(" appears to have been deleted.  A new folder by the name of ").append(oMessage.getChild(2).stringValue()).append(" was found and will be monitored by action ").append(sActionId).toString());
									sFolderPath = oFolderInfo.getChild("path").stringValue();
									sFolderId = oFolderInfo.getChild("id").stringValue();
								} else if (sMessage.equals("deleted")) {
									log.write("action.sourceList", Severity.ERROR, new StringBuffer().append("ESDPDSA.registerSources() - Folder ").append(sFolderPath).append(" appears to have been deleted.  Please select another folder for action ").append(sActionId).toString());
									reportMessages.add("folderDeleted");
									reportMessages.add(sFolderPath);
									sFolderPath = null;
									sFolderId = null;
								}
							} else {
								sFolderPath = oFolderInfo.getChild("path").stringValue();
								sFolderId = oFolderInfo.getChild("id").stringValue();
								
							}
							// This block runs only when a folder was resolved; the nulls set above
							// skip it.
							if (sFolderPath != null && sFolderId != null) {
								sourceMap.removeChild(sSource);
								sourceMap.addChild(new StringBuffer().append("PrinterDSA.Folder.").append(sFolderPath).append("\u0011").append(sFolderId).toString(), NullElem.getInstance());
								oMapEntry.addChild("folderId", new StringElem(sFolderId));
								oMapEntry.addChild("folderPath", new StringElem(sFolderPath));
								log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.registerSources() - adding all devices in folder ").append(sFolderPath).append(" to list").toString());
								Enumeration devList = getFolderSources(sFolderId).getChildren();
								String sSrcList = "";
								while (devList.hasMoreElements()) {
									String sDevID = ((StringElem)devList.nextElement()).stringValue();
									sSrcList += (sDevID + "\n");
									rv.addElement(EventSourceRegistryImpl.getRegistry().getSourceElement(sDevID, true));
								}
								log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("ESDPDSA.registerSources() - added the following devices:\n").append(sSrcList).toString());	
								// The folder watch later delivers devices added to or removed from
								// this folder, its removal and its renaming to event().
								addFolderListener(sFolderId, sActionId, reportMessages);
							}
						}
					} else {
						reportMessages.add("invalidFolder");
						reportMessages.add(sDeviceId);
					}
				} else {
					// Any other key is taken as a single device, and the full key, prefix
					// included, is used as the source name.
					log.write("action.sourceList", Severity.INFORMATION, "ESDPDSA.registerSources() - adding individual source to list");
                    rv.addElement(EventSourceRegistryImpl.getRegistry().getSourceElement(sSource, true));
					// Each individual source adds one more entry for this action, and
					// removeListener drops them all together.
					addListener(sActionId, reportMessages);
				}
    	    } else {
			   // A key with no "." at all cannot be split and is reported with the key as
			   // argument.
			   log.write("action.sourceList", Severity.ERROR, new StringBuffer("ESDPDSA.registerSources() - invalid source: ").append(sSource).toString());
			   reportMessages.add	("invalidSource");
			   reportMessages.add(sSource);
    	    }                     
		}
		
		// The entry is stored after the loop so the cloned map includes rewritten folder keys;
		// registering the same action again replaces it.
		oMapEntry.addChild("sourceMap", (MapElem)sourceMap.clone());		
		_actionMap.put(sActionId, oMapEntry);

    	return rv;
	}

	/**
	 * Removes the action from the device listener list and from every folder and new-folder watch,
	 * and drops observers for any folder or parent left with no action. The tables are rebuilt
	 * rather than edited in place, so only keys that still have listeners remain. Without a core
	 * session the folder tables stay unchanged, and the _actionMap entry is not removed here.
	 */
	public void deregisterSources(String sActionId){
		log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.deregisterSources(").append(sActionId).append(")").toString());
		
		removeListener(sActionId);
			
		try {
			CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
			if (oAS != null) {
				synchronized (_folderListeners) {
					Hashtable oNewFolderListeners = new Hashtable();
					Enumeration oKeys = _folderListeners.keys();
					while (oKeys.hasMoreElements()) {
						String sFolderId = (String)oKeys.nextElement();
						Vector oListeners = (Vector)_folderListeners.get(sFolderId);
						oListeners.removeElement(sActionId);
						if (oListeners.isEmpty()) {
							oAS.removeObserver(sFolderId, "newDevices", _coreObserver);
							oAS.removeObserver(sFolderId, "devicesRemoved", _coreObserver);
							oAS.removeObserver(sFolderId, "folderBeingRemoved", _coreObserver);
							oAS.removeObserver(sFolderId, "folderNameChanged", _coreObserver);
						} else {
							oNewFolderListeners.put(sFolderId, oListeners);
						}
					}
					// The clear and putAll run under the same lock as the rebuild, so no other
					// user of _folderListeners sees a half-built table.
					_folderListeners.clear();
					_folderListeners.putAll(oNewFolderListeners);
				}
				synchronized (_newFolderListeners) {
					Hashtable oNewListeners = new Hashtable();
					Enumeration oKeys = _newFolderListeners.keys();
					while (oKeys.hasMoreElements()) {
						String sFolderId = (String)oKeys.nextElement();
						Vector oListeners = (Vector)_newFolderListeners.get(sFolderId);
						// each watch is a table of the action and the folder name
						for (int i = oListeners.size() - 1; i >= 0; i--) {
							if (((Hashtable)oListeners.elementAt(i)).get("action").equals(sActionId)) {
								oListeners.removeElementAt(i);
							}
						}
						if (oListeners.isEmpty()) {
							oAS.removeObserver(sFolderId, "newFolder", _coreObserver);
						} else {
							oNewListeners.put(sFolderId, oListeners);
						}
					}
					_newFolderListeners.clear();
					_newFolderListeners.putAll(oNewListeners);
				}
			}
		} catch (Exception ex) {
			log.write("action", Severity.ERROR, new StringBuffer().append("deregisterSources(").append(sActionId).append(") - exception: ").toString(), ex);						
		}
		
		return;
	}

	/**
	 * Builds one element per key of eventMap according to its value: "event" makes an
	 * EventTypeImpl, "category" an EventTypeCategory, and any other value is skipped.
	 */
	public EventElementCollectionImpl registerEvents (
                                String sActionId, 
		                        MapElem eventMap, 
		                        ListElem reportMessages) {
				  
		EventElementCollectionImpl rv = new EventElementCollectionImpl();
        Enumeration eventList = null;

        eventList = eventMap.getChildNames();

		while (eventList.hasMoreElements())  {
			String sEvent = (String)eventList.nextElement();

			log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("ESDPDSA.registerEvents() - sEvent = ").append(sEvent).toString());

			String sEvtType = eventMap.getChild(sEvent).stringValue();
			if (sEvtType.equals("event")) {
                rv.addElement(new EventTypeImpl(sEvent));
			} else if (sEvtType.equals("category")) {
				rv.addElement(new EventTypeCategory(sEvent));
			}
		}

		return rv;
    }          

    /**
     * Only logs; registered events keep no state in this class.
     */
    public void deregisterEvents(String sActionId) {
		log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.deregisterEvents(").append(sActionId).append(")").toString());
	}

    /**
     * Acts only for folder-based actions, that is, when the _actionMap entry has a "folderId". It
     * removes from oElements each sink element that is not in use and whose user cannot reach the
     * folder. An element is kept when the core session is missing or the access check throws.
     */
    public void checkAccess(String sActionId, EventElementCollection oElements) {
		String sFolderId = null;
		if (_actionMap.containsKey(sActionId)) {
			MapElem oMapEntry = (MapElem)_actionMap.get(sActionId);
			if (oMapEntry.hasChild("folderId")) {
				sFolderId = oMapEntry.getChild("folderId").stringValue();
			}
		}
		if (sFolderId != null) {
			// Removals are collected first and applied after the walk, so oElements is not changed
			// while it is being enumerated.
			EventElementCollection oRemovedElements = new EventElementCollectionImpl();
			Enumeration elements = oElements.enumerate();
			while (elements.hasMoreElements()) {
				EventSinkElement oElement = (EventSinkElement)elements.nextElement();
				// Elements in use are never removed, whatever their user's access.
				if (!oElement.isInUse()) {
					String sUserRef = oElement.getEventSinkAdapter().getUserRef();
					try {
						CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
						if (oAS != null) {
							boolean bAccessible = false;
							// This exact user ref counts as accessible without a call; any other
							// ref gets isFolderAccessible called on its user object with the
							// folder id.
							if (sUserRef.equals("action_user\n")) {
								bAccessible = true;
							} else {
								bAccessible = oAS.callMethod(sUserRef, "isFolderAccessible", new ListElem().add(sFolderId)).booleanValue();
							}
							if (!bAccessible) {
								oRemovedElements.addElement(oElement);
							}
						}
					} catch (Exception ex) {
						log.write("action", Severity.ERROR, new StringBuffer().append("checkAccess() - Error checking accessibility of folder ").append(sFolderId).append(": ").append(ex).toString());						
					}
				}
			}
			elements = oRemovedElements.enumerate();
			while (elements.hasMoreElements()) {
				oElements.removeElement((EventSinkElement)elements.nextElement());
			}
		}
		return;
	}
	
	/**
	 * Appends the action id even when it is already present. It subscribes this object to
	 * deviceFactory newDevice and deviceRemoved only when the list goes from empty to one entry.
	 * If that subscription fails or no session exists, the id stays in the list and the failure is
	 * reported as codes.
	 */
	public void addListener(String sActionId, ListElem reportMessages) {
		log.write("action.sourceList.high", Severity.INFORMATION, "ESDPDSA.addListener()");
	
		synchronized (_deviceListeners) {
			_deviceListeners.addElement(sActionId);
			if (_deviceListeners.size() == 1) {
				try {
					CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
					if (oAS != null) {
						oAS.addObserver("deviceFactory", "newDevice", _coreObserver);
						oAS.addObserver("deviceFactory", "deviceRemoved", _coreObserver);
					} else {
						reportMessages.add("noCoreSession");
					}
				} catch (Exception ex) {
					log.write("action", Severity.ERROR, "addListener() - Error adding observers to deviceFactory: ", ex);
					reportMessages.add("addObserver");
					reportMessages.add("deviceFactory");
				}
			}
		}		
	}
	
	/**
	 * Unsubscribes from deviceFactory only after the action's entries are gone and no other action
	 * remains; failures are just logged.
	 */
	public void removeListener(String sActionId) {
		log.write("action.sourceList.high", Severity.INFORMATION, "ESDPDSA.removeListener()");
		
		synchronized (_deviceListeners) {
			while (_deviceListeners.removeElement(sActionId)); // added once per individual source
			if (_deviceListeners.isEmpty()) {
				try {
					CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
					if (oAS != null) {
						oAS.removeObserver("deviceFactory", "newDevice", _coreObserver);
						oAS.removeObserver("deviceFactory", "deviceRemoved", _coreObserver);
					}
				} catch (Exception ex) {
					log.write("action", Severity.WARNING, "removeListener() - Error removing observers from deviceFactory: ", ex);
				}
			}
		}
	}
	
    /**
     * The first action for a folder creates its Vector, caches the folder's parent id and name in
     * _folderInfo, and subscribes to four folder events; later actions are only appended. The key
     * is stored before the session calls, so when those fail the action still counts as a listener
     * and the failure is reported as "addFolderObserver" with the folder id.
     */
    public void addFolderListener(String sFolderId, String sActionId, ListElem reportMessages) {
		synchronized (_folderListeners) {
			log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.addFolderListener(").append(sFolderId).append(", ").append(sActionId).append(")").toString());
			if (_folderListeners.containsKey(sFolderId)) {
				((Vector)_folderListeners.get(sFolderId)).addElement(sActionId);
			} else {
				Vector oVector = new Vector();
				oVector.addElement(sActionId);
				_folderListeners.put(sFolderId, oVector);
				try {
					CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
					if (oAS != null) {
						Hashtable oFolderInfo = new Hashtable();
						// The parent id cached here is where addNewFolderListener watches for the
						// folder to come back after it is removed.
						oFolderInfo.put("parentId", oAS.callMethod(sFolderId, "getParentFolder", new ListElem()).stringValue());
						oFolderInfo.put("name", oAS.callMethod(sFolderId, "getName", new ListElem()).stringValue());
						_folderInfo.put(sFolderId, oFolderInfo);	
						oAS.addObserver(sFolderId, "newDevices", _coreObserver);
						oAS.addObserver(sFolderId, "devicesRemoved", _coreObserver);
						oAS.addObserver(sFolderId, "folderBeingRemoved", _coreObserver);
						oAS.addObserver(sFolderId, "folderNameChanged", _coreObserver);
					} else {
						reportMessages.add("noCoreSession");
					}
				} catch (Exception ex) {
					log.write("action", Severity.ERROR, new StringBuffer().append("addFolderListener() - Error adding observers to folder ").append(sFolderId).append(": ").append(ex).toString());						
					reportMessages.add("addFolderObserver");
					reportMessages.add(sFolderId);
				}
			}
		}
	}
	
	/**
	 * Removes one occurrence of the action from the folder's list, and drops the four folder
	 * observers once no action remains.
	 */
	public void removeFolderListener(String sFolderId, String sActionId) {
		synchronized (_folderListeners) {
			log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.removeFolderListener(").append(sFolderId).append(", ").append(sActionId).append(")").toString());

			if (_folderListeners.containsKey(sFolderId)) {
				Vector oListeners = (Vector)_folderListeners.get(sFolderId);
				oListeners.removeElement(sActionId);
				if (oListeners.isEmpty()) {
					try {
						CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
						if (oAS != null) {
							oAS.removeObserver(sFolderId, "newDevices", _coreObserver);
							oAS.removeObserver(sFolderId, "devicesRemoved", _coreObserver);
							oAS.removeObserver(sFolderId, "folderBeingRemoved", _coreObserver);
							oAS.removeObserver(sFolderId, "folderNameChanged", _coreObserver);
						}
					} catch (Exception ex) {
						log.write("action", Severity.WARNING, new StringBuffer().append("removeFolderListener() - Error removing observers from folder ").append(sFolderId).append(": ").append(ex).toString());
					}
				}
			}
		}
	}
	
	/**
	 * Records that the action waits for a folder named sFolderName under sParentId. Only the first
	 * watch on a parent subscribes to that parent's newFolder event, and nothing is recorded when
	 * no core session exists.
	 */
	public void addNewFolderListener(String sParentId, String sFolderName, String sActionId) {
		synchronized (_newFolderListeners) {
			log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.addNewFolderListener(").append(sParentId).append(", ").append(sFolderName).append(", ").append(sActionId).append(")").toString());
			try {
				CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
				if (oAS != null) {
					Hashtable oInfo = new Hashtable();
					oInfo.put("action", sActionId);
					oInfo.put("folderName", sFolderName);
					if (_newFolderListeners.containsKey(sParentId)) {
						((Vector)_newFolderListeners.get(sParentId)).addElement(oInfo);
					} else {
						Vector oVector = new Vector();
						oVector.addElement(oInfo);
						_newFolderListeners.put(sParentId, oVector);
						oAS.addObserver(sParentId, "newFolder", _coreObserver);
					}
				}
			} catch (Exception ex) {
				log.write("action", Severity.ERROR, new StringBuffer().append("addFolderListener() - Error adding observers to folder ").append(sParentId).append(": ").append(ex).toString());						
			}
		}
	}
	
	/**
	 * Rebuilds the parent's list without any watch of this action. When nothing is left, the key
	 * and the newFolder observer are removed; otherwise the filtered list replaces the old one.
	 */
	public void removeNewFolderListener(String sParentId, String sActionId) {
		synchronized (_newFolderListeners) {
			log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.removeFolderListener(").append(sParentId).append(", ").append(sActionId).append(")").toString());
			if (_newFolderListeners.containsKey(sParentId)) {
				Vector oListeners = (Vector)_newFolderListeners.get(sParentId);
				Vector oNewListeners = new Vector();
				Enumeration oElements = oListeners.elements();
				while (oElements.hasMoreElements()) {
					Hashtable oInfo = (Hashtable)oElements.nextElement();
					if (!((String)oInfo.get("action")).equals(sActionId)) {
						oNewListeners.addElement(oInfo);
					}
				}
				if (oNewListeners.isEmpty()) {
					_newFolderListeners.remove(sParentId);
					try {
						CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
						if (oAS != null) {
							oAS.removeObserver(sParentId, "newFolder", _coreObserver);
						}
					} catch (Exception ex) {
						log.write("action", Severity.WARNING, new StringBuffer().append("removeFolderListener() - Error removing observers from folder ").append(sParentId).append(": ").append(ex).toString());
					}
				} else {
					_newFolderListeners.put(sParentId, oNewListeners);
				}
			}
		}
	}
	
	/**
	 * Returns a new map holding only the entries of oRawList whose names are loaded event type
	 * names, with their type strings copied; other entries are logged and left out. Loading is
	 * triggered first so an empty table is filled before the check. The type string only picks the
	 * log wording, and whether an entry is kept depends on its name alone.
	 */
	public MapElem cleanEventList(MapElem oRawList){
		MapElem oCleanList = new MapElem();
		Enumeration eventList = null;
		
		synchronized(_eventTypeDescrMap){
		    if (_eventTypeDescrMap.isEmpty()) {
		        getPossibleEvents();
		    }
		}
			
		eventList = oRawList.getChildNames();
		while (eventList.hasMoreElements()) {
			String sEvent = (String)eventList.nextElement();
			// The cast requires every value to be a StringElem.
			String sType = ((StringElem)oRawList.getChild(sEvent)).stringValue();
			synchronized(_eventTypeDescrMap){
				if (_eventTypeDescrMap.containsKey(sEvent)) {
					oCleanList.addChild(sEvent, new StringElem(sType));
				} else if (sType.equals("event")) {
					log.write("action", Severity.INFORMATION, new StringBuffer("Removing invalid event ").append(sEvent).toString());
				} else {
					log.write("action", Severity.INFORMATION, new StringBuffer("Removing invalid category ").append(sEvent).toString());
				}
			}
		}
		return oCleanList;
	}
	
	/**
	 * Dispatches core notifications by event name, and unknown names are ignored. For
	 * deviceFactory events the payload is one device id. For folder events sFolderId is the
	 * observed folder and the payload is a list of device ids, the folder id or the new name. For
	 * newFolder, sFolderId is the watched parent and the payload is the new folder's id.
	 */
	public void event(String sFolderId, String sEventName, Element oElement) {
		if (sEventName.equals("newDevice")) {
			log.write("action.sourceList", Severity.INFORMATION, "ESDPDSA.event(newDevice)");
				
			String sDeviceId = ((StringElem)oElement).stringValue();
            Element oDevice = ObjectStore.getObject(sDeviceId);
            
            // Only printers matter; other device categories are ignored.
            if (oDevice.getChild("category").stringValue().equals("Printer")) {
				String sSourceName = new StringBuffer().append(getName()).append(".").append(sDeviceId).toString();
				
				log.write("action.sourceList.high", Severity.INFORMATION, new StringBuffer("newDevice - ").append(sSourceName).toString());
				
				synchronized (_deviceListeners) {
					Enumeration oActions = _deviceListeners.elements();
					while (oActions.hasMoreElements()) {
						String sActionId = (String)oActions.nextElement();
						// Each id in _deviceListeners is expected to have an _actionMap entry,
						// which registerSources stores after the loop that calls addListener.
						MapElem oMapEntry = (MapElem)_actionMap.get(sActionId);
						MapElem oSourceMap = (MapElem)oMapEntry.getChild("sourceMap");
						// Matches actions registered for all printers or for this exact source
						// name; folder actions are handled by the newDevices branch instead.
						if (oSourceMap.hasChild("PrinterDSA.ALL") || oSourceMap.hasChild(sSourceName)) {
							EventConnectionImpl oConnection = EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId);
							log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("Adding ").append(sSourceName).append(" to connection.").toString());
							EventSourceElementImpl oSource = (EventSourceElementImpl)EventSourceRegistryImpl.getRegistry().getSourceElement(sSourceName, true);
							EventSourceAdapter oSourceAdapter = oSource.getEventSourceAdapter();
							// For each match the steps are: enable the connection's event types on
							// the adapter, attach the connection as listener, then add the source
							// to the connection's list. The removal branches undo the same three
							// steps.
							oSourceAdapter.enableEventType(oConnection.getEventTypes(), true, oConnection.getName());
							oSourceAdapter.addListener(oConnection);
							oConnection.getEventSources().addElement(oSource);
						}	
					}
				}
			}
		} else if (sEventName.equals("deviceRemoved")) {
			log.write("action.sourceList", Severity.INFORMATION, "ESDPDSA.event(deviceRemoved)");
			
			String sDeviceId = ((StringElem)oElement).stringValue();
			// For example, payload "p1" becomes "deviceFactory.devices.p1" and source
			// "PrinterDSA.deviceFactory.devices.p1", while an id already containing
			// "deviceFactory.devices" is used as is. No category check is made here.
			if (sDeviceId.indexOf("deviceFactory.devices") == -1) {
				sDeviceId = new StringBuffer("deviceFactory.devices.").append(sDeviceId).toString();
			}
			String sSourceName = new StringBuffer().append(getName()).append(".").append(sDeviceId).toString();

			log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("deviceRemoved - ").append(sSourceName).toString());
			
			synchronized (_deviceListeners) {
				Enumeration oActions = _deviceListeners.elements();
				while (oActions.hasMoreElements()) {
					String sActionId = (String)oActions.nextElement();
					MapElem oMapEntry = (MapElem)_actionMap.get(sActionId);
					MapElem oSourceMap = (MapElem)oMapEntry.getChild("sourceMap");
					if (oSourceMap.hasChild("PrinterDSA.ALL") || oSourceMap.hasChild(sSourceName)) {

						EventConnectionImpl oConnection = EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId);
						log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("Removing ").append(sSourceName).append(" from connection.").toString());
						// getSourceElement is called with true, so a name missing from the cache
						// gets a fresh element before it is detached.
						EventSourceElementImpl oSource = (EventSourceElementImpl)EventSourceRegistryImpl.getRegistry().getSourceElement(sSourceName, true);
						EventSourceAdapter oSourceAdapter = oSource.getEventSourceAdapter();
						oSourceAdapter.enableEventType(oConnection.getEventTypes(), false, oConnection.getName());
						oSourceAdapter.removeListener(oConnection);
						oConnection.getEventSources().removeElement(oSource);
						// stopFiltersForSource receives only the source name, whereas the folder
						// branch below calls stopFiltersForSourceAtConnection with the action id
						// as well.
						EventSourceRegistryImpl.getRegistry().stopFiltersForSource(sSourceName);
					}
				}
			}
		} else if (sEventName.equals("newDevices")) {
			log.write("action.sourceList", Severity.INFORMATION, "ESDPDSA.event(newDevices)");
			
			// Printer source names are gathered first, outside the lock, then attached to the
			// connection of each action watching this folder.
			ElementIterator oIter = oElement.iterator();
			Vector oSourceNames = new Vector();
			while (oIter.hasNext()) {
				String sDeviceId = ((StringElem)oIter.next()).stringValue();
                Element oDevice = ObjectStore.getObject(sDeviceId);
                if (oDevice.getChild("category").stringValue().equals("Printer")) {
					String sSourceName = new StringBuffer().append(getName()).append(".").append(sDeviceId).toString();
					log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("newDevice for folder ").append(sFolderId).append(" - ").append(sSourceName).toString());
					oSourceNames.addElement(sSourceName);
				}
			}
			synchronized (_folderListeners) {
				if (_folderListeners.containsKey(sFolderId)) {
					Enumeration oActions = ((Vector)_folderListeners.get(sFolderId)).elements();
					while (oActions.hasMoreElements()) {
						String sActionId = (String)oActions.nextElement();
						EventConnectionImpl oConnection = EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId);
						Enumeration oElements = oSourceNames.elements();
						while (oElements.hasMoreElements()) {
							String sSourceName = (String)oElements.nextElement(); 	
							log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("Adding ").append(sSourceName).append(" to connection.").toString());
							EventSourceElementImpl oSource = (EventSourceElementImpl)EventSourceRegistryImpl.getRegistry().getSourceElement(sSourceName, true);
							EventSourceAdapter oSourceAdapter = oSource.getEventSourceAdapter();
							oSourceAdapter.enableEventType(oConnection.getEventTypes(), true, oConnection.getName());
							oSourceAdapter.addListener(oConnection);
							oConnection.getEventSources().addElement(oSource);
						}
					}
				}
			}
		} else if (sEventName.equals("devicesRemoved")) {
			log.write("action.sourceList", Severity.INFORMATION, "ESDPDSA.event(devicesRemoved)");
			
			// Category lookups run before the lock, as in newDevices, so each removed id must
			// still resolve in ObjectStore.
			ElementIterator oIter = oElement.iterator();
			Vector oSourceNames = new Vector();
			while (oIter.hasNext()) {
				String sDeviceId = ((StringElem)oIter.next()).stringValue();
                Element oDevice = ObjectStore.getObject(sDeviceId);
                if (oDevice.getChild("category").stringValue().equals("Printer")) {
					String sSourceName = new StringBuffer().append(getName()).append(".").append(sDeviceId).toString();
					log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("deviceRemoved for folder ").append(sFolderId).append(" - ").append(sSourceName).toString());
					oSourceNames.addElement(sSourceName);
				}
			}
			synchronized (_folderListeners) {
				if (_folderListeners.containsKey(sFolderId)) {
					Enumeration oActions = ((Vector)_folderListeners.get(sFolderId)).elements();
					while (oActions.hasMoreElements()) {
						String sActionId = (String)oActions.nextElement();
						EventConnectionImpl oConnection = EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId);
						Enumeration oElements = oSourceNames.elements();
						while (oElements.hasMoreElements()) {
							String sSourceName = (String)oElements.nextElement(); 	
							log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("Removing ").append(sSourceName).append(" from connection.").toString());
							EventSourceElementImpl oSource = (EventSourceElementImpl)EventSourceRegistryImpl.getRegistry().getSourceElement(sSourceName, true);
							EventSourceAdapter oSourceAdapter = oSource.getEventSourceAdapter();
							oSourceAdapter.enableEventType(oConnection.getEventTypes(), false, oConnection.getName());
							oSourceAdapter.removeListener(oConnection);
							oConnection.getEventSources().removeElement(oSource);
							EventSourceRegistryImpl.getRegistry().stopFiltersForSourceAtConnection(sSourceName, sActionId);	
						}
					}
				}
			}
		} else if (sEventName.equals("folderBeingRemoved")) {
			log.write("action.sourceList", Severity.INFORMATION, "ESDPDSA.event(folderBeingRemoved)");
			
			synchronized (_folderListeners) {
				if (_folderListeners.containsKey(sFolderId)) {
					// The listener Vector is cloned because removeFolderListener below removes
					// from it while this loop runs.
					Enumeration oActions = ((Vector)((Vector)_folderListeners.get(sFolderId)).clone()).elements();
					while (oActions.hasMoreElements()) {
						String sActionId = (String)oActions.nextElement();
						log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("The folder associated with action ").append(sActionId).append(" has been removed - removing the folder's devices from the connection and watching for the folder to return").toString());
						log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.event(folderBeingRemoved) - removing all devices in folder ").append(sFolderId).append(" from list").toString());
						// The whole connection is dropped and its filters stopped. The action then
						// switches from watching the folder to watching its parent for a folder
						// with the cached name.
						EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId).removeConnection();
						EventSourceRegistryImpl.getRegistry().stopFiltersForConnection(sActionId);
						removeFolderListener(sFolderId, sActionId);
						try {
							// The removed folder's id comes from the payload, and _folderInfo
							// holds its parent and name only when addFolderListener's session
							// calls succeeded for it.
							if (_folderInfo.containsKey(oElement.stringValue())) {
								Hashtable oInfo = (Hashtable)_folderInfo.get(oElement.stringValue());
								addNewFolderListener((String)oInfo.get("parentId"), (String)oInfo.get("name"), sActionId);
							} else {
								log.write("action.sourceList", Severity.INFORMATION, new StringBuffer("ESDPDSA.event(folderBeingRemoved) - unable to locate information for folder ").append(oElement.stringValue()).toString());
							}
						} catch (Exception ex) {
							log.write("action", Severity.ERROR, new StringBuffer("ESDPDSA.event(folderBeingRemoved) - exception: ").append(ex).toString());						
						}
					}
				}
			}
		} else if (sEventName.equals("newFolder")) {
			log.write("action.sourceList", Severity.INFORMATION, "ESDPDSA.event(newFolder)");
			
			try {
				CoreSession oAS = EventSourceRegistryImpl.getRegistry().getCoreSession();
				if (oAS != null) {
					// sFolderId is the parent under watch here; this is the id of the newly
					// created child.
					String sNewFolderId = oElement.stringValue();
					String sFolderName = oAS.callMethod(sNewFolderId, "getName", new ListElem()).stringValue();
					log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.event(newFolder) - ").append(sFolderName).append(" is the name of the new folder").toString());
					synchronized (_newFolderListeners) {
						if (_newFolderListeners.containsKey(sFolderId)) {
							log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.event(newFolder) - we are watching parent ").append(sFolderId).append(" for new folders").toString());
							Vector oListeners = (Vector)_newFolderListeners.get(sFolderId);
							Vector oNewListeners = new Vector();
							if (oListeners != null) {
								Enumeration oElements = oListeners.elements();
								while (oElements.hasMoreElements()) {
									Hashtable oInfo = (Hashtable)oElements.nextElement();
									String sActionId = (String)oInfo.get("action");
									// Only watches with the same folder name fire. Each such
									// action moves to the new folder and its watch is dropped,
									// while non-matching watches are kept in oNewListeners.
									if (((String)oInfo.get("folderName")).equals(sFolderName)) {
										log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.event(newFolder) - folder ").append(sFolderName).append(" is the folder we were watching for").toString());
										Action oAction = ActionService.getActionService().findAction(sActionId);
										if (oAction != null) {
											Enumeration oActionSources = oAction.enumerateSources();
											// Only the action's first source is examined and
											// replaced.
											if (oActionSources.hasMoreElements()) {
												String sSource = (String)oActionSources.nextElement();
												int iPos = sSource.indexOf("\u0011");
												if (iPos != -1) {
													String sPath = sSource.substring(18, iPos);
													oAction.clearSources();
													oAction.addSource(new StringBuffer().append("PrinterDSA.Folder.").append(sPath).append("\u0011").append(sNewFolderId).toString());
												}
											}
										}
										EventConnectionImpl oConnection = EventSourceRegistryImpl.getRegistry().getEventConnection(sActionId);
										ListElem oSources = getFolderSources(sNewFolderId);
										// A fresh collection replaces the connection's sources
										// outright, unlike the other branches, which edit the
										// existing list.
										EventElementCollectionImpl collection = new EventElementCollectionImpl();
										Enumeration oSourceElements = oSources.getChildren();
										while (oSourceElements.hasMoreElements()) {
											String sName = ((StringElem)oSourceElements.nextElement()).stringValue();
											EventSourceElementImpl oSource = (EventSourceElementImpl)EventSourceRegistryImpl.getRegistry().getSourceElement(sName, true);
											collection.addElement(oSource);
											EventSourceAdapter oSourceAdapter = oSource.getEventSourceAdapter();
											oSourceAdapter.enableEventType(oConnection.getEventTypes(), true, oConnection.getName());
											oSourceAdapter.addListener(oConnection);
										}
										oConnection.setEventSources(collection);
										log.write("action.sourceList", Severity.INFORMATION, "ESDPDSA.event(newFolder) - adding folder listener");
										// Any report messages from this registration go into a
										// throwaway list, so failures show only in the log.
										addFolderListener(sNewFolderId, sActionId, new ListElem());
									} else {
										oNewListeners.addElement(oInfo);
									}
								}
								// The parent's newFolder observer is removed when no watches
								// remain under it.
								if (oNewListeners.isEmpty()) {
									_newFolderListeners.remove(sFolderId);
									oAS.removeObserver(sFolderId, "newFolder", _coreObserver);
								} else {
									_newFolderListeners.put(sFolderId, oNewListeners);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				log.write("action", Severity.ERROR, new StringBuffer("ESDPDSA.event(newFolder) - exception: ").append(ex).toString());						
			}
		} else if (sEventName.equals("folderNameChanged")) {
			// sFolderId is the renamed folder and the payload its new name. The cached name is
			// updated first, then each action watching the folder gets its source rewritten.
			Hashtable oInfo = (Hashtable)_folderInfo.get(sFolderId);
			if (oInfo != null) {
				String sOldName = (String)oInfo.get("name"); 
				String sNewName = oElement.stringValue();
				oInfo.put("name", sNewName);
				log.write("action.sourceList", Severity.INFORMATION, new StringBuffer().append("ESDPDSA.event(folderNameChanged) - folder name changed from ").append(sOldName).append(" to ").append(sNewName).toString());
				Enumeration oActions = ((Vector)_folderListeners.get(sFolderId)).elements();
				while (oActions.hasMoreElements()) {
					String sActionId = (String)oActions.nextElement();
					Action oAction = ActionService.getActionService().findAction(sActionId);
					if (oAction != null) {
						String sPath = sNewName;
						// The path is built by prepending each ancestor's name and a backslash
						// until a parent lookup throws NoSuchElementException or yields null.
						String sParentId = ObjectStore.callMethod(sFolderId, "getParentFolder", new ListElem()).stringValue();
						while (sParentId != null) {
							try {
								String sName = ((StringElem)ObjectStore.callMethod(sParentId, "getName", new ListElem())).stringValue();
								sPath = new StringBuffer().append(sName).append("\\").append(sPath).toString();
								sParentId = ((StringElem)ObjectStore.callMethod(sParentId, "getParentFolder", new ListElem())).stringValue();
							} catch (NoSuchElementException ex) {
								sParentId = null;
							}
						}
						// The first segment, the top-most ancestor, is dropped. For example, "C"
						// under "B" under "A" under top folder "T" builds "T\A\B\C" and keeps
						// "A\B\C"; a path without a backslash is kept whole.
						int iPos = sPath.indexOf("\\");
						if (iPos != -1) {
							sPath = sPath.substring(iPos + 1);
						}
						// The action's sources are replaced by the single folder source with the
						// new path and the unchanged id.
						oAction.clearSources();
						oAction.addSource(new StringBuffer().append("PrinterDSA.Folder.").append(sPath).append("\u0011").append(sFolderId).toString());
					}
				}
			}			
		}
	}
}
