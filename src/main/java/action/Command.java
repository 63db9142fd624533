package action;

import core.Element;
import core.MapElem;

import eventManager.EventAdapterObject;
import eventManager.EventSinkElement;

/**
 * Contract for an action's command. exec() receives an event and may defer the work, execute()
 * performs it, and externalize() gives the element written to a file.
 */
public interface Command
{
    /**
     * return true if the command is valid, false otherwise.
     */
	public boolean validate();


    /**
     * Return a MapElem that represents this command.
     */
    MapElem makeMapElem();


    /**
     * Return an EventSinkElement that connects to this CommandSink.
     *
     * @param commandSinkUser The user ID to which the CommandSink is associated.
     * @param commandSinkUserRef The user reference string.
     */
   	public EventSinkElement makeSinkElement(String commandSinkUser, String commandSinkUserRef);


    /**
     * Execute a command.
     *
     * @param event An event (containing event source, type, and data) to serve as
     * a preprocessor for substitution keywords.
     */
    public void exec(String commandSinkUser, EventAdapterObject event);


    /**
     * Execute a command.  Any errors will be generated at execution time instead
     * of now.
     */
    public void execute();


    /**
     * Return an Element that can be used to write this command to a file.
     */
    public Element externalize();


}
