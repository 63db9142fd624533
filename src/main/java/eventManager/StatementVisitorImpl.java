package eventManager;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectElem;
import core.StringElem;

import java.util.Date;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import logging.Severity;
import logging.log;

import scheduler.SchedulerService;

import schedulerImpl.RunOnceAbsoluteTimer;

/**
 * Runs a filter tree one node per visit and can pause on a wait. _runStack holds the enclosing
 * List and While levels to return to. externalize() and the MapElem constructor save and restore a
 * paused run.
 */
public class StatementVisitorImpl implements StatementVisitor {

  //
  //  These are the allowable values for the waitType
  //

  public static int WAIT_NONE = 0;            // no wait
  public static int WAIT_CONDITION = 1;       // wait is in a WAIT UNTIL
  /**
   * A WAIT_WHILE ends on the first checkWait(). A WAIT_CONDITION ends only when the WaitUntil
   * condition holds.
   */
  public static int WAIT_WHILE = 2;           // wait is in an ODD WHILE

  //
  //  A VisitorState object is used to store all of the internal
  //  state of a StatementVisitorImpl.  This lets us do things like
  //  persist the StatementVisitorImpl.
  //

  private class VisitorState implements Cloneable {

    //
    //  Low level state info of the StatementVisitorImpl
    //

    public int waitType = WAIT_NONE;
    /**
     * -1 in both list fields means "not inside a List". visitList sets both back to -1 when the
     * List finishes.
     */
    public int listSize = -1;
    public int listPosition = -1;
    /**
     * 0 means no wait timer is running. visitWaitUntil uses it to tell a first visit from a
     * resumed one.
     */
    private long _waitTimeZero = 0;
    /**
     * Parity picks the While action: an odd count runs the body, an even count pauses 1 second.
     */
    public int _whileCount = 0;
    public boolean bStopping = false;

    //  Methods of Object

    public Object clone() {
      // All fields are primitives, so the shallow Object.clone gives an independent snapshot for
      // the run stack.
      try {
        return super.clone();
      } catch (CloneNotSupportedException ex) {
        throw new InternalError();
      }
    }
    
    //
    //  methods to support the _waitTimeZero variable
    //

    public synchronized long getTimeZero() {
      return _waitTimeZero;
    }
    
    public synchronized void setTimeZero() {
      _waitTimeZero = (new Date()).getTime();
    }

    public synchronized void resetTimeZero() {
      _waitTimeZero = 0;
    }

    //
    //  methods to support the _whileCount variable
    //

    public synchronized void incrementWhileCount() {
      _whileCount++;
    }

    public synchronized boolean oddWhileCount() {
      return (_whileCount % 2) == 1;
    }

    public synchronized int getWhileCount() {
      return _whileCount;
    }
    
    public synchronized void resetWhileCount() {
      _whileCount = 0;
    }

    //  methods to persist an VisitorState

    public synchronized Element externalize() {
      MapElem m = new MapElem();
      m.addChild("waitType", new IntegerElem(waitType));
      m.addChild("listSize", new IntegerElem(listSize));
      m.addChild("listPosition", new IntegerElem(listPosition));
      // _waitTimeZero is a long, so it is kept as its decimal string and read back with
      // Long.parseLong.
      m.addChild("_waitTimeZero", new StringElem(Long.toString(_waitTimeZero)));
      m.addChild("_whileCount", new IntegerElem(_whileCount));
      m.addChild("bStopping", (bStopping ? BooleanElem.TRUE : BooleanElem.FALSE));
      return m;
    }

    //
    //  The VisitorState constructor.  Most VisitorState's are
    //  created this way.
    //

    public VisitorState() {
    }

    //
    //  This constructor is used to create an VisitorState
    //  from a persisted VisitorState.
    //

