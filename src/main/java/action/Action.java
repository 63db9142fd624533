package action;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.StringElem;
import core.Task;

import eventManager.EventConnectionImpl;
import eventManager.EventElementCollectionImpl;
import eventManager.EventSinkElement;
import eventManager.EventSourceDescr;
import eventManager.EventSourceRegistryImpl;
import eventManager.OutputFilter;
import eventManager.Statement;

import java.util.Enumeration;

import logging.Severity;
import logging.log;

//-----------------------------------------------------------------------
//<code>Action</code> is a container for a <code>Command</code>, its
//event sources, events, input filter and the sinks of the users
//monitoring it.
//<code>Actions</code> are used in the Action
//Service for connecting sources to sinks and building event
//connections that execute the stored command request when triggered
//by an event reported by the event source.
//<p>Here we simply use "synchronized" to serialize access.
//
//<p><b>External representation</b>
//<pre>
//  _sourceType      =  &lt;StringElem name="_sourceType"&gt;"source_type"&lt;/StringElem&gt;
//  _actionInfo      =  &lt;externalized_action_info&gt;&lt;/externalized_action_info&gt;
//  _sourceMap       =  &lt;MapElem name="_sourceMap"&gt;
//                        (source_name)*
//                    &lt;/MapElem&gt;
//  _eventMap        =  &lt;MapElem name="_eventMap"&gt;
//                        (&lt;StringElem name="event_name"&gt;"event_description"
//					&lt;/StringElem&gt;)*
//                    &lt;/MapElem&gt;
//  _selectingUser   =  &lt;StringElem name="_selectingUser"&gt;"user_name"&lt;/StringElem&gt;
//  _sinkMap         =  &lt;MapElem name="_sinkMap"&gt;
//                        (&lt;StringElem name="user"&gt;
//                                 "user_ref"
//				&lt;/StringElem&gt;)*
//                    &lt;/MapElem&gt;
//[ _command         =  &lt;externalized_command&gt;&lt;/externalized_command&gt;]
//[ _inputFilterType    = &lt;StringElem name="_inputFilterType"&gt;
//						&lt;/StringElem&gt;]
//[ _inputFilterScript  = &lt;StringElem name="_inputFilterScript"&gt;
//			&lt;/StringElem&gt;]
//[ _inputFilterDelayValue   = &lt;StringElem name=
//                        "_inputFilterDelayValue"&gt;&lt;/StringElem&gt;]
//[ _inputFilterDelayUnits   = &lt;StringElem name=
//                        "_inputFilterDelayUnits"&gt; &lt;/StringElem&gt;]
//[ _inputFilterSimpleAdded  = &lt;StringElem name=
//                        "_inputFilterSimpleAdded"&gt;&lt;/StringElem&gt;]
//[ _inputFilterSimpleRemoved = &lt;StringElem name=
//                        "_inputFilterSimpleRemoved"&gt;&lt;/StringElem&gt;]
//</pre>
//
//
//@see	action.ActionService
//@see	action.ActionInfo
//@see	action.Command
//@see	eventManager.EventSinkElement
//@see	eventManager.EventConnectionImpl
//@see	eventManager.EventElementCollectionImpl

public class Action 
{
    //-------------------------------------------------------------------
    // Data Members
    //-------------------------------------------------------------------

    //-------------------------------------------------------------------
    // Info
    //-------------------------------------------------------------------
    
    private ActionInfo	   _actionInfo;
    
    //-------------------------------------------------------------------
    // Event Sources
    //	
    //
    // _sourceType	 - leading "word" of sources in _sourceMap
    // _sourceMap	 - source names
    //
    // _eventMap	 - event names to event description
    //-------------------------------------------------------------------

    private MapElem _sourceMap = new MapElem();
    
    private MapElem _eventMap = new MapElem();
    private EventElementCollectionImpl _eventCollection = null;
    
    //-------------------------------------------------------------------
    // Selection and Monitoring
    //-------------------------------------------------------------------
    
    private Object _selMonSynch = new Object();
    /**
     * Guarded by _selMonSynch, like _sinkMap and _connection. select and release compare against
     * "" to mean unselected.
     */
    private String _selectingUser = "";		// empty string if not selected
    /**
     * User name to ObjectElem wrapping an EventSinkElement. Only the user refs are persisted, and
     * the sinks are rebuilt on load.
     */
    private MapElem _sinkMap = new MapElem();
    /**
     * Set by a successful createConnection and cleared when the last sink is removed.
     */
    private EventConnectionImpl _connection = null;
    
    //-------------------------------------------------------------------
    // Command
    //-------------------------------------------------------------------
            
    private Object _cmdSynch = new Object();
    /**
     * Stays null until setCommand validates one or the map constructor builds one. Monitoring and
     * sink rebuilding dereference it.
     */
    private Command _command = null;
    
