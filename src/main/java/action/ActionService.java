/*
 * Keeps one shared registry of named actions, their visibility (public, or private to the user who
 * filed them), per-user key/value stores, and a queue of pending commands run by a background
 * worker thread. Most requests resolve the current user through object-store rules, look the
 * action up with findAction while holding _synch, and allow changes only when Action.isSelectedBy
 * reports that user. Failures come back as status strings in the returned ListElem, such as
 * "noSuchAction", "nameInUse", or "selectedBy" followed by the selecting user. externalize and
 * internalize convert the whole state, together with the event-source registry, to a MapElem tree
 * and back; on restore, sources must be rebuilt before actions, and filters, connections and
 * events after them.
 */
package action;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import eventManager.EventSourceDescr;
import eventManager.EventSourceElement;
import eventManager.EventSourceProxy;
import eventManager.EventSourceRegistryImpl;
import eventManager.EventTypeDescr;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Enumeration;

import logging.Severity;
import logging.log;

import purple.CoreSession;

/**
 * This class initiates and processes requests for the Action service.
 */

public final class ActionService 
{
	
	//------------------------------------------------------------------------
	
	private static ActionService _instanceOfActionService = new ActionService();
	
	/**
	 * Returns the instance created when the class loads; the private constructor means no other
	 * instance is ever made.
	 */
	public static ActionService getActionService() 
	{
		return _instanceOfActionService; 
	}
	
	/**
	 * Builds a Command from a persisted map: the "type" child names a class in package action, so
	 * a type of "Foo" loads action.Foo. That class needs a public constructor taking a MapElem. A
	 * missing "type" key is logged and yields null.
	 */
	public static Command makeCommand(MapElem me)
	{
		// Obtain the class name via the "type" key:
		try {
			StringElem classNameStringElementParameter = (StringElem) me.getChild ( "type" );
			String className = classNameStringElementParameter.stringValue();
			
			// Instantiate the named class, passing in the MapElem as a parameter to the Constructor:
			try {			
				// Any reflection failure lands in the catch below and yields null after logging:
				// an unknown class, no matching constructor, an exception thrown by the
				// constructor, or a class that does not implement Command.
				Class clazz = Class.forName ( "action."+className );
				
				Class [] constructorParameterTypes = new Class [] { 
						  MapElem.class
				};
				
				Constructor cons = clazz.getConstructor(constructorParameterTypes);
				Object [] constructorParameters = new Object[] { me };
				return (Command) cons.newInstance(constructorParameters);
				
			} catch ( Exception e ) {
				log.write ( "action", Severity.ERROR, "Unable to create an instance of "+className+": ",  e);
				return null;
			}
			
		} catch ( NoSuchElementException nsee ) {
			log.write ( "action", Severity.ERROR, "No command type in MapElem: ",  nsee);
			return null;
		}
		
	}
	
	//------------------------------------------------------------------------
	
	private Object _synch = new Object();
	/**
	 * Maps each user name to a MapElem used as a set: keys are that user's private action names
	 * and values are NullElem. _publicActions is the same kind of set for public actions.
	 * _actionMap holds every Action object by name whatever its visibility, so names in the two
	 * sets are only usable while a matching entry exists here.
	 */
	private MapElem _userActions = new MapElem(); // map childname = user name; of MapElem's
	private MapElem _publicActions = new MapElem();
	private MapElem _actionMap = new MapElem(); // map childname = action name; of Action's
	private MapElem _sourceDataMap = new MapElem(); // map childname = user name; of map key/values
	/**
	 * Besides holding pending commands, this map is the monitor the worker thread waits on and
	 * that addCommandToExecutor notifies.
	 */
	private MapElem _commandExecutorMap = new MapElem(); // map key = creation timestamp String; Command object
	
	/**
	 * Created on first need by tryStartCommandExecutorThread and never replaced afterwards.
	 */
	private Thread _commandExecutorThread = null;
	
	/**
	 * Per-user key/value store like _sourceDataMap but kept apart from it; it is read and written
	 * only through the user-data batch methods and persisted under its own key.
	 */
	private MapElem _userDataMap = new MapElem();

	//------------------------------------------------------------------------
	private ActionService() {}
	//------------------------------------------------------------------------
	
	public String getActionUser() 
	{
		// The default is "action_user" plus a newline, returned when no accounts exist or a lookup
		// fails. When the accounts object has users, GetCurrentUser supplies a user reference and
		// getName on it supplies the name returned. A failure in the inner step keeps the default
		// without logging; only a failure to reach the accounts is logged, as a warning.
		String retVal = "action_user"+'\n';
		try {
			ListElem le = (ListElem) ObjectStore.callMethod(
					((StringElem)ObjectStore.callRule("GetAccounts",new ListElem())).stringValue(), //@todo RULE DEPEND!!!
					"getUsers", new ListElem());
			if ( le.getNumChildren() != 0 ) {
				try {
					String username = ((StringElem)ObjectStore.callRule( "GetCurrentUser",new ListElem())).stringValue(); //@todo RULE DEPEND!!!
					// A null reference leaves the default in place rather than calling getName on
					// it.
					if ( username != null ) retVal = ((StringElem)ObjectStore.callMethod(username,"getName",new ListElem())).stringValue();					
				} catch ( ObjectStoreException osee ) {
				}
			}
		} catch ( ObjectStoreException osee ) {
			log.write ("action",Severity.WARNING,"No accounts",osee);
			}
		
		return retVal;
	}
	