    public VisitorState(MapElem m) {
      // Fields are read in this order. If a child is missing, fields already read keep the loaded
      // values and the rest keep their defaults.
      try {
        waitType = ((IntegerElem) m.getChild("waitType")).intValue();
        listSize = ((IntegerElem) m.getChild("listSize")).intValue();
        listPosition = ((IntegerElem) m.getChild("listPosition")).intValue();
        _waitTimeZero = Long.parseLong(m.getChild("_waitTimeZero").stringValue());
        _whileCount = ((IntegerElem) m.getChild("_whileCount")).intValue();
        bStopping = ((BooleanElem) m.getChild("bStopping")).booleanValue();
      }
      catch (NoSuchElementException e) {
        log.write("action.persist", Severity.INFORMATION,
                  "StatementVisitorImpl.StatementVisitorImpl(MapElem) - " + 
		    "child missing from MapElem: ", e);
      }
    }
  }

  //
  //  A StackItem object is used to record the state of the running
  //  of an StatementVisitorImpl before entering a nested statement
  //  (a While body or a List element).  This lets us handle the
  //  nesting of While statements inside of While statements.
  //  Whenever we run into a while loop and we are going to run it
  //  (i.e.- on an odd pass of that loop),
  //  then we push the current StackItem onto the stack before setting
  //  the StatementVisitorImpl to run just inside that While loop.  That
  //  way, whenever we complete a request for an alarm, we know where
  //  we were in the Filter, and our position in the List (if any).
  //

  private class StackItem {

    //
    //  _state holds the state of the StatementVisitorImpl at the time
    //  before the Filter enters the next nesting level.
    //

    private VisitorState _state;   
    /**
     * Position of the level to return to. It is resolved again through determineFilterPosition
     * when popped.
     */
    private String _strPos;   

    //
    //  methods to access the items included in the StackItem
    //

    public VisitorState getState() {
      return _state;
    }

    public String getStrPos() {
      return _strPos;
    }

    //
    //  method to externalize a StackItem.  This is used in
    //  persisting the running state of the Filter.
    //

    public Element externalize() {
      MapElem m = new MapElem();
      m.addChild("_state", _state.externalize());
      m.addChild("_strPos", new StringElem(_strPos));
      return m;
    } 

    //
    //  The constructor used to normally create a new StackItem
    //  as we enter the next nested filter level.
    //

    public StackItem(VisitorState s, String strPos) {
      _state = s;
      _strPos = strPos;
    }

    //
    //  The constructor used to reload a persisted StackItem
    //  thereby restoreing the state of the StatementVisitorImpl to
    //  what it was at the time just before this nested filter
    //  level was entered.
    //

    public StackItem(MapElem m) {
      try {
         _state = new VisitorState((MapElem) m.getChild("_state"));
        _strPos = m.getChild("_strPos").stringValue();
      } 
      catch (NoSuchElementException e) {
        log.write("action.persist", Severity.INFORMATION,
                  "StackItem.StackItem(MapElem) - " +
		    "child missing from MapElem: ", e);
      }
    }
  }

  //
  //  These are the internal variables of the StatementVisitorImpl.
  //

  private EventConnectionImpl _eventConnection;
  private Statement _inputFilter;
  private EventAdapterObject _eventAdapterObject;
  private VisitorState _state;
  private Statement _cur;
  /**
   * Example: "start.List[1].While". "start" is the root token, each entered node adds ".Name", and
   * a List also adds "[index]".
   */
  private String _curStrPos;  // This is the filter "position" as a String
  private Stack _runStack;

  //
  //  Removes the last dotted name from _curStrPos.
  //

  private void removeLastName() {
    // Example: "start.List[0]" becomes "start". With no dot the string is left alone.
    int dot = _curStrPos.lastIndexOf(".");
    if (dot == -1) return;
    else _curStrPos = _curStrPos.substring(0,dot);
  }

  private Statement determineFilterPosition(Statement inputFilter, 
						String strPos, 
						VisitorState s) {
    // Drops the leading "start." and resolves the rest from the root, e.g. "start.While.IfThen"
    // gives "While.IfThen". A bare "start" has no dot and yields null.
    int dot = strPos.indexOf(".");
    if (dot != -1) return inputFilter.determineStatement(strPos.substring(dot+1));
    return null;
  }