    //-------------------------------------------------------------------
    // Input Filter
    //-------------------------------------------------------------------
    
    private Object _inputFilterSynch = new Object();
    /**
     * Filter fields default to "" so that externalize can omit them and the map constructor leaves
     * absent ones as "".
     */
    private String _inputFilterType = "";
    private String _inputFilterDelayValue = "";
    private String _inputFilterDelayUnits = "";
    private String _inputFilterSimpleAdded = "";
    private String _inputFilterSimpleRemoved = "";
    private String _inputFilterScript = "";
    private OutputFilter _outputFilter = null;
    
    //-------------------------------------------------------------------
    // Load/Save Data Members
    //-------------------------------------------------------------------

    private String _sourceType = null;

    //-------------------------------------------------------------------
    // Accessors and Mutators [InfoMember]
    //-------------------------------------------------------------------
    
    public String getName()
    {
        return _actionInfo.getName();
    }
    
    public void setName(String name)
    {
        _actionInfo.setName(name);
    }

    public String getDescription()
    {
        return _actionInfo.getDescription();
    }

    public void setDescription(String description)
    {
        _actionInfo.setDescription(description);
    }

    public String getNotes()
    {
        return _actionInfo.getNotes();
    }

    public void setNotes(String notes)
    {
        _actionInfo.setNotes(notes);
    }

    public boolean isPublic()
    {
        return _actionInfo.isPublic();
    }

    public void setPublic(boolean isPublic)
    {
        _actionInfo.setPublic(isPublic);
    }

    //-------------------------------------------------------------------
    // Accessors and Mutators [SourceMap]
    //-------------------------------------------------------------------

    //-------------------------------------------------------------------
    // select
    //
    //	Select action for user.  If same user selects twice, an empty
    //	list is returned.
    //
    //	If another user has selected the action, add the name of 
    //	that user to the list returned.
    //
    //	If other users are currently monitoring, add their names to
    //	the list returned.
    //
    //  select() is blocking.
    //
    //-------------------------------------------------------------------

    public ListElem select(String user)
    {
        boolean ok = true;
        
        // Empty on success. On refusal the list is a tag followed by names, for example
        // "selectedBy", "u1" or "monitoredBy", "u1", "u2".
        ListElem elem = new ListElem();
        
        
        //---
        //
        // We are going to make sure no one else is monitoring when we 
        // select.
        // select() - <guard selMonSynch>
        //
        //---
        
        synchronized(_selMonSynch)
        {        
            // Reselecting by the current selector succeeds and leaves monitors untouched.
            if (_selectingUser.equals(user))
            {
                // Same user selecting twice
                //
                ok = true;
            }
            
            else if (!_selectingUser.equals(""))
            {
                
            // Currently selected, add name of user currently selecting

                ok = false;
                elem.add("selectedBy");
                elem.add(_selectingUser);
            }
            
            else
            {
                
                //---
				//	
                // There is no other user currently selecting
                // Now check whether there are users monitoring this action and
                // if so, check if its only the user
                // select() - <guard selMonSynch>
                //
                //---

                if (_sinkMap.getNumChildren() == 0)
                {
                    // No monitors
                    ok = true;
                }      
                else if (_sinkMap.getNumChildren() == 1 && _sinkMap.hasChild(user))
                {
                    // Its only the user 
                    removeSink(user);
                    // removeSink ran with the user as the last sink, so sources, events and the
                    // connection were torn down before the user becomes the selecting user.
                    ok = true;
                }
                else
                {
                    // Other monitors exist
                    ok = false;
                    elem.add("monitoredBy");
                    Enumeration e = _sinkMap.getChildNames();
                    while(e.hasMoreElements())
                    {
                        String monUser = (String) e.nextElement();
                        elem.add(monUser);
                    }
                }
                
                // Selection is taken only when nobody else selects and no other user monitors.
                if (ok)
                    _selectingUser = user;
            }

        }
                
        return(elem);
    }
    
    //-------------------------------------------------------------------
    // release
    //
    //	If the named user has selected the action,
    //		then the action is deselected
    //	otherwise return the name of the user that has selected it
    //
    //  Blocking.
    //
    //-------------------------------------------------------------------


    public ListElem release(String user)
    {
        // Releasing an action nobody selects counts as success, and startMonitoring relies on that
        // for unselected actions.
        boolean ok = false;
        
        ListElem elem = new ListElem();
        
        synchronized (_selMonSynch)
        {
            if (_selectingUser.equals(""))
            {
                // No user selecting it
                ok = true;
            }
            
            else if (_selectingUser.equals(user))
            {
                // Same user selecting it
                _selectingUser = "";
                ok = true;
            }
            
            // The only refusal is a selection held by a different user.
            if (!ok)
            {
                elem.add("selectedBy");
                elem.add(_selectingUser);
            }
        }
        return(elem);
    }