	/**
	 * Same lookup as getActionUser, but returns the user reference from GetCurrentUser rather than
	 * its name, and logs a missing accounts object as an error.
	 */
	public String getActionUserReference()
	{
		String retVal = "action_user" + '\n';
		try {
			ListElem le = ( ListElem ) ObjectStore.callMethod (
					((StringElem)ObjectStore.callRule("GetAccounts",new ListElem())).stringValue(), //@todo RULE DEPEND!!!
					 "getUsers", new ListElem());
			if (le.getNumChildren() != 0)
			{
				try 
				{
					retVal=((StringElem)ObjectStore.callRule( "GetCurrentUser",new ListElem())).stringValue();			
				} catch ( ObjectStoreException osee ) 
				{	}
			}
		} catch ( ObjectStoreException osee ) {
			log.write ("action",Severity.ERROR,"No accounts",osee);
			}
		
		return retVal;
	}
	
	/**
	 * Registers the object under its name, then records the name in the public set or, for a
	 * private action, in the set of whichever user is current at call time, creating that user's
	 * set on first use.
	 */
	public void insertAction( Action action )
	{
		_actionMap.addChild(action.getName(),new ObjectElem(action));
		
		if ( action.isPublic() ) _publicActions.addChild(action.getName(),NullElem.getInstance());
		else {
			String user = getActionUser();
			if ( _userActions.hasChild(user) ) {
				( (MapElem) _userActions.getChild(user) ).addChild(action.getName(),NullElem.getInstance());
			} else {
				MapElem me = new MapElem();
				me.addChild(action.getName(),NullElem.getInstance()); 
				_userActions.addChild(user,me);
			}
		}
	}
	
	/**
	 * Reverses insertAction. Failures removing the object are ignored, and only the current user's
	 * private set is searched, so callers must run this as the same user that filed the action.
	 */
	public void removeAction( Action action )
	{
		try { _actionMap.removeChild(action.getName()); } catch ( Exception e ) {}
		
		if ( action.isPublic() ) {
			if ( _publicActions.hasChild(action.getName()) ) _publicActions.removeChild(action.getName());
		} else {
			String user = getActionUser();
			if ( _userActions.hasChild(user) ) {
				MapElem me = (MapElem) _userActions.getChild(user);
				if ( me.hasChild(action.getName()) ) me.removeChild(action.getName()); 
			} 
		}
	}
	
	/**
	 * Public names are checked first, so a public name hides a private one of the same name. A
	 * name that is still listed but has no object in _actionMap is a stale entry: it is dropped
	 * from its set on the spot and null is returned.
	 */
	public Action findAction( String actionName )
	{
		Action action = null;
		String user = getActionUser();
		if ( _publicActions.hasChild(actionName) ) {
			try {
				action = (Action) _actionMap.getChild(actionName).objectValue();
			} catch ( NoSuchElementException nsee ) {
				_publicActions.removeChild(actionName);
				action = null;
			}
		} else if ( _userActions.hasChild(user) && ( (MapElem) _userActions.getChild(user)).hasChild(actionName) ) { 
			try {
				action = (Action) _actionMap.getChild(actionName).objectValue();
			} catch ( NoSuchElementException nsee ) {
				( (MapElem) _userActions.getChild(user) ).removeChild(actionName);
				action = null;
			}
		}
		
		return action;
	}
	
	/**
	 * Collects the names of every source element type the event registry knows.
	 */
	public ListElem getSourceTypes()
	{
		ListElem le = new ListElem();
		
		for ( Enumeration e_sd = EventSourceRegistryImpl.getRegistry().enumerateSourceElementTypes(); e_sd.hasMoreElements(); ) {
			EventSourceDescr sd = (EventSourceDescr) e_sd.nextElement();
			le.add(new StringElem(sd.getName()));
		}
		
		return le;
	}
	
	/**
	 * An unknown source type gives an empty list, the same as a type with no data keys.
	 */
	public ListElem getSourceDataKeys(String sourceType)
	{
		ListElem le = new ListElem();
		
		EventSourceDescr sd = EventSourceRegistryImpl.getRegistry().getSourceDescr(sourceType);
		if ( sd != null ) {
			for ( Enumeration e_sdk = sd.enumerateSourceDataKeys(); e_sdk.hasMoreElements(); ) {
				le.add(new StringElem((String) e_sdk.nextElement()));
			}
		} else {
			// don't know this source element type
			return le;
		}
		
		return le;
	}
	
	/**
	 * Delegates to the type's descriptor; an unknown type gives an empty list.
	 */
	public ListElem getAvailableSources(String sourceType)
	{
		EventSourceDescr sd = EventSourceRegistryImpl.getRegistry().getSourceDescr(sourceType);
		if ( sd != null ) {
			return sd.getAvailableSources();
		} else {
			// don't know this source element type
			return new ListElem();
		}
	}
	