  //
  //  This is the entry point for this Visitor.  That is, it
  //  calls the method "visit??()" depending upon what kind of 
  //  Statement it is pointing to.  See the StatementVisitor
  //  interface and the visit methods of the sub-classes of 
  //  Statement for more details.
  //

  public boolean run() {
   
    try {
      // Each pass visits one node. The loop stops when the filter ends, a wait is set, or stop()
      // was called.
      while ((_cur != null) && (! isWaiting()) && (! isStopping())) {
        log.write("action.statementVisitor", Severity.INFORMATION,
		  "\nStatementVisitorImpl.run() - " +
		    "before accept(), _curStrPos=" + _curStrPos);
        _cur.accept(this);
        log.write("action.statementVisitor", Severity.INFORMATION,
		  "\nStatementVisitorImpl.run() - " +
		    "after accept(), _curStrPos=" + _curStrPos);

        //
        //  If we have visited the last statement (i.e.- _cur == null),
        //  then we need to determine if we were inside a nested While
        //  and need to continue while back at the parent while level.  
        //  Or, if we are not inside a while loop, then we are done.
        //

        if (_cur == null) {
          try {
            log.write("action.statementVisitor", Severity.INFORMATION,
		      "StatementVisitorImpl.run() - pop()");

	    //  Note that if the following pop() works (and does
	    //  not throw an EmptyStackException), then we are
	    //  in a nested while and need to go back to the next
            //  outer less (i.e.- the one below the current one in _runStack).
	    //  Also, it sets us up to have _state and _strPos set up
	    //  for the state of the Statement

  	    StackItem si = (StackItem) _runStack.pop();
	    // bStopping is carried into the restored snapshot so that a stop() made while the nested
	    // statement ran is not lost.
	    synchronized (_state) {
	      si.getState().bStopping = _state.bStopping;
  	    _state = si.getState();
	    }
	    _curStrPos = si.getStrPos();
	    // For a While, the saved position resolves back to the While node, which re-evaluates its
	    // condition. For a List, it resolves to the List, which advances listPosition.
	    _cur = determineFilterPosition(_inputFilter, _curStrPos, _state);
	  }
          
	  //  If the pop threw the EmptyStackException, then we just
          //  catch it here (and ignore it). Then, since _cur == null
          //  the main loop will exist going back to the external caller
          //  indicating that this running of the event filter is complete. 

	  catch (EmptyStackException e) { }
        }
      }

      //  Catch exceptions and print them to note that they occured, but
      //  just letting the Filter terminate naturally.

    } 
    catch (Exception e) {
      // Any exception ends this run of the filter, and run() then reports it as terminated.
      e.printStackTrace();
      _cur = null;
    }

    //  Return true if we have terminated (normally or on an error) and false if
    //  we stopped or are waiting.

    return _cur == null;
  }

  //
  //  This method indicates the Statement that it should stop
  //  executing.  Regardless of what state it is in.  This
  //  method simply sets a flag so that once the Statement
  //  that it is currently processing is complete, it exists
  //  the main loop at the top of the run() method.
  //

  public void stop() {
    synchronized (_state) {
      _state.bStopping = true;
    }
  }

  //
  //  This method lets the external caller of the run() method
  //  check to see if if this StatementVisitorImpl has been
  //  stopped from running because stop() was called.
  //

  public boolean isStopping() {
    synchronized (_state) {
      return _state.bStopping;
    }
  }

  //
  //  This  method indicates to the external caller whether
  //  the run() method has been stopped because it is waiting.
  //
  
  public boolean isWaiting() {
    synchronized (_state) {
      return (_state.waitType != WAIT_NONE);
    }
  }
    