    //-------------------------------------------------------------------
    // isSelectedBy
    //
    //  Blocking
    //
    //-------------------------------------------------------------------

    public boolean isSelectedBy(String user)
    {
        boolean ok = false;
        synchronized(_selMonSynch)
        {
            if (_selectingUser.equals(user))
                ok = true;
        }
        
        return(ok);
    }
    
    //-------------------------------------------------------------------
    // getSelectingUser
    //
    //	Note selection does not imply monitoring.
    //
    //  Blocking
    //
    //-------------------------------------------------------------------

    public String getSelectingUser()
    {
        String selectingUser = "";
        synchronized(_selMonSynch)
        {
            selectingUser = _selectingUser;
        }
        
        return(selectingUser);
    }
    
    //-------------------------------------------------------------------
    // enumerateSources
    //
    //-------------------------------------------------------------------

    public Enumeration enumerateSources()
    {
        Enumeration names = null;
        
        synchronized(_sourceMap)
        {
            // Iteration by the caller happens after this lock is released.
            names = _sourceMap.getChildNames();
        }
        
        return(names);
    }


    //-------------------------------------------------------------------
    // isInSourceList
    //
    //-------------------------------------------------------------------

    public boolean isInSourceList(String sourceName)
    {
        boolean ok = false;
        
        synchronized(_sourceMap)
        {
            if (_sourceMap.hasChild(sourceName))
                ok = true;
            
            else
            {
                // Check for X.ALL
                
                int typeIndex = sourceName.indexOf(".");
                // A name like "T.7" also matches a stored "T.ALL" entry. A name without a dot only
                // matches exactly.
                if (typeIndex != -1)
                {
                    // The type is the text before the first dot, so "A.B.C" gives type "A".
                    String type = sourceName.substring(0, typeIndex);
                    String allSource = type + ".ALL";
                    if (_sourceMap.hasChild(allSource))
                    {
                        ok = true;
                    }
                }
            }
        }
        
        return(ok);
    }

    //-------------------------------------------------------------------
    // clearSources
    //-------------------------------------------------------------------

    public void clearSources()
    {
        synchronized(_sourceMap)
        {
            _sourceMap.removeChildren();
            _sourceType = null;
        }
    }

    //-------------------------------------------------------------------
    // addSource
    //
    //  Adds the source if not present; its leading "word" becomes
    //  the source type.
    //
    //-------------------------------------------------------------------

    public void addSource(String sourceName)
    {
        synchronized(_sourceMap)
        {
            if (!_sourceMap.hasChild(sourceName))
            {
                // Each newly added dotted name overwrites _sourceType, so the last one added wins.
                // Names without a dot and duplicate names leave the type unchanged.
                int typeIndex = sourceName.indexOf(".");
                if (typeIndex != -1)
                    _sourceType = sourceName.substring(0, typeIndex);
                
                // Only the keys matter, so each value is the shared NullElem.
                _sourceMap.addChild(sourceName, NullElem.getInstance());
            }
        }
    }
    

    //-------------------------------------------------------------------
    // Accessors and Mutators [EventMap]
    //-------------------------------------------------------------------

    //-------------------------------------------------------------------
    // enumerateEvents
    //-------------------------------------------------------------------

    public Enumeration enumerateEvents()
    {
        Enumeration names = null;
        
        synchronized(_eventMap)
        {
            names = _eventMap.getChildNames();
        }
        
        return(names);
    }


    //-------------------------------------------------------------------
    // clearEvents
    //-------------------------------------------------------------------

    public void clearEvents()
    {
        synchronized(_eventMap)
        {
            _eventMap.removeChildren();
        }
            
    }

    //-------------------------------------------------------------------
    // addEvent
    //-------------------------------------------------------------------

    public void addEvent(String eventName, String eventDesc)
    {
        synchronized(_eventMap)
        {
            // Duplicate event names are ignored, and the first description is kept.
            if (!_eventMap.hasChild(eventName))
                _eventMap.addChild(eventName, new StringElem(eventDesc));
        }
    }

    //-------------------------------------------------------------------
    // getEventType
    //-------------------------------------------------------------------

    public String getEventType(String eventName)
    {
        // Returns the stored description, or "" for an unknown event name.
        String eventDesc = "";
        
        synchronized(_eventMap)
        {
            if (_eventMap.hasChild(eventName))
            {
                eventDesc = (_eventMap.getChild(eventName)).stringValue();
            }
        }
        
        return(eventDesc);
    }