	/**
	 * Same as getAvailableSources, passing the user-data flag through to the descriptor.
	 */
	public ListElem getAvailableSourcesEx(String sourceType, boolean bUserData)
	{
		EventSourceDescr sd = EventSourceRegistryImpl.getRegistry().getSourceDescr(sourceType);
		if ( sd != null ) {
			return sd.getAvailableSourcesEx (bUserData);
		} else {
			// don't know this source element type
			return new ListElem();
		}
	}
	
	/**
	 * The first element is a list with one entry per criterion, each a list of the criterion name
	 * followed by its categories. Each later element describes one event type as its name followed
	 * by "criterion=value" strings. For example, a criterion "level" with categories low and high,
	 * and an event "Fail" at high, give [[level, low, high]] then [Fail, level=high]. An unknown
	 * type gives an empty list.
	 */
	public ListElem getEventInfo(String sourceType)
	{
		ListElem le = new ListElem();
		
		EventSourceDescr sd = EventSourceRegistryImpl.getRegistry().getSourceDescr(sourceType);
		if ( sd != null ) {
			ListElem criteria = new ListElem();
			for ( Enumeration e_c = sd.enumerateEventCriteria(); e_c.hasMoreElements(); ) {
				String cn = (String) e_c.nextElement();
				ListElem cat = new ListElem();
				cat.add(cn);
				for ( Enumeration e_ca = sd.enumerateEventCategories(cn); e_ca.hasMoreElements(); ) {
					String ca = (String) e_ca.nextElement();
					cat.add(new StringElem(ca));
				}
				criteria.add(cat);
			}
			le.add(criteria);
			Enumeration e_t = sd.enumerateEventTypes();
			for ( ; e_t.hasMoreElements(); ) {
				ListElem eventInformation = new ListElem();
				EventTypeDescr et = (EventTypeDescr) e_t.nextElement();
				String name = et.getName();
				eventInformation.add(new StringElem(name));
				for ( Enumeration ec = sd.enumerateEventCriteria(); ec.hasMoreElements(); ) {
					String catName = (String) ec.nextElement();
					// A category with no value for this event type is rendered through string
					// concatenation, so a null becomes the text "null".
					String catValue = et.getCategoryValue(catName);
					eventInformation.add(new StringElem(catName+"="+catValue));
				}
				le.add(eventInformation);
			}
		} else {
			// don't know this source element type
			return le;
		}
		
		return le;
	}
	
	/**
	 * An unknown source type gives an empty list.
	 */
	public ListElem getEventDataKeys(String sourceType)
	{
		ListElem le = new ListElem();
		
		EventSourceDescr sd = EventSourceRegistryImpl.getRegistry().getSourceDescr(sourceType);
		if ( sd != null ) {
			for ( Enumeration e_edk = sd.enumerateEventDataKeys(); e_edk.hasMoreElements(); ) {
				le.add(new StringElem((String) e_edk.nextElement()));
			}
		} else {
			// don't know this source element type
			return le;
		}
		
		return le;
		
	}
	
	/**
	 * The user is resolved before taking the lock. The existence check and the insert both happen
	 * inside it, so two concurrent creates of the same name cannot both succeed. A new action is
	 * selected for its creator before being registered.
	 */
	public ListElem createAction(String actionName, boolean isPublic)
	{
		ListElem le = new ListElem();
		String user = getActionUser();
		
		synchronized(_synch) {
			
			Action action = findAction(actionName);
			if ( action == null ) {
				action = new Action(actionName,isPublic);
				action.select(user);
				insertAction(action);
			} else {
				le.add("alreadyExists");
			}
		}
		
		return le;
	}
	
	/**
	 * Lists the caller's private names first, then all public names. Names with no object in
	 * _actionMap are skipped, but unlike findAction they are not removed.
	 */
	public ListElem listActions()
	{
		ListElem le = new ListElem();
		String user = getActionUser();

		synchronized (_synch) {
			if ( _userActions.hasChild(user) ) {
				MapElem me_actions = (MapElem) _userActions.getChild(user);
				if ( me_actions.getNumChildren() != 0 ) {
					for ( Enumeration e_action = me_actions.getChildNames(); e_action.hasMoreElements(); ) {
						String actionName = (String) e_action.nextElement();
						// make sure this action still exists
						if ( _actionMap.hasChild(actionName) ) {
							le.add(new StringElem(actionName));
						}
					}
				}
			}
			if ( _publicActions.getNumChildren() != 0 ) {
				for ( Enumeration e_action = _publicActions.getChildNames(); e_action.hasMoreElements(); ) {
					String actionName = (String) e_action.nextElement();
					// make sure this action still exists
					if ( _actionMap.hasChild(actionName) ) {
						le.add(new StringElem(actionName));
					}
				}
			}
		}
		
		return le;
	}
	