  //
  //  This method is used within the run() method to set the
  //  StatementVisitorImpl to be waiting of the given type so that 
  //  the run() method will exit the main loop.
  //

  public void setWaiting(int waitType) {
    synchronized (_state) {
      _state.waitType = waitType;
    }
  }

  //
  //  Ends the current wait if it is over and returns true
  //  when no longer waiting.
  //

  public boolean checkWait() {

    //  There are 2 cases to consider:
    //  (1) we are waiting in a While loop and need
    //      to check to see whether it is time to end
    //      that wait.
    //  (2) we are waiting in a WaitUntil statement
    //      and need to check to see whether it is
    //      time to end that wait.

    synchronized (_state) {
      // A While pause has no condition, so it ends on the first check. A WaitUntil leaves _cur on
      // its own node, so its condition is re-evaluated against the original time zero.
      if (_state.waitType == WAIT_WHILE) setWaiting(WAIT_NONE);
      else if ((_state.waitType == WAIT_CONDITION) &&
               (_cur.getCondition().eval(_eventAdapterObject, _state.getTimeZero()))) {
        // setWaiting locks the same _state monitor again; Java monitors are reentrant.
        setWaiting(WAIT_NONE);
      }
    }
    return ! isWaiting();
  }

  //
  //  Like checkWait(), but a While wait is never ended here.
  //

  public boolean checkWaitUntil() {
    synchronized (_state) {
      // Empty statement: a While pause stays in place here.
      if (_state.waitType == WAIT_WHILE) ;
      else if ((_state.waitType == WAIT_CONDITION) &&
               (_cur.getCondition().eval(_eventAdapterObject, _state.getTimeZero()))) {
        setWaiting(WAIT_NONE);
      }
    }
    return ! isWaiting();
  }

  //
  //  The run() method above calls this method when
  //  it hits a Distribute node.
  //
  //  This method simply distributes the EventAdapterObject through
  //  the EventConnection and then ends the current Statement.
  //

  public void visitDistribute(StmtDistribute s) {
    log.write("action.statementVisitor.high", Severity.INFORMATION,
	      "StatementVisitorImpl.visitDistribute()");
    _eventConnection.distribute(_eventAdapterObject);
    // Setting _cur to null ends this statement. run() then returns to the enclosing level on
    // _runStack, or finishes.
    _cur = null;
  }

  //
  //  The run() method above calls this method when it hits a
  //  IfThen node.
  //
  //  If the Condition evaulates to true, then the Statement in
  //  the Then portion of the If-Then
  //  is executed.  If the Condition evaluates to false, then 
  //  _cur is set to null which will cause the Visitor to
  //  continue with the parent Statement the next time through
  //  the loop in the run() method.
  //
    
  public void visitIfThen(StmtIfThen s) {
    log.write("action.statementVisitor.high", Severity.INFORMATION,
	      "StatementVisitorImpl.visitIfThen()");

    //  Update _strPos to indicate current position in Filter

    _curStrPos = _curStrPos + "." + s.getName();

    //  Evaluate the condition to see if we should run the if statement

    _state.setTimeZero();
    // Time zero is set on every visit, so time terms in the condition count from now. No StackItem
    // is pushed, so when the Then statement ends, run() resumes at the enclosing List or While,
    // not here.
    if (s.getCondition().eval(_eventAdapterObject, _state.getTimeZero())) {
      _cur = s.getStatement();
    }
    else {
      _state.resetTimeZero();
      _cur = null;
    }
  }

  //
  //  The run() method above calls this method when it hits a
  //  List node.
  //