    //-------------------------------------------------------------------
    // Accessors and Mutators [Input Filter]
    //-------------------------------------------------------------------
    //-------------------------------------------------------------------
    // getInputFilter
    //
    // Return a new map holding the input filter information.
    //
    //-------------------------------------------------------------------

    public MapElem getInputFilter()
    {
        // A fresh map each call, with the same keys that setInputFilter reads.
        MapElem map = new MapElem();
        
        synchronized(_inputFilterSynch)
        {
            map.addChild("type", new StringElem(_inputFilterType));
            map.addChild("script", new StringElem(_inputFilterScript));
            map.addChild("delayvalue", new StringElem(_inputFilterDelayValue));
            map.addChild("delayunits", new StringElem(_inputFilterDelayUnits));
            map.addChild("added", new StringElem(_inputFilterSimpleAdded));
            map.addChild("removed", new StringElem(_inputFilterSimpleRemoved));
        }
        
        return(map);
    }

    //-------------------------------------------------------------------
    // setInputFilter
    //
    // 	Fill the local version of the input filter with the information
    //	from the <em>filter</em> that can be found in the map.
    //
    //-------------------------------------------------------------------

    public boolean setInputFilter(MapElem filterMap)
    {
        // Absent keys keep their current value, and each present value must be a StringElem.
        // Fields are assigned before the script check, so a false return still applies them.
        boolean ok = true;
        
        synchronized(_inputFilterSynch)
        {
            if (filterMap.hasChild("type"))
            {
                _inputFilterType = ((StringElem) filterMap.getChild("type")).stringValue();
            }
            
            if (filterMap.hasChild("delayvalue"))
            {
                _inputFilterDelayValue = ((StringElem) filterMap.getChild("delayvalue")).stringValue();
            }
            
            if (filterMap.hasChild("delayunits"))
            {
                _inputFilterDelayUnits = ((StringElem) filterMap.getChild("delayunits")).stringValue();
            }
            
            if (filterMap.hasChild("added"))
            {
                _inputFilterSimpleAdded = ((StringElem) filterMap.getChild("added")).stringValue();
            }
            
            if (filterMap.hasChild("removed"))
            {
                _inputFilterSimpleRemoved = ((StringElem) filterMap.getChild("removed")).stringValue(); 
            }
            
            if (filterMap.hasChild("script"))
            {
                // The script is stored even when it fails to parse, and false only reports that.
                // An empty script clears the filter without parsing.
                _inputFilterScript = ((StringElem) filterMap.getChild("script")).stringValue();
                
                // if statement not parsable, return false
                
                if (!_inputFilterScript.equals("") && (EventSourceRegistryImpl.getRegistry()).parseInputFilter(_inputFilterScript) == null)
                {
                    log.write("action.persist", Severity.ERROR, "Action.setInputFilter() - Error parsing input filter:\n" + _inputFilterScript);
                    
                    ok = false;
                }
            }            
        }
        
        return(ok);
    }
    


    //-------------------------------------------------------------------
    // Accessors and Mutators [Command]
    //-------------------------------------------------------------------
    //-------------------------------------------------------------------
    // getCommand
    //
    //-------------------------------------------------------------------

    public MapElem getCommand()
    {
        synchronized(_cmdSynch)
        {
            // An empty map stands for "no command", so callers never get null.
            if (_command == null)
                return(new MapElem());
            else
                return(_command.makeMapElem());
        }
    }

    //-------------------------------------------------------------------
    // setCommand
    //
    //-------------------------------------------------------------------

    public boolean setCommand(MapElem elem)
    {
        boolean ok = false;
        
        synchronized(_cmdSynch)
        {
            // Add action description and notes to elem
            // before making the command.
            //
            elem.addChild("actionDescription", new StringElem(getDescription()));
            elem.addChild("actionNotes", new StringElem(getNotes()));
            
			// elem now carries actionDescription and actionNotes, so the caller's map is changed
			// as well.
			Command command = (ActionService.getActionService()).makeCommand(elem);
        
            // If command created, validate.
            if (command != null)
            {
                // A command that is not made or fails validate() leaves the previous _command in
                // place and returns false.
                if (command.validate())
                {
                    _command = command;
                    ok = true;
                }
            }
        }
        
        return(ok);
    }



    //-------------------------------------------------------------------
    // Create a connection.
    //
    //	Returns the list of failures; empty on success.
    //-------------------------------------------------------------------

