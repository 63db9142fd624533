package action;

import eventManager.EventAdapterObject;
import eventManager.EventSinkAdapter;

import java.beans.MethodDescriptor;
import java.lang.reflect.Method;

/**
 * Event sink adapter that forwards every posted event to one Command, passing the user this sink
 * was created for.
 */
public class CommandSink implements EventSinkAdapter
{
    private final Command _command;
    private final String _commandUser;
    private final String _commandUserRef;


    /**
     * Return the name this Sink Adapter chooses to go by.
     */
    public String getName()
    {
        return "ActionServiceCommandSinkAdapter";
    }


    /**
     * Return the user ID to which the CommandSink is associated.
     */
    public String getUser()
    {
        return _commandUser;
    }


    /**
     * Return the user reference string to which the CommandSink is associated.
     */
    public String getUserRef()
    {
        return _commandUserRef;
    }


    /**
     * The method that the EventManager calls when an event is posted.
     */
    public synchronized void invokeCommand(EventAdapterObject eventobj)
    {
        // invokeCommand is synchronized, so concurrent events arriving at one sink reach exec()
        // one at a time.
        _command.exec(_commandUser, eventobj);
    }


    /**
     * Returns information about the callback methods that are available via this
     * sink adapter (in this case, only one method).
     */
    public MethodDescriptor[] getEventSinkMethods()
        throws NoSuchMethodException
    {
        Class[] args =
        {
            EventAdapterObject.class
        };
        // The name and parameter list must match invokeCommand exactly. Renaming it or changing
        // its parameter makes getMethod throw NoSuchMethodException.
        Method method = getClass().getMethod("invokeCommand", args);
        return (new MethodDescriptor[] {new MethodDescriptor(method)});
    }


    /**
     * Constructor that creates an CommandSink to listen for events and execute
     * commands when it receives them.
     *
     * @param command The Command to be executed.
     * @param commandUser The user ID to which the CommandSink is associated.
     * @param commandUserRef The user reference String.
     */
    public CommandSink(Command command, String commandUser, String commandUserRef)
    {
        _command = command;
        _commandUser = commandUser;
        _commandUserRef = commandUserRef;
    }


}
