/*
 * Runs a command on a remote host over the BSD rexec protocol when an event fires. exec fills
 * event keywords into the stored path-and-parameters template, snapshots the whole command through
 * externalize into a fresh CmdRexec, and queues that copy on the ActionService executor. execute
 * later runs on the copy: it connects, sends the expanded line with the stored user and password,
 * logs the remote output and disconnects. makeMapElem and externalize produce the map form that
 * the map constructor reads back, but only externalize carries the action name, description, notes
 * and expanded line.
 */
package action;

import org.apache.commons.net.bsd.RExecClient;

import core.Element;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import eventManager.EventAdapterObject;

import java.io.InputStream;

import logging.Severity;
import logging.log;

public class CmdRexec extends CmdBase
{
	private String _hostname;
	private String _username;
	private String _password;
	private String _path;
	private String _parameters;
	/**
	 * Keyword template built by the constructor as path, one space, then parameters, so path
	 * /usr/bin/report with parameters -d x gives "/usr/bin/report -d x"; it is not changed
	 * afterwards and is what validate and exec work from.
	 */
	private String _commandLine;

	/**
	 * Command line after keyword replacement; it stays empty until exec fills it or the map
	 * constructor reads it back, and it is read by execute and by the output logger thread.
	 */
	String _expandedCommandLine = "";

    /**
     * Return a MapElem that represents this command.
     */
	public MapElem makeMapElem()
	{
		// Holds only the configuration keys; unlike externalize it leaves out the action name,
		// description, notes and expanded line.
		MapElem mapElem = new MapElem();
		mapElem.addChild("type", new StringElem("CmdRexec"));
		mapElem.addChild("hostname", new StringElem(_hostname));
		mapElem.addChild("username", new StringElem(_username));
		mapElem.addChild("password", new StringElem(_password));
		mapElem.addChild("path", new StringElem(_path));
		mapElem.addChild("parameters", new StringElem(_parameters));
		return mapElem;
	}


    /**
     * return true if the command is valid, false otherwise.
     */
	public boolean validate()
	{
		// Validation works on the unexpanded template, not on any expanded line.
		return keywordValidate(_commandLine);
	}


    /**
     * Execute a command.
     *
     * @param event An EventAdapterObject containing event information.
     */
    public void exec(String eventSinkUser, EventAdapterObject event)
    {
        // If the event is ACTIVE then increment the count.
        if (event.getEventSourceProxy()
                          .getEventData(event.getEventType().getEventTypeName(), "state")
            .equals("ACTIVE"))
        {
            incrementActionCount(eventSinkUser, event);
        }
        // The command will be queued for execution.  Any errors will be generated
        // at execution time instead of now.

        // Obtain an expanded command line, replacing keywords with event data if applicable.
        _expandedCommandLine = keywordReplace(_commandLine, event, eventSinkUser, true, true);

        ActionService actionService = ActionService.getActionService();
        // The expansion above must be stored before externalize runs, because externalize copies
        // _expandedCommandLine into the map. Queueing a copy gives each run its own expanded line,
        // so a later event that re-expands on this instance does not change a command already
        // waiting in the executor.
        MapElem mapElem = (MapElem)this.externalize();
        actionService.addCommandToExecutor(new CmdRexec(mapElem));
    }