    public ListElem createConnection()
    {
        // Entries come as a tag followed by its value, such as "invalidSourceType" then the
        // offending key or type. "noSources" and "invalidFilter" stand alone. An empty list means
        // _connection was replaced.
        ListElem failureList = new ListElem();

        EventSourceDescr sourceDescr = null;
        if (_sourceType != null)
        {        
            sourceDescr = EventSourceRegistryImpl.getRegistry().getSourceDescr(_sourceType);
        }
        
        //---
        // Add sources.
        // <thread><guard sourceMapLock><blocking>
        //---
        
        EventElementCollectionImpl sourceCollection = new EventElementCollectionImpl();
        
        synchronized(_sourceMap)
        {
            // enumerateSources locks _sourceMap again. Java monitors are reentrant, so the nested
            // locks here do not block this thread.
            Enumeration sourceKeyElements = enumerateSources();
            
            if (sourceKeyElements.hasMoreElements())
            {
                String sourceKey = (String)sourceKeyElements.nextElement();
                
                // Only the first key is used to infer the type, and only when no type is stored
                // yet. A key without a dot gives "invalidSourceType".
                if (_sourceType == null)
                {
                    // infer from first key
                
                    int typeIndex = sourceKey.indexOf(".");
                    if (typeIndex != -1)
                        _sourceType = sourceKey.substring(0, typeIndex);
                    else
                    {
                        // Invalid source designation
                        failureList.add("invalidSourceType");
                        failureList.add(sourceKey);
                    }
                }
            }
            
            else
            {
                failureList.add("noSources");
            }

            if (_sourceType != null)
            {
                sourceDescr = (EventSourceRegistryImpl.getRegistry().getSourceDescr(_sourceType));

                if (sourceDescr == null)
                {
                    // Unknown source type
                    failureList.add("invalidSourceType");
                    failureList.add(_sourceType);
                }
                else
                synchronized(_sourceMap)
                {
                    // registerSources may append its own failures, which stop the sink, event and
                    // connection steps below.
                    sourceCollection = sourceDescr.registerSources(getName(), _sourceMap, failureList);
                }
            }
        }
        
        EventElementCollectionImpl sinkCollection = new EventElementCollectionImpl();
        
        //---
        // add sinks
        //
        // events
        // blocking
        //---

        if (failureList.getNumChildren() == 0)
        {
                    
            // The failure list is empty at this point only if a source type was resolved and its
            // descriptor found, so sourceDescr is non-null for registerEvents below. Each sink map
            // value is an ObjectElem wrapping an EventSinkElement.
            Enumeration sinkChildren = _sinkMap.getChildren();
            while (sinkChildren.hasMoreElements())
            {
                EventSinkElement sinkElement = (EventSinkElement)((ObjectElem)sinkChildren.nextElement()).objectValue();
                sinkCollection.addElement(sinkElement);
            }
            
            //---
            // Add events.
            // <thread><guard eventMapLock>
            //---
            
            synchronized(_eventMap)
            {
                // Register
                _eventCollection = sourceDescr.registerEvents(getName(), _eventMap, failureList);
                
            }
        }   
        
        Statement inputFilterStatement = null;
        
        //---
        // Create input filter statement.
        //---
        
        if (failureList.getNumChildren() == 0 && !_inputFilterScript.equals(""))
        {
            // The string _inputFilterScript must be parsed into
            // a statement in order to be passed to the connection.
                
            inputFilterStatement = EventSourceRegistryImpl.getRegistry().parseInputFilter(_inputFilterScript);
                
            // The script is parsed again here even though setInputFilter already tried. A script
            // stored despite a parse error fails here as "invalidFilter".
            if (inputFilterStatement == null)
            {
                log.write("action", Severity.ERROR, "Action.createConnection() - error parsing input filter:\n" + _inputFilterScript);
                failureList.add("invalidFilter");
            }

        }    
        
        
        //---
        // Create the connection if no errors.
        //---
        
        if (failureList.getNumChildren() == 0)
        {
        
            // Reached only when every earlier step succeeded. On any failure the previous
            // _connection value is kept.
            _connection = EventSourceRegistryImpl.getRegistry().createEventConnection(
                getName(),
                sourceCollection,	// EventElementCollection sources,
                sinkCollection,		// EventElementCollection sinks,
                _eventCollection,	// EventElementCollection interests,
                inputFilterStatement,	// Statement filter
                _outputFilter		// OutputFilter filter
            );
                                
        }
        
        //---
        // return failure list
        //---
        
        return(failureList);
    }
    
    //-------------------------------------------------------------------
    // Accessors and Mutators [SinkMap]
    //-------------------------------------------------------------------
    //-------------------------------------------------------------------
    // startMonitoring
    //
    // Start monitoring the action
    //
    //	String user    - the monitoring user.
    //	String userRef - the user's reference, used to make the sink.
    //
    //	If the action has been selected by another user:
    //		don't start monitoring, and return an error list
    //
    //	If the action is already being monitored:
    //		add the listener
    //
    //	If the action is not being monitored:
    //		create the connection with the listener
    //
    //	If the connection cannot be created or added:
    //		don't start monitoring, and return an error list
    //
    //-------------------------------------------------------------------