  public void visitList(StmtList s) {
    log.write("action.statementVisitor.high", Severity.INFORMATION,
	      "StatementVisitorImpl.visitList()");
    synchronized (_state) {

      //
      //  Determine which List position to execute based upon the information
      //  in _state.
      //

      if (_state.listSize == -1) {

        //  If listSize is -1, then we have just encountered this
        //  list.

        _state.listSize = s.numStatements();
        // Example with 3 children: positions 0, 1 and 2 run in turn. The visit that reaches 3
        // clears both fields and ends the List.
        _state.listPosition = 0;
        _cur = s.getStatement(_state.listPosition);
      }
      else {

        //  In this case, we are either in the process of executing
        //  within the list (i.e.- listPosition is incremented to the
        //  next element and is still within listSize) or we are finished
        //  (i.e.- listPosition is off the end of the list)

        _state.listPosition++;
        // Reaching here means a child just finished and its popped StackItem restored the
        // listPosition it had.
        if (_state.listPosition < _state.listSize) {
          _cur = s.getStatement(_state.listPosition);
          //  Update _strPos to indicate current position in Filter

          removeLastName();
        }
        else {

          //  Note that since we are no longer "in" the list anymore,
          //  we need to clear everything out

          _state.listPosition = -1;
          _state.listSize = -1;
          _cur = null;
        }
      }

      //
      //  Push the state of this list onto the stack so that at the
      //  end of the nested statement we go back to this list node
      //  and not jump over it.
      //

      if (_cur != null) {

        //  udpate _strPos; and perform the same virtual stack push
        //  operation as in a while node.

        _curStrPos = _curStrPos + "." + s.getName();
        _curStrPos = _curStrPos + "[" + _state.listPosition + "]";
        // The snapshot is taken after _curStrPos ends in "List[i]". The pop therefore resolves
        // back to this List with listPosition i, and the next visit moves to i+1.
        _runStack.push(new StackItem((VisitorState) _state.clone(), _curStrPos)); 
      }
    }
  }

  //
  //  The run() method above calls this method when it hits a
  //  WaitUntil node.
  //
  //  The WaitUntil node evaluates its condition.  If it is 
  //  true, then _cur is set to null so the Visitor continues
  //  with the parent Statement.  If it is false, then alarms are
  //  scheduled for the Visitor and it is set to be waiting, which
  //  causes the run() method to exit the loop and return to its
  //  external caller.
  //

  public void visitWaitUntil(StmtWaitUntil s) {
    log.write("action.statementVisitor.high", Severity.INFORMATION,
	      "StatementVisitorImpl.visitWaitUntil()");
    // Zero marks a first visit. The time zero and the name are set only then, so a resumed wait
    // keeps its original start time and does not add ".WaitUntil" twice.
    if (_state.getTimeZero() == 0) {
      _state.setTimeZero();

      //  Update _strPos to indicate current position in Filter

      _curStrPos = _curStrPos + "." + s.getName();
    }
    Condition cond = s.getCondition();
    if (cond.eval(_eventAdapterObject, _state.getTimeZero())) {
      // Reset so that the next WaitUntil reached starts its own timer.
      _state.resetTimeZero();
      _cur = null;
    }
    else {
      Vector alarms = new Vector();
      // Alarm times come from the condition, relative to time zero. _cur stays on this node, so
      // run() resumes here after the wait ends.
      cond.getAlarms(alarms, _state.getTimeZero());
      schedule(_eventAdapterObject, alarms);
      setWaiting(WAIT_CONDITION);
    }
  }