	/**
	 * The result comes from Action.select; an unknown name gives "noSuchAction".
	 */
	public ListElem selectAction(String actionName)
	{
		ListElem le = new ListElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				le = action.select(getActionUser());
			} else le.add("noSuchAction");
		}
		
		return le;
	}
	
	/**
	 * The result comes from Action.release; an unknown name gives "noSuchAction".
	 */
	public ListElem releaseAction(String actionName)
	{
		ListElem le = new ListElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				le = action.release(getActionUser());
			} else le.add("noSuchAction");
		}
		
		return le;
	}
	
	/**
	 * Returns description, notes and the public flag in that order, or an empty list for an
	 * unknown name.
	 */
	public ListElem getActionInfo(String actionName)
	{
		ListElem le = new ListElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				le.add(new StringElem(action.getDescription()));
				le.add(new StringElem(action.getNotes()));
				le.add(action.isPublic() ? BooleanElem.TRUE : BooleanElem.FALSE);
			}
		}
		
		return le;
	}
	
	/**
	 * Only the selecting user may edit. Description and notes are always written; a change of
	 * visibility also moves the name between the public set and the user's set.
	 */
	public ListElem setActionInfo(String actionName, String description, String notes, boolean isPublic)
	{
		ListElem le = new ListElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				if ( action.isSelectedBy(getActionUser()) ) {
					action.setDescription(description);
					action.setNotes(notes);
					if ( action.isPublic() != isPublic ) {
						// removeAction picks the set to clear from isPublic, so it must run before
						// the flag changes, and insertAction after, so the name lands in the new
						// set.
						removeAction(action);
						action.setPublic(isPublic);
						insertAction(action);
					}
					action.setPublic(isPublic);
				} else {
					le.add("selectedBy");
					le.add(action.getSelectingUser());
				}
			} else {
				le.add("noSuchAction");
			}
		}
		
		return le;
	}
	
	/**
	 * Returns the action's source names as strings, or an empty list for an unknown name.
	 */
	public ListElem getActionSources(String actionName)
	{
		ListElem le = new ListElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				for ( Enumeration e_sl = action.enumerateSources(); e_sl.hasMoreElements(); ) {
					le.add(new StringElem((String)e_sl.nextElement()));
				}
			}
		}
		
		return le;
	}
	
	/**
	 * Replaces the whole source list with the given names; every child of le_sl must be a
	 * StringElem.
	 */
	public ListElem setActionSources(String actionName, ListElem le_sl)
	{
		ListElem le = new ListElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				// this is only allowed for the selecting user
				if ( action.isSelectedBy(getActionUser()) ) {
					action.clearSources();
					for ( Enumeration e_sl = le_sl.getChildren(); e_sl.hasMoreElements(); ) {
						action.addSource(((StringElem) e_sl.nextElement()).stringValue());
					}
				} else {
					le.add("selectedBy");
					le.add(action.getSelectingUser());
				}
			} else le.add("noSuchAction");
		}
		
		return le;
	}
	
	/**
	 * Each entry is a two-element list of event type then event name, the same shape
	 * setActionEvents accepts. The printed result is logged after the lock is released.
	 */
	public ListElem getActionEvents(String actionName)
	{
		ListElem le = new ListElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				for ( Enumeration e_el = action.enumerateEvents(); e_el.hasMoreElements(); ) {
					String eventName = (String) e_el.nextElement();
					String eventType = action.getEventType(eventName);
					le.add(new ListElem().add(eventType).add(eventName));
				}
			}
		}
		String leString;
		StringWriter sw = new StringWriter();
		ObjectStore.print(new PrintWriter(sw),">", "\nleReturn:\n", le, Integer.MAX_VALUE);
		leString = sw.toString();
		log.write("action", Severity.INFORMATION,
					"ActionService.getActionEvents() - leReturn="+leString+"\n");
		return le;
	}
	
	/**
	 * Clears all events, then adds one per child. Each child must be a list of type at index 0 and
	 * name at index 1. Note that addEvent takes name first.
	 */
	public ListElem setActionEvents(String actionName, ListElem le_el)
	{
		ListElem le = new ListElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				// this is only allowed for the selecting user
				if ( action.isSelectedBy(getActionUser()) ) {
					action.clearEvents();
					for ( Enumeration e_el = le_el.getChildren(); e_el.hasMoreElements(); ) {
						ListElem sel = (ListElem) e_el.nextElement();
						String eventType = ((StringElem) sel.getChild(0)).stringValue();
						String eventName = ((StringElem) sel.getChild(1)).stringValue();
						action.addEvent(eventName, eventType);
					}
				} else {
					le.add("selectedBy");
					le.add(action.getSelectingUser());
				}
			} else le.add("noSuchAction");
		}
		
		return le;
	}
	
	/**
	 * A fixed list of eight key names, independent of any action.
	 */
	public ListElem getActionDataKeys()
	{
		ListElem le = new ListElem();
		
		le.add("name");
		le.add("description");
		le.add("notes");
		le.add("sourcedata");
		le.add("timestamp");
		le.add("user");
		le.add("count");
		le.add("hostname");
		
		return le;
	}
	
	/**
	 * An unknown name returns an empty list, the same as a successful delete. Otherwise the action
	 * is unregistered and all its monitoring is stopped.
	 */
	public ListElem deleteAction(String actionName)
	{
		ListElem le = new ListElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				if ( action.isSelectedBy(getActionUser()) ) {
					removeAction(action);
					action.stopMonitoringAll();
				} else {
					le.add("selectedBy");
					le.add(action.getSelectingUser());
				}
			}
		}
		
		return le;
	}
	
	/**
	 * The new name is checked first, but only against names visible to the current user. The
	 * action is removed while it still carries the old name, because removeAction keys on getName,
	 * and then re-inserted under the new one.
	 */
	public ListElem renameAction(String oldActionName, String newActionName)
	{
		ListElem le = new ListElem();
		
		synchronized (_synch) {
			if ( findAction(newActionName) == null ) {
				Action action = findAction(oldActionName);
				if ( action != null ) {
					if ( action.isSelectedBy(getActionUser()) ) {
						removeAction(action);
						action.setName(newActionName);
						insertAction(action);
					} else {
						le.add("selectedBy");
						le.add(action.getSelectingUser());
					}
				} else le.add("noSuchAction");
			} else le.add("nameInUse");
		}
		
		return le;
	}
	
	/**
	 * Returns the action's filter map, or a new empty map for an unknown name.
	 */
	public MapElem getActionInputFilter(String actionName)
	{
		MapElem me = new MapElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				me = action.getInputFilter();
			}
		}
		
		return me;
	}
	
	/**
	 * The request map must carry an "actionName" child; without it nothing happens and an empty
	 * list is returned. "invalidScript" is reported when Action.setInputFilter returns false.
	 */
	public ListElem setActionInputFilter(MapElem me)
	{
		ListElem le = new ListElem();
		
		if ( me.hasChild("actionName") ) {
			String actionName = me.getChild("actionName").stringValue();
			
			synchronized (_synch) {
				Action action = findAction(actionName);
				if ( action != null )  {
					if ( action.isSelectedBy(getActionUser()) ) {
						if ( action.setInputFilter(me) == false ) le.add("invalidScript");
					} else {
						le.add("selectedBy");
						le.add(action.getSelectingUser());
					}
				} else le.add("noSuchAction");
			}
		}
		
		return le;
	}
	
	/**
	 * Returns one entry per requested name, each a list of the name and that action's result.
	 * Action.startMonitoring receives both the user's display name and the user reference. Unknown
	 * names get ["noSuchAction"] as their result.
	 */
	public ListElem startMonitoring(ListElem le_actionNames)
	{
		ListElem le_startMonitoring = new ListElem();
		
		synchronized (_synch) {
			for ( Enumeration e_actionNames = le_actionNames.getChildren(); e_actionNames.hasMoreElements(); ) {
				ListElem action_id = new ListElem();
				String actionName = ((StringElem) e_actionNames.nextElement() ).stringValue();
				action_id.add(actionName);
				
				ListElem result = new ListElem();
				
				Action action = findAction(actionName);
				if ( action != null ) {
					result = action.startMonitoring(getActionUser(), getActionUserReference());
				} else result.add("noSuchAction");
				
				action_id.add(result);
				
				le_startMonitoring.add(action_id);
			}
		}
		
		return le_startMonitoring;
	}
	
	/**
	 * Stops monitoring for the current user on each named action; unknown names are skipped
	 * without any report.
	 */
	public void stopMonitoring(ListElem le_actionNames)
	{
		synchronized (_synch) {
			for ( Enumeration e_actionNames = le_actionNames.getChildren(); e_actionNames.hasMoreElements(); ) {
				Action action = findAction(((StringElem) e_actionNames.nextElement()).stringValue());
				if ( action != null ) action.stopMonitoring(getActionUser());
			}
		}
		return;
	}
	
	/**
	 * Returns the action's command map, or a new empty map for an unknown name.
	 */
	public MapElem getActionCommand(String actionName)
	{
		MapElem me = new MapElem();
		
		synchronized (_synch) {
			Action action = findAction(actionName);
			if ( action != null ) {
				me = action.getCommand();
			}
		}
		
		return me;
	}
	
	/**
	 * Same request shape and checks as setActionInputFilter, reporting "invalidCommand" when
	 * Action.setCommand returns false.
	 */
	public ListElem setActionCommand(MapElem me)
	{
		ListElem le = new ListElem();
		
		if ( me.hasChild("actionName") ) {
			String actionName = me.getChild("actionName").stringValue();
			
			synchronized (_synch) {
				Action action = findAction(actionName);
				if ( action != null )  {
					if ( action.isSelectedBy(getActionUser()) ) {
						if ( action.setCommand(me) == false ) le.add("invalidCommand");						
					} else {
						le.add("selectedBy");
						le.add(action.getSelectingUser());
					}
				} else le.add("noSuchAction");
			}
		}
		
		return le;
	}
	
	/**
	 * listActions takes _synch itself, and the lock is then taken again per name. An action
	 * removed in between is simply skipped because findAction returns null.
	 */
	public ListElem listMonitoredActions()
	{
		ListElem le = new ListElem();
		String actionUser = getActionUser();
		
		for ( Enumeration e_al = listActions().getChildren(); e_al.hasMoreElements(); ) {
			String actionName = ((StringElem) e_al.nextElement()).stringValue();
			
			synchronized (_synch) {
				Action action = findAction(actionName);
				if ( action != null ) {
					if ( action.isMonitoredBy(actionUser) ) le.add(actionName);
				}
			}
		}
		
		return le;
	}
	
	/**
	 * Reads from the current user's map under that map's lock; a missing user or key gives "".
	 */
	public String getSourceData(String sourceDataKey)
	{
		String retVal = "";
		synchronized (_sourceDataMap) {
			String user = getActionUser();
			if ( _sourceDataMap.hasChild(user) ) {
				MapElem me_user = (MapElem) _sourceDataMap.getChild(user);
				if ( me_user.hasChild(sourceDataKey) ) retVal = ((StringElem)me_user.getChild(sourceDataKey)).stringValue();
			}
		}
		
		return retVal;
	}
	
	/**
	 * Adds or replaces one key for the current user, creating the user's map on first write.
	 */
	public void setSourceData(String sourceDataKey, String sourceDataValue)
	{
		synchronized (_sourceDataMap) {
			String user = getActionUser();
			if ( _sourceDataMap.hasChild(user) ) {
				MapElem me_user = (MapElem) _sourceDataMap.getChild(user);
				me_user.addChild(sourceDataKey,new StringElem(sourceDataValue));
			} else {
				MapElem me_user = new MapElem();
				me_user.addChild(sourceDataKey,new StringElem(sourceDataValue));
				_sourceDataMap.addChild(user,me_user);
			}
		}
		return;
	}
	
	/**
	 * Returns a flat list alternating key and value, one pair per requested key, with "" for
	 * anything unknown. For example, keys [a, b] where only a is stored as "1" give [a, "1", b,
	 * ""].
	 */
	public ListElem getSourceDataBatch(ListElem le)
	{
		ListElem results = new ListElem();
		synchronized ( _sourceDataMap )
		{
			for ( Enumeration e = le.getChildren(); e.hasMoreElements() ; )
			{
				String key = ( ( StringElem )e.nextElement() ).stringValue() ;
				String user = getActionUser() ;
				String value = "" ;
				if ( _sourceDataMap.hasChild( user )  )
				{
					MapElem me_user = ( MapElem )_sourceDataMap.getChild( user ) ;
					if ( me_user.hasChild( key ) ) value = ( ( StringElem )me_user.getChild( key ) ).stringValue() ;
					results.add( key ) ;
					results.add( value ) ;
				}
				else
				{
					results.add( key ) ;
					results.add( value ) ;
				}
			}
			
		}
		
		return results ;
	}
	
	/**
	 * Reads the input as a flat alternating key/value list, the shape getSourceDataBatch returns,
	 * so it expects an even number of StringElem children.
	 */
	public void setSourceDataBatch(ListElem results)
	{
		synchronized ( _sourceDataMap )
		{
			for ( Enumeration e = results.getChildren() ; e.hasMoreElements() ; )
			{
				String key = ( ( StringElem )e.nextElement() ).stringValue() ;
				String value = ( ( StringElem )e.nextElement() ).stringValue() ;
				String user = getActionUser() ;
				if ( _sourceDataMap.hasChild( user ) )
				{
					MapElem me_user = ( MapElem )_sourceDataMap.getChild(user) ;
					me_user.addChild( key, new StringElem( value ) ) ;
				}
				else
				{
					MapElem me_user = new MapElem() ;
					me_user.addChild( key, new StringElem( value ) ) ;
					_sourceDataMap.addChild( user, me_user ) ;
				}
			}
		}
	}

	/**
	 * Worker loop: while holding the queue map's monitor it waits while the queue is empty, then
	 * executes every queued command in the map's enumeration order, removing each after it runs.
	 * The lock is held for the whole batch, so addCommandToExecutor blocks until the batch
	 * finishes. An interrupt during the wait wakes other waiters and ends the loop.
	 */
	static class CommandExecutorRunnable extends Thread {
		public void run() {
			for ( ; ; ) {
				if ( this.isInterrupted() ) return;
				synchronized ( service._commandExecutorMap ) {
					// The queue is checked once before waiting; after waking, the loop below runs
					// over whatever the map then holds, which may be nothing.
					if ( service._commandExecutorMap.getNumChildren() == 0 ) {
						try { service._commandExecutorMap.wait(); } catch ( InterruptedException ie ) { 
							service._commandExecutorMap.notifyAll();
							return;
						}
					}
					for ( Enumeration e_cm = service._commandExecutorMap.getChildNames(); e_cm.hasMoreElements(); ) {
						String commandCreationTimestamp = (String) e_cm.nextElement();
						Command command = (Command) ((ObjectElem) service._commandExecutorMap.getChild(commandCreationTimestamp)).objectValue();
						log.write("action.commandExecution",Severity.INFORMATION,"CommandExecutorRunnable.run() - calling command.execute("+commandCreationTimestamp+")");
						command.execute();
						service._commandExecutorMap.removeChild(commandCreationTimestamp);
					}
				}
			}
		}
		public CommandExecutorRunnable(final ActionService service) {
			this.service = service;
		}

		private final ActionService service;
	}

	/**
	 * Defaults to true when there is no core session or the lookup fails. Otherwise the rule's
	 * answer decides, and only the exact string "true" keeps saving enabled.
	 */
	private boolean saveCommands()
	{
		boolean retval = true;
		try {
			CoreSession coreSession = EventSourceRegistryImpl.getRegistry().getCoreSession();
			if(coreSession != null){
				retval = ((StringElem)coreSession.callRule("Action.As.GetServiceData",new ListElem().add("saveCommands"))).stringValue().equals("true");
			}
		} catch ( Exception e ) {
			log.write("action",Severity.WARNING,"Error while looking up saveCommands: ",e);
		}
		return retval;
	}
	//------------------------------------------------------------------------
	// persistence
	//------------------------------------------------------------------------
	public Element externalize()
	{
		// The result has two children: "actionService", holding this service's maps, and
		// "eventManager", holding the registry's own export. The name sets and the data maps are
		// added as the live maps, while each action is converted through Action.externalize. Each
		// map is read under its own lock in turn, so the snapshot is not taken at one instant
		// across all maps.
		MapElem metmp = new MapElem();
		MapElem me_to_persist = new MapElem();
		
		synchronized (_synch) {
			me_to_persist.addChild("_userActions",_userActions);
			me_to_persist.addChild("_publicActions",_publicActions);
			MapElem me_actions = new MapElem();
			for ( Enumeration e_action = _actionMap.getChildNames(); e_action.hasMoreElements(); ) {
				String actionName = (String) e_action.nextElement();
				Action action = (Action) _actionMap.getChild(actionName).objectValue();
				me_actions.addChild(actionName,action.externalize());
			}
			me_to_persist.addChild("_actionMap",me_actions);
		}
		
		synchronized (_sourceDataMap) {
			me_to_persist.addChild("_sourceDataMap",_sourceDataMap);
		}
		
		synchronized (_commandExecutorMap) {
			MapElem me_commandExecutor = new MapElem();
			// When saving is off, "_commandExecutorMap" is left out entirely; internalizeActions
			// checks for the key before reading it.
			if ( saveCommands() ) {
				for ( Enumeration e_cm = _commandExecutorMap.getChildNames(); e_cm.hasMoreElements(); ) {
					String timestamp = (String) e_cm.nextElement();
					Command command = (Command) ((ObjectElem)_commandExecutorMap.getChild(timestamp)).objectValue();
					me_commandExecutor.addChild(timestamp,command.externalize());
				}
				me_to_persist.addChild("_commandExecutorMap",me_commandExecutor);
			}
		}

		synchronized ( _userDataMap )
		{
			me_to_persist.addChild("_userDataMap",_userDataMap);
		}

		metmp.addChild("actionService",me_to_persist);
		metmp.addChild("eventManager",EventSourceRegistryImpl.getRegistry().externalize());

		String leString;
		StringWriter sw = new StringWriter();
		ObjectStore.print(new PrintWriter(sw),">", "\nmReturn:\n", metmp, Integer.MAX_VALUE);
		leString = sw.toString();
		log.write("action.persist",Severity.INFORMATION,
				"ActionService.externalize()\n"+leString+"\n");
		return metmp;
	}
	
	public void internalize(Element me_to_persist)
	{
		// Sources must exist before actions are rebuilt, and filters, connections and event
		// updates need the rebuilt actions, so these steps must stay in this order.
		MapElem eventS = (MapElem)me_to_persist.getChild("eventManager");
		EventSourceRegistryImpl.getRegistry().restoreSources(eventS);
		
		internalizeActions( (MapElem) me_to_persist.getChild("actionService") );
		EventSourceRegistryImpl.getRegistry().restoreFilters(eventS);
		//need to call after internalizing the Action store
	
		addAllConnections();
		//need to call after calling internalizeActions 
		EventSourceRegistryImpl.getRegistry().updateEvents();
	}
	
	/**
	 * Expects the "actionService" subtree produced by externalize. Actions that fail to rebuild
	 * are logged and skipped, but the name sets are restored as saved. Names left without an
	 * object are dropped later, on lookup, by findAction.
	 */
	public void internalizeActions(Element me_to_persist)
	{
		// action map
		MapElem me_actions = (MapElem) me_to_persist.getChild("_actionMap");
		synchronized (_synch) {
			for ( Enumeration e_action = me_actions.getChildNames(); e_action.hasMoreElements(); ) {
				String action_name = (String) e_action.nextElement();
				MapElem me_action = (MapElem) me_actions.getChild(action_name);
				try {
					Action action = new Action(me_action);
					_actionMap.addChild(action_name,new ObjectElem(action));
				} catch ( Exception e ) {
					log.write("action", Severity.ERROR, "ActionService.internalizeActions() - action not restored: "+action_name, e);
				}
			}
		}
		
		synchronized (_synch) {
			// Replaces the name-set maps with the persisted ones rather than merging, so any names
			// registered before restore are lost from these sets.
			_publicActions = (MapElem) me_to_persist.getChild("_publicActions");
			_userActions = (MapElem) me_to_persist.getChild("_userActions");
		}
		
		// source data map
		synchronized (_sourceDataMap) {
			_sourceDataMap = (MapElem) me_to_persist.getChild("_sourceDataMap");
		}
		// command executor map
		synchronized (_commandExecutorMap) {
			if ( ((MapElem) me_to_persist).hasChild("_commandExecutorMap") ) {
				MapElem me_commandExecutor = (MapElem) me_to_persist.getChild("_commandExecutorMap");
				for ( Enumeration e_cm = me_commandExecutor.getChildNames(); e_cm.hasMoreElements(); ) {
					String timestamp = (String) e_cm.nextElement();
					// Commands are rebuilt through makeCommand and keep their original timestamp
					// keys; any that cannot be rebuilt are skipped.
					Command command = makeCommand((MapElem) me_commandExecutor.getChild(timestamp));
					if ( command == null ) continue;
					synchronized(_commandExecutorMap) {
						_commandExecutorMap.addChild(timestamp,new ObjectElem(command));
					}
				}
				// The worker is started whenever the persisted queue had entries, even if none of
				// them could be rebuilt.
				if ( me_commandExecutor.getNumChildren() != 0 ) tryStartCommandExecutorThread();
			}
		}
		// user 'prop data' map
		synchronized (_userDataMap) {
			_userDataMap = (MapElem) me_to_persist.getChild("_userDataMap"); 
		}
	}
	
	/**
	 * Calls addConnection on every registered action, private or public.
	 */
	public void addAllConnections()
	{
		synchronized ( _synch ) {
			for (Enumeration e = _actionMap.getChildren(); e.hasMoreElements();){
				Action action = (Action)((Element) e.nextElement()).objectValue();
				action.addConnection();
			}
		}
	}
	
	/**
	 * Starts the worker on the first call only; later calls do nothing. After starting it, the
	 * calling thread sleeps for one second.
	 */
	public void tryStartCommandExecutorThread()
	{
		if ( _commandExecutorThread == null ) {
			CommandExecutorRunnable cer = new CommandExecutorRunnable(this);
		 _commandExecutorThread = new Thread(cer,"ActionServiceCommandExecutorThread");
		 _commandExecutorThread.start();

		try
		{
			Thread.currentThread().sleep( 1000 ) ;
		}
		catch ( InterruptedException ie ) {}
	 
		}
	}
	
	public void addCommandToExecutor(Command command)
	{
		 tryStartCommandExecutorThread();
		 synchronized ( _commandExecutorMap ){

			// wait so that consecutive commands get distinct timestamp keys
			try
			{
				Thread.currentThread().sleep( 1000 ) ;
			}
			catch ( InterruptedException ie ) {}
	 

			// The key is milliseconds since the epoch as a decimal string. Because of the
			// one-second sleep above, two commands queued back to back get keys T and at least
			// T+1000. notifyAll then wakes the worker if it is waiting on the map.
			long leTimestampLong = Calendar.getInstance().getTime().getTime(); 
			String leTimestampString = new Long( leTimestampLong ).toString();
			_commandExecutorMap.addChild(leTimestampString,new ObjectElem(command));
			_commandExecutorMap.notifyAll();
		}
	}
	
	/**
	 * The binding is split at its first period into source type and source name: "Log.app.main"
	 * gives type "Log" and name "app.main". The result is "" when there is no period, the type is
	 * unknown, no element can be obtained, or the element has no proxy yet.
	 */
	public StringElem expandSourceDataKey(String queueBinding, String expandee)
	{
		String s_return = "";
		
		int periodPosition = queueBinding.indexOf(".");
		if ( periodPosition != -1 ) {
			/* look for a source type with this name */
			String sourceType = queueBinding.substring(0,periodPosition);
			String sourceName = queueBinding.substring(periodPosition+1);
			EventSourceDescr sd = EventSourceRegistryImpl.getRegistry().getSourceDescr(sourceType);
				if ( sd != null ) {
				/* Attempt to get a source element with this name (create on demand) */
				EventSourceElement ses = sd.getSourceElement(sourceName,true);
				if ( ses != null ) {
					/* If already connected, try to get the source data */
					EventSourceProxy esp = ses.getEventSourceProxy();
					if ( esp != null ) {
						s_return = esp.getSourceData(expandee);
					}
				} 
			}
		}
		
		return new StringElem(s_return);
	}

	/**
	 * Same flat key/value output as getSourceDataBatch, but read from _userDataMap.
	 */
	public ListElem getUserDataBatch(ListElem le)
	{
		ListElem results = new ListElem();

		synchronized ( _userDataMap )
		{
			for ( Enumeration e = le.getChildren(); e.hasMoreElements() ; )
			{
				String key = ( ( StringElem )e.nextElement() ).stringValue() ;
				String user = getActionUser() ;
				String value = "" ;
				if ( _userDataMap.hasChild( user )  )
				{
					MapElem me_user = ( MapElem )_userDataMap.getChild( user ) ;
					if ( me_user.hasChild( key ) ) value = ((StringElem)me_user.getChild(key)).stringValue();
					results.add( key ) ;
					results.add( value ) ;
				}
				else
				{
					results.add( key ) ;
					results.add( value ) ;
				}
			}
			
		}
		return results ;
	}

	/**
	 * Same alternating key/value input as setSourceDataBatch, but written to _userDataMap for the
	 * current user.
	 */
	public void setUserDataBatch(ListElem results)
	{
		synchronized ( _userDataMap )
		{
			for ( Enumeration e = results.getChildren() ; e.hasMoreElements() ; )
			{
				String key = ( ( StringElem ) e.nextElement() ).stringValue() ;
				String value = ( ( StringElem ) e.nextElement() ).stringValue() ;
				String user = getActionUser() ;
				if ( _userDataMap.hasChild( user ) )
				{
					MapElem me_user = ( MapElem )_userDataMap.getChild(user) ;
					me_user.addChild( key, new StringElem( value ) ) ;
				}
				else
				{
					MapElem me_user = new MapElem() ;
					me_user.addChild( key, new StringElem( value ) ) ;
					_userDataMap.addChild( user, me_user ) ;
				}
			}
		}
	}
}