    public ListElem startMonitoring(String user, String userRef)
    {
        // Besides checking, release() drops this user's own selection. Together with select()
        // removing the caller's own sink, this means one user does not end up both selecting and
        // monitoring the action through these two paths.
        ListElem failureList = release(user);	// works if user has selected
                            // or nobody selects
                            // else return failureList with selectedBy
                            // and the name of the selecting user
        if (failureList.getNumChildren() == 0)
        {
            //---
            // User has selected or no one is selecting.  Lock, so that
            // monitoring doesn't start on two threads.
            //
            // startMonitoring() 		<thread><guard selMonSynch>
            //					<blocking>
            //--- 

            synchronized (_selMonSynch)
            {
                //---
                // Make sink element out of user reference string.
                //---
                
                final EventSinkElement sinkElement = _command.makeSinkElement(user, userRef);
                // _command must already be set, by setCommand or the map constructor, because it
                // builds the sink. If the user already has a sink and is the only monitor,
                // removeSink tears the connection down first, and the count of 1 below then
                // creates a new one.
                if (_sinkMap.hasChild(user)) removeSink(user);
                // The sink is added before the count check inside run(), so a child count of 1
                // there means this user is the first monitor and a new connection must be created.
                _sinkMap.addChild(user, new ObjectElem(sinkElement));
                
                failureList = (ListElem) Task.getCurrentTask().invokeBlockingResult(new Task.Runnable() {
                    public Object run()
                    {
                        ListElem failureList = new ListElem();
                        
                        //---
                        // First User - Create Connection
                        //---
                        
                        if (_sinkMap.getNumChildren() == 1)
                        {                    
                            //---
                            // Create the connection.  On failure, return 
                            // failure list.
                            //---
    
                            failureList = createConnection();
                            
                            if (failureList.getNumChildren() != 0)	
                            {
                                return(failureList);
                            }                
                        }
                        
                        //---
                        // Add listener.
                        //---
            
                        else
                            _connection.addListener(sinkElement);
            
                        //---
                        // Add connection.
                        //---
                        
                        if (failureList.getNumChildren() == 0)
                        {	
                            // Success needs both a started connection and a sink that reports
                            // itself in use. If either fails, the single entry "noAccess" is
                            // returned.
                            boolean ok = _connection.addConnection() && sinkElement.isInUse();
                            if (!ok)	// if unable to add connection
                            {
                                failureList.add("noAccess");
                            }
                        }
                        
                        return(failureList);
                    }
                });
                    
                // On failure remove monitoring user.
                if (failureList.getNumChildren() != 0)
                {                    
                        // If this user was the only sink, removeSink also deregisters sources and
                        // events and drops the connection, so a failed first monitor leaves
                        // nothing registered for this action.
                        removeSink(user);
                }        
            }
        }
        
        return(failureList);
    }
    

    //-------------------------------------------------------------------
    // stopMonitoring
    //
    // If the user is monitoring the action,
    // 	remove the user's sink
    // 	if there are no more users, deregister the sources
    //		and close the connection
    //	otherwise
    //		do nothing
    //
    //-------------------------------------------------------------------

    public void stopMonitoring(String user)
    {
        //---
        // stopMonitoring() locks on selMonSynch - this synchronizes
        // access to the sink map _sinkMap and associated data.
        //---

        synchronized (_selMonSynch)
        {

            //---
            // Find the user in the map.  If monitoring remove user.
            //---
            
            if (_sinkMap.hasChild(user))
                removeSink(user);
        }
            
    }
    

    //-------------------------------------------------------------------
    // removeSink
    //
    //-------------------------------------------------------------------

    public void removeSink(String user)
    {
        // The user must be in _sinkMap. The callers in this class check hasChild first or have
        // just added the user, and they hold _selMonSynch.
        final EventSinkElement sink = (EventSinkElement)((ObjectElem)_sinkMap.removeChild(user)).objectValue();        
                    
        // Only removing the last sink tears everything down. Otherwise the connection stays up and
        // just loses this listener.
        if (_sinkMap.getNumChildren() == 0)
        {
            // With an unknown or null source type the descriptor is null, and deregistration is
            // skipped while the connection is still removed.
            final EventSourceDescr sourceDescr = EventSourceRegistryImpl.getRegistry().getSourceDescr(_sourceType);
            
            log.write("action.connection", Severity.INFORMATION, "Action.removeSink() - removing listeners and connection");
            
            Task.getCurrentTask().invokeBlocking(new Runnable() {
                public void run()
                {
                    //---
                    // Deregister sources when monitoring is dropped.
                    //---
                    
                    if (sourceDescr != null) sourceDescr.deregisterSources(getName());
                    if (sourceDescr != null) sourceDescr.deregisterEvents(getName());
        
                    // Remove the connection, if one was created
        
                    if (_connection != null)
                        _connection.removeConnection();
        
                    // The next first monitor builds a fresh connection through createConnection.
                    _connection = null;	// release from Java heap
                }
            });
            
        }
        
        else
        {
            // Remove the listener
            _connection.removeListener(sink);
        }

    }

    

    
    //-------------------------------------------------------------------
    // stopMonitoringAll
    //
    // Stop monitoring the action for all users.  Remove all sinks,
    //	deregister the sources and remove the connection.
    //
    //	Typically used when the action is deleted.
    //
    //-------------------------------------------------------------------