  /**
   * Each true evaluation bumps the while count: 1 runs the body, 2 pauses 1 second, 3 runs it
   * again, and so on. A false evaluation clears the count and leaves the While.
   */
  public void visitWhile(StmtWhile s) {
    log.write("action.statementVisitor.high", Severity.INFORMATION,
	      "StatementVisitorImpl.visitWhile()");

    //  Evaluate the condition

    _state.setTimeZero();
    Condition cond = s.getCondition();
    if (cond.eval(_eventAdapterObject, _state.getTimeZero())) {
      _state.incrementWhileCount();

      //  Update _strPos to indicate current position in Filter

      if (_state.getWhileCount() == 1) _curStrPos = _curStrPos + "." + s.getName();

      if (_state.oddWhileCount()) {
	
	//  If the condition evaluates to true on an odd pass
        //  then we should run the Statement inside the While.
        //
        //  We accomplish this by pushing on the curret state
        //  so we can pop back out to that state later (when
        //  in the run() method).  We then set _cur to the
        //  statement we want to immediately execute upon returning
        //  from this method and the run() method.

        _runStack.push(new StackItem((VisitorState) _state.clone(), _curStrPos));
        // The snapshot holds the odd count. After the body, the restored state makes the next
        // visit even, which schedules the pause.
        _cur = s.getStatement();
      }
      else {
	
	//  In this case, the condition has evaluated to true 
        //  on an even pass and therefore we need
	//  to wait 1 second before running the Statement
	//  within the While.  The schedule method will cause
	//  the Visitor to receive an alarm at the end of that 
        //  1 second wait.  Setting the wait will exit the run() 
        //  loop and execution will pause until the
        //  1 second expires.

        Vector alarms = new Vector();
        Date d = new Date();
	// Absolute time in milliseconds, e.g. now=10000 gives an alarm at 11000.
	alarms.addElement(new Long(d.getTime() + 1000));
        schedule(_eventAdapterObject, alarms);
        setWaiting(WAIT_WHILE);
      }
    }
    else {

      //  If the condition turns out to be false, then we can
      //  reset the while count and jump to the next Statement
      //  after the while.

      _state.resetTimeZero();
      // Clearing the count means a later entry into this While starts again on an odd pass.
      _state.resetWhileCount();
      _cur = null;
      // Drops the ".While" added on the first pass.
      removeLastName();
    }
  }

  //
  //  This method is used by the While and WaitUntil node to
  //  schedule that a alarm(s) be set for the Visitor.
  //

  public void schedule(final EventAdapterObject eventAdapterObject, Vector v) {

    //
    //  The key identifying this filter is built from the names of
    //  the EventConnection, the event source adapter and the event
    //  type.  It is used to notify the filter when the alarm fires
    //  and as part of the name of the scheduled Action.
    //

    String hashKey = _eventConnection.getName() + "." + 
			eventAdapterObject.getEventSourceAdapter().getName() + "." +
                        eventAdapterObject.getEventType().getEventTypeName();
    // One action serves every alarm in v. The key joins the connection, adapter and event type
    // names, e.g. "conn.adapter.type", so visitors sharing all three also share a key.
    InputFilterVisitorAlarm action =
      new InputFilterVisitorAlarm(hashKey, "InputFilterVisitorAlarm." + hashKey);
    // Each entry is an absolute time in milliseconds and gets its own one-shot timer. An empty v
    // schedules nothing.
    for (Enumeration e = v.elements(); e.hasMoreElements();) {
      Long l = (Long) e.nextElement();
      RunOnceAbsoluteTimer timer = new RunOnceAbsoluteTimer(l);
      SchedulerService.getInstance().newScheduledAction(action, timer);
    }
  }

  //
  //  This method is used to externalize (or persist) the StatementVisitorImpl.
  //  It simply externalizes the global and VisitorState local variables into a
  //  MapElem and returns that.
  //

  public Element externalize() {
    MapElem m = new MapElem();

    //  the name of the EventConnection

    m.addChild("_eventConnection", new StringElem(_eventConnection.getName()));

    //  The input filter

    m.addChild("_inputFilter", new StringElem(_inputFilter.externalize(0)));

    //  the EventAdapterObject this StatementVisitorImpl is working on

    m.addChild("_eventAdapterObject", _eventAdapterObject.externalize());
   
    //  The VisitorState object.  This actually manages all of the low-level
    //  states of the StatementVisitorImpl.

    synchronized (_state) {
      m.addChild("_state", _state.externalize());
    }

    //  the current position in the filter that we are executing locally
    //  as a String.

    m.addChild("_curStrPos", new StringElem(_curStrPos));

    //  the stack of StackItem objects which represent the _state of
    //  the StatementVisitorImpl at the begining of each nesting level. 

    ListElem l = new ListElem();
    // The live stack is cloned so that popping does not disturb it. Items come off top first and
    // are inserted at index 0, so the list ends up bottom first. Stack [A, B] with B on top gives
    // [A, B], which the reload constructor pushes back in that order.
    for (Stack s = (Stack) _runStack.clone(); ! s.empty();) {
      l.addChild(0, ((StackItem) s.pop()).externalize());
    }
    m.addChild("_runStack", l);
    return m;
  }

