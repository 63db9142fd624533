package action;

import core.Element;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import eventManager.EventAdapterObject;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * CmdNative executes system commands containing the substitution macros.
 * When an action is to be executed it constructs a <code>CmdNative</code>,
 * creates a process for it to be executed in, and a thread to do something with the output.
 */
public class CmdNative extends CmdBase
{
    /**
     * _commandLine is derived from path and parameters in the constructor and is never
     * externalized itself.
     */
    private String _path;
    private String _parameters;
    private String _commandLine;
    String _expandedCommandLine = "";

    public MapElem makeMapElem()
    {
        MapElem e = new MapElem();
        e.addChild("type",new StringElem("CmdNative"));
        e.addChild("path",new StringElem(_path));
        e.addChild("parameters",new StringElem(_parameters));
        return e;
    }

    public boolean validate()
    {
        // Validates the combined line, so keywords in the path are checked as well.
        return keywordValidate(_commandLine);
    }


    /**
     * Counts the action for an active event, expands the keywords of the
     * command line and queues a copy of this command for execution.
     *
     * @param user string for the user account
     * @param object <code>EventAdapterObject</code> associated with the action
     * @see CmdEmailSmtp
     */
    public void exec(String user, EventAdapterObject object)
    {
        // There is no catch here, so an exception, such as a null state, reaches the caller and
        // nothing is queued. Only ACTIVE events are counted.
        if(object.getEventSourceProxy().getEventData(object.getEventType().getEventTypeName(),"state").equals("ACTIVE"))
            incrementActionCount(user,object);
        // Quoting and escaping are on, so each substituted value becomes one shell argument that
        // the shell takes literally.
        _expandedCommandLine = keywordReplace(_commandLine,object,user,true,true);

        ActionService actionSvc = ActionService.getActionService();
        MapElem me = (MapElem)externalize();
        actionSvc.addCommandToExecutor(new CmdNative(me));
    }


    /**
     * Execute native system commands.  When an action is to be executed this method
     * creates a process for it to be executed in, and a thread to do something
     * with the output.
     *
     * @see CmdEmailSmtp
     */

    public void execute()
    {
        try
        {
            log.write("action.commandExecution",Severity.INFORMATION,"\nCmdNative.execute(" + _expandedCommandLine + ")");
            // the expanded command line is run through the configured shell
            String cmd[] = new String[3];
            // The array form keeps Runtime.exec from splitting the line, and the shell receives
            // the whole expanded line as one argument after its parameter.
            cmd[0] = Parameter.get("action.shellcommand");
            cmd[1] = Parameter.get("action.shellparam");
            cmd[2] = _expandedCommandLine;
            Process p = Runtime.getRuntime().exec(cmd);

            // Both streams are drained at the same time, so a full pipe cannot block the process.
            Thread t1 = new CmdNativeReadThread(this,p.getErrorStream());
            t1.start();
            Thread t2 = new CmdNativeReadThread(this,p.getInputStream());
            t2.start();

            p.waitFor();
            // The joins follow waitFor, so all output is logged before execute returns.
            t1.join();
            t2.join();
        }
        catch (Exception e)
        {
            log.write("action",Severity.ERROR,"\nCommand:\n" + _expandedCommandLine + "\nError:\n",e);
        }
    }

    /**
     * Put the action and associated parameters into a <code>MapElem</code>
     * for interchange.
     *
     * @return MapElem describing the <code>CmdNative</code>
     * @see CmdEmailSmtp
     */
    public Element externalize()
    {
        MapElem me = new MapElem();

        me.addChild("actionName",new StringElem(_actionName));
        me.addChild("actionDescription",new StringElem(_actionDescription));
        me.addChild("actionNotes",new StringElem(_actionNotes));

        me.addChild("type",new StringElem("CmdNative"));
        me.addChild("path",new StringElem(_path));
        me.addChild("parameters",new StringElem(_parameters));
        // This key has a leading underscore and must match the one the constructor reads.
        me.addChild("_expandedCommandLine",new StringElem(_expandedCommandLine));
        return me;
    }


    /**
     * Constructs a <code>CmdNative</code> by duplicating
     * all the necessary components related to taking an action from the
     * MapElem passed in.
     *
     * @param me MapElem containing the necessary arguments
     * @see CmdEmailSmtp
     */
    public CmdNative(MapElem me)
    {
        try
        {
            this._actionName=((StringElem)me.getChild("actionName")).stringValue();
            this._actionDescription=((StringElem)me.getChild("actionDescription")).stringValue();
            this._actionNotes=((StringElem)me.getChild("actionNotes")).stringValue();

            this._path=((StringElem)me.getChild("path")).stringValue();
            this._parameters=((StringElem)me.getChild("parameters")).stringValue();
            // Built only when both path and parameters were present.
            this._commandLine=_path+" "+_parameters;
            // Below is the optional field
            if(me.hasChild("_expandedCommandLine"))
                this._expandedCommandLine=((StringElem)me.getChild("_expandedCommandLine")).stringValue();
        }
        catch (NoSuchElementException  ex)
        {
            // Any missing required field is logged here, and it and the fields after it stay null.
            log.write("action",Severity.INFORMATION,"CmdNative.CmdNative(MapElem) - child missing from MapElem: ",ex);
        }
    }
}