    /**
     * Execute the remote command.
     */
    public void execute()
    {
        try
        {
            // Write the command to be executed to the log.
            log.write("action.commandExecution", Severity.INFORMATION, "\nCmdRexec.execute("+_expandedCommandLine+")");

            // A new client is made for each run, so no connection state carries over between runs.
            RExecClient client = new RExecClient();
            try
            {
                client.connect(_hostname);
                try
                {
                    client.rexec(_username, _password, _expandedCommandLine);
                }
                catch (Exception e)
                {
                    // When rexec fails, the connection is closed (any close error is ignored)
                    // before logging and returning, so nothing is read from the stream.
                    try { client.disconnect(); }
                    catch(Exception ex){}
                    log.write("action", Severity.ERROR, "\nError executing remote command.\nCommand:\n"+_expandedCommandLine+"\nError:\n"+e);
                    return;
                }
            }
            catch (Exception e)
            {
                // Reached when connect throws; no disconnect is attempted on this path.
                log.write("action", Severity.ERROR, "Error connecting to server "+_hostname+":\n"+e);
                return;
            }

            // The client's input stream carries the remote command's output.
            final InputStream output = client.getInputStream();
            Thread writeLogLocal = new Thread()
            {
                // Collect the remote output and log it once the stream has ended.
                public void run()
                {
                    try
                    {
                        String logLocal = "";
                        int c;
                        while ((c = output.read()) != -1)
                        {
                            // Each byte read becomes one char, and the text is built up by
                            // repeated concatenation until the stream returns -1.
                            logLocal = logLocal + (char)c;
                        }
                        log.write("action.commandExecution", Severity.INFORMATION, "\nCommand:\n"+_expandedCommandLine+"\nOutput:\n"+logLocal);
                    }
                    catch (Exception e){e.printStackTrace(System.err);}
                }
            };
            writeLogLocal.start();
            // join blocks until the reader thread finishes, so disconnect only happens after the
            // whole output has been read and logged.
            writeLogLocal.join();
            try {
                // A failure to disconnect is only logged as a warning.
                client.disconnect();
            }
            catch (Exception e)
            {
                log.write("action", Severity.WARNING, "Error disconnecting from server "+_hostname+":\n"+e);
            }
        }
        catch (Exception e)
        {
            // Catches what the inner handlers do not, such as an interruption of join, and logs it
            // with the command line.
            log.write("action", Severity.ERROR, "\nCommand:\n"+_expandedCommandLine+"\nError:\n", e);
        }
	}


    /**
     * Return an Element that represents this command.
     */
    public Element externalize()
	{
		MapElem mapElem = new MapElem();
        mapElem.addChild("actionName", new StringElem(_actionName));
        mapElem.addChild("actionDescription", new StringElem(_actionDescription));
        mapElem.addChild("actionNotes", new StringElem(_actionNotes));
		mapElem.addChild("type", new StringElem("CmdRexec"));
		mapElem.addChild("hostname", new StringElem(_hostname));
		mapElem.addChild("username", new StringElem(_username));
		mapElem.addChild("password", new StringElem(_password));
		mapElem.addChild("path", new StringElem(_path));
		mapElem.addChild("parameters", new StringElem(_parameters));
		mapElem.addChild("_expandedCommandLine", new StringElem(_expandedCommandLine));

		return mapElem;
	}


    /**
     * A constructor that creates an object based on the supplied MapElem.
     */
	public CmdRexec(MapElem mapElem)
	{
		// Fields are read in order; if a lookup throws NoSuchElementException, that field and
		// every later one, including _commandLine, stay unset and the error is only logged.
		try
		{
            _actionName = ((StringElem) mapElem.getChild("actionName")).stringValue();
            _actionDescription = ((StringElem) mapElem.getChild("actionDescription")).stringValue();
            _actionNotes = ((StringElem) mapElem.getChild("actionNotes")).stringValue();
            _hostname = ((StringElem) mapElem.getChild("hostname")).stringValue();
            _username = ((StringElem) mapElem.getChild("username")).stringValue();
            _password = ((StringElem) mapElem.getChild("password")).stringValue();
            _path = ((StringElem) mapElem.getChild("path")).stringValue();
            _parameters = ((StringElem) mapElem.getChild("parameters")).stringValue();
            _commandLine = _path + " " + _parameters;
			// The expanded line is optional: maps from externalize contain it, so a queued copy
			// keeps the line exec expanded; otherwise it stays empty.
			if (mapElem.hasChild("_expandedCommandLine"))
			{
            	_expandedCommandLine = ((StringElem) mapElem.getChild("_expandedCommandLine")).stringValue();
			}
		}
		catch (NoSuchElementException e)
		{
			log.write("action", Severity.ERROR, "CmdRexec.CmdRexec(MapElem) - child missing from MapElem: ", e);
		}
	}


}