    public void stopMonitoringAll()
    {
        //---
        // Synchronize on selMonSynch.
        //---
        
        synchronized (_selMonSynch)
        {
            // Sinks are cleared under the lock, and teardown then runs even when nobody was
            // monitoring.
            _sinkMap.removeChildren();
        }		
        
        final EventSourceDescr sourceDescr = EventSourceRegistryImpl.getRegistry().getSourceDescr(_sourceType);
        
        log.write("action.connection", Severity.INFORMATION, "Action.stopMonitoringAll() - removing listeners and connection");
        
        Task.getCurrentTask().invokeBlocking(new Runnable() {
            public void run()
            {
                //---
                // Deregister sources when monitoring is dropped.
                //---
                
                if (sourceDescr != null) sourceDescr.deregisterSources(getName());
                if (sourceDescr != null) sourceDescr.deregisterEvents(getName());
    
                // Remove the connection, if one was created
    
                if (_connection != null)
                    _connection.removeConnection();
    
                _connection = null;	// release from Java heap
            }
        });
        
    }

    //-------------------------------------------------------------------
    // isMonitoredBy
    //
    //	Returns true if the action is being monitored by the user.
    //
    //-------------------------------------------------------------------

    public boolean isMonitoredBy(String user)
    {
        boolean ok = false;
        
        synchronized (_selMonSynch)
        {
            if (_sinkMap.hasChild(user))
                ok = true;
        }
        
        return(ok);
    }	



    //-------------------------------------------------------------------
    // Externalize 
    //
    // 	Make a full external representation of this object that can be
    // 	used for persistence, including the selecting user and the
    //	sink list.
    //
    //-------------------------------------------------------------------

            public Element externalize() {

        MapElem map = new MapElem();

        //---
        // Type
        //---
        
        map.addChild("_sourceType", new StringElem(_sourceType));
        
        // Base Action Info
        map.addChild("_actionInfo", _actionInfo.externalize());
        
        // Sources
        
        synchronized(_sourceMap)
        {
            map.addChild("_sourceMap", _sourceMap);
        }
        
        // Events
        
        synchronized(_eventMap)
        {
            map.addChild("_eventMap", _eventMap);
        }
        
        // Selecting User
        
        synchronized(_selMonSynch)
        {
            map.addChild("_selectingUser", new StringElem(_selectingUser));
            
            MapElem sinks = new MapElem();
    
            // _sinkMap refs
            
            final Enumeration names = _sinkMap.getChildNames();

            while (names.hasMoreElements())
            {
                final String user = (String) names.nextElement();
                
                // Only the user ref is saved. The map constructor rebuilds the sink with
                // _command.makeSinkElement(user, userRef).
                EventSinkElement sinkElement = (EventSinkElement)_sinkMap.getChild(user).objectValue();
                
                String userRef = sinkElement.getEventSinkAdapter().getUserRef();
                sinks.addChild(user, new StringElem(userRef));
            }
            
            map.addChild("_sinkMap", sinks);
        }
        
        
        // Command
        
        synchronized(_cmdSynch)
        {
            // With no command the key is omitted, and the map constructor then builds no command.
            if (_command != null)
                map.addChild("_command", _command.externalize());
        }
        
        
        // Input Filter Variables
        
        // Only those that are not empty strings
        if (!_inputFilterType.equals(""))
        {
            // Empty filter fields are not written, and the constructor's "" defaults restore them
            // on load.
            map.addChild("_inputFilterType", new StringElem(_inputFilterType));
        }
        
        if (!_inputFilterScript.equals(""))
        {
            map.addChild("_inputFilterScript", new StringElem(_inputFilterScript));
        }
        
        if (!_inputFilterDelayValue.equals(""))
        {
            map.addChild("_inputFilterDelayValue", new StringElem(_inputFilterDelayValue));
        }
        
        if (!_inputFilterDelayUnits.equals(""))
        {
            map.addChild("_inputFilterDelayUnits", new StringElem(_inputFilterDelayUnits));
        }
        
        if (!_inputFilterSimpleAdded.equals(""))
        {
            map.addChild("_inputFilterSimpleAdded", new StringElem(_inputFilterSimpleAdded));
        }
        
        if (!_inputFilterSimpleRemoved.equals(""))
        {
            map.addChild("_inputFilterSimpleRemoved", new StringElem(_inputFilterSimpleRemoved));
        }
        
        return(map);
        
    }