  public MapElem getAlarms() {
    MapElem m = new MapElem();
    Vector alarms = new Vector();
    // _cur must be non-null here. The odd-count flag lets a While report its 1-second alarm.
    _cur.getAlarms(alarms, _state.getTimeZero(), _state.oddWhileCount());
    m.addChild("visitor", new ObjectElem(this));
    m.addChild("eventAdapterObject", new ObjectElem(_eventAdapterObject));
    m.addChild("alarms", new ObjectElem(alarms));
    return m;
  }

  //
  //  This is the constructor which is used to create a new
  //  StatementVisitorImpl and get the processing of a Filter
  //  started on an EventAdapterObject.
  //

  public StatementVisitorImpl(EventConnectionImpl eventConnection,
                              EventAdapterObject eventAdapterObject, 
		              Statement inputFilter) {
    _state = new VisitorState();
    _runStack = new Stack();
    _eventConnection = eventConnection;
    _eventAdapterObject = eventAdapterObject;
    _inputFilter = inputFilter;
    _cur = inputFilter;
    // "start" is the root token; determineFilterPosition strips it before resolving.
    _curStrPos = "start";
  }
    
  //
  //  This is the constructor used when a StatementVisitorImpl
  //  is reloaded from a persisted MapElem.
  //

  public StatementVisitorImpl(MapElem m) {
    _state = new VisitorState();
    // Created before the try so that a missing child still leaves both non-null.
    _runStack = new Stack();

    //  First we reload _eventConnection, _inputFilter,
    //  and eventAdapterObject.  These define what
    //  we should be processing.

    try {
      String name = m.getChild("_eventConnection").stringValue();
      _eventConnection = 
        EventSourceRegistryImpl.getRegistry().getEventConnection(name);
      // The filter comes from the named connection, not from the persisted "_inputFilter" text.
      // The saved position is therefore resolved against the current filter.
      _inputFilter = _eventConnection.getInputFilter();
      _eventAdapterObject = new EventAdapterObjectImpl((MapElem)
						  m.getChild("_eventAdapterObject"));

      // Reload the VisitorState

      _state = new VisitorState((MapElem) m.getChild("_state"));

      // Reload and Determine _cur from _curStrPos and _inputFilter

      _curStrPos = m.getChild("_curStrPos").stringValue();
      // A position of just "start" also resolves to null and takes the restart branch, which
      // begins at the root anyway.
      _cur = determineFilterPosition(_inputFilter, _curStrPos, _state);
      if (_cur != null) {

	//  successfully reloaded

        for (Enumeration e = ((ListElem) m.getChild("_runStack")).getChildren(); 
					e.hasMoreElements();) {
          // Children are stored bottom first, so pushing them in order rebuilds the original
          // stack.
          MapElem stack = (MapElem) e.nextElement();
          _runStack.push(new StackItem(stack));
        }
      }
      else {

	//  The Visitor is unable to be reloaded at the persisted
	//  position, so it starts over at the beginning of the filter.

        log.write("action", Severity.ERROR,
		  "Unable to determine our position within the filter");
        _cur = _inputFilter;
        _curStrPos = "start";
        // The run stack is not loaded on this path, so the restart has no enclosing levels.
        _state = new VisitorState();
      }
    } 
    catch (NoSuchElementException e) {
      log.write("action.persist", Severity.INFORMATION,
		"StackItem.StackItem(MapElem) - child missing from MapElem: ", e);
    }
  }
}