    //-------------------------------------------------------------------
    // add one more connection atomically
    //-------------------------------------------------------------------

    public void addConnection()
    {
        synchronized(_selMonSynch)
        {
            // Does nothing while no user monitors.
            if (_sinkMap.getNumChildren() != 0)
            {
                _connection.addConnection();
            }
        }
    }
    
    //-----------------------------------------------------------------------
    // Constructor 1
    //
    //  Create a new action that has no command.
    //
    //-----------------------------------------------------------------------

    public Action(String name, boolean isPublic)
    {
        // No sources, events or command. _sourceType stays null until a dotted source is added or
        // createConnection infers it.
        _actionInfo = new ActionInfo(name, isPublic);
    }

    //-----------------------------------------------------------------------
    // Constructor 2
    //
    //  use MapElem, then create the connection
    //-----------------------------------------------------------------------

    public Action(MapElem elem)
    {
        try
        {
            
            // _selectingUser, _actionInfo, _sourceMap, _eventMap and _sinkMap are read
            // unconditionally. _sourceType falls back to a fixed default when absent. The catch
            // below logs and rethrows NoSuchElementException.
            _selectingUser = ((StringElem) elem.getChild("_selectingUser")).stringValue();
            
            // if doesnt have type, then assume PrinterDSA, the default
                if (elem.hasChild("_sourceType"))
                    _sourceType = ((StringElem) elem.getChild("_sourceType")).stringValue();
                else
                    _sourceType = "PrinterDSA";
            
                _actionInfo = new ActionInfo((MapElem) elem.getChild("_actionInfo"));		
            
                synchronized(_sourceMap)
                {
                    _sourceMap = (MapElem) elem.getChild("_sourceMap");
                }
                
                synchronized(_eventMap)
                {
                    _eventMap = (MapElem) (elem.getChild("_eventMap"));
                }
                
                if (elem.hasChild("_command"))
                {
                    // The command must be built before the sink loop below, which calls
                    // _command.makeSinkElement. A map listing sinks must therefore also carry
                    // _command.
                    MapElem mapElem = (MapElem) elem.getChild("_command");
                    synchronized(_cmdSynch)
                    {
                        // Unlike setCommand, no validate() is done here.
                        _command = (ActionService.getActionService()).makeCommand(mapElem);
                    }
                }

                // Sinks
    
                MapElem sinkMap = (MapElem) elem.getChild("_sinkMap");
                Enumeration sinkNamesElement = sinkMap.getChildNames();
                               
                while (sinkNamesElement.hasMoreElements())
                {                                                                    
                    String sinkName = (String) sinkNamesElement.nextElement();
                    
                    // Each sink value is the user ref string written by externalize.
                    String userRef = sinkMap.getChild(sinkName).stringValue();
                    
                    EventSinkElement sinkElement = _command.makeSinkElement(sinkName, userRef);
                    
                    _sinkMap.addChild(sinkName, new ObjectElem(sinkElement));
                }
                
                if (elem.hasChild("_inputFilterType"))
                {
                    _inputFilterType = ((StringElem) elem.getChild("_inputFilterType")).stringValue();
                }
                
                if (elem.hasChild("_inputFilterScript"))
                {
                    _inputFilterScript = ((StringElem) elem.getChild("_inputFilterScript")).stringValue();
                }
                
                if (elem.hasChild("_inputFilterDelayValue"))
                {
                    _inputFilterDelayValue = ((StringElem) elem.getChild("_inputFilterDelayValue")).stringValue();
                }
                
                if (elem.hasChild("_inputFilterDelayUnits"))
                {
                    _inputFilterDelayUnits = ((StringElem) elem.getChild("_inputFilterDelayUnits")).stringValue();
                }
                
                if (elem.hasChild("_inputFilterSimpleAdded"))
                {
                    _inputFilterSimpleAdded = ((StringElem) elem.getChild("_inputFilterSimpleAdded")).stringValue();
                }
                
                if (elem.hasChild("_inputFilterSimpleRemoved"))
                {
                    _inputFilterSimpleRemoved = ((StringElem) elem.getChild("_inputFilterSimpleRemoved")).stringValue();
                }
            }
            
            catch ( NoSuchElementException exc )
            {
                log.write("action", Severity.ERROR, "Action.Action(MapElem) - child missing from MapElem: ", exc);
                // Rethrowing aborts construction, so createConnection is not reached.
                throw exc;
            }
            
            // The returned failure list is not inspected. On failure _connection stays null.
            createConnection();
        }
    
}
