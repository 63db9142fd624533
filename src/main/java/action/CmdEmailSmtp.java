package action;

import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SimpleSMTPHeader;

import core.Element;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import eventManager.EventAdapterObject;

import java.io.Writer;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * CmdEmailSmtp is an emailer implemented using the ORO NetComponents
 * SMTP classes
 */
public class CmdEmailSmtp extends CmdBase
{
    /**
     * The raw fields hold keywords. The expanded ones are filled by exec and reach the queued copy
     * through externalize. _from, _to and _server have no default and stay null if the constructor
     * fails before them.
     */
    private String _from;
    private String _to;
    private String _expandedTo = "";
    private String _ccList = "";
    private String _expandedCcList = "";
    private String _subject = "";
    private String _expandedSubject = "";
    private String _body = "";
    private String _expandedBody = "";
    private String _server;

    /**
     * Holds configured fields only. Action name, description, notes and expanded values are
     * carried by externalize instead.
     */
    public MapElem makeMapElem()
    {
        MapElem e = new MapElem();
        e.addChild("type",new StringElem("CmdEmailSmtp"));
        e.addChild("from",new StringElem(_from));
        e.addChild("to",new StringElem(_to));
        e.addChild("ccList",new StringElem(_ccList));
        e.addChild("subject",new StringElem(_subject));
        e.addChild("body",new StringElem(_body));
        e.addChild("server",new StringElem(_server));

        return e;
    }

    public boolean validate()
    {
        // All four keyword fields must pass. The sender and server are not checked.
        return ( keywordValidate(_subject) && keywordValidate(_body)  &&
                 keywordValidate(_to)      && keywordValidate(_ccList));
    }


    /**
     * Counts the action for an active event, expands the keywords of the
     * recipients, subject and body and queues a copy of this command
     * for sending.
     *
     * @param user string for the user account
     * @param object <code>EventAdapterObject</code> associated with the action
     * @see CmdNative
     */
    public void exec(String user, EventAdapterObject object)
    {
        log.write("action.commandExecution",Severity.INFORMATION,"CmdEmailSmtp.exec()");
        try
        {
            // Only ACTIVE events are counted. A null state throws, the catch below logs it, and
            // nothing is queued.
            if(object.getEventSourceProxy().getEventData(object.getEventType().getEventTypeName(),"state").equals("ACTIVE"))
                incrementActionCount(user,object);
            // Neither quoting nor escaping is applied, so values are inserted as is. An invalid
            // keyword turns the whole field into "".
            _expandedTo = keywordReplace(_to, object,user,false,false);
            _expandedCcList = keywordReplace(_ccList,object,user,false,false);
            _expandedSubject = keywordReplace(_subject, object,user,false,false);

            String actualBody = _body;
            //Footer appended to all outbound email
            String footerStr = Parameter.get("action.email.footer");
            if(footerStr!=null && !footerStr.equals(""))
            {
                //Replace the parens with curly braces in the footer message,
                //so that the macros get expanded correctly:
                footerStr = footerStr.replace('(','{');
                // For example "$(event.x)" becomes "${event.x}". Every parenthesis in the footer
                // is converted, plain text ones included.
                footerStr = footerStr.replace(')','}');
                // The footer is appended before expansion so that its keywords are replaced too.
                // _body itself stays without the footer.
                actualBody = actualBody + "\n\n" + footerStr;
            }
            _expandedBody = keywordReplace(actualBody, object,user,false,false);

            ActionService actionSvc = ActionService.getActionService();
            // queue a copy of the expanded command for execution
            MapElem me = (MapElem)externalize();
            // A fresh copy is queued, so the next exec on this instance, which overwrites the
            // expanded fields, cannot change what this copy sends.
            actionSvc.addCommandToExecutor(new CmdEmailSmtp(me));
        }
        catch (Exception e)
        {
            log.write("action",Severity.ERROR,"CmdEmailSmtp.exec() - exception:\n",e);
        }
    }

    /**
     * Send an email by connecting directly to an SMTP server, and all the needed
     * headers and data.
     *
     * @see CmdNative
     */

    public void execute()
    {
        SMTPClient client = new SMTPClient();
        try
        {
            // the header names only the first 'to' address; all of them
            // are added as recipients below

            String tempTo = ((new StringTokenizer(_expandedTo,",")).nextToken()).trim();

            SimpleSMTPHeader sh = new SimpleSMTPHeader(_from,tempTo,_expandedSubject);

            StringTokenizer st = new StringTokenizer(_expandedCcList,",");
            String cc;
            while(st.hasMoreTokens())
            {
                cc = (st.nextToken()).trim();
                // This only adds the CC header. The envelope recipients are added after the sender
                // is set.
                sh.addCC(cc);
            }

            client.connect(_server);

            boolean status=false;
            // The greeting reply is checked right after connect, and any non-positive code ends
            // the attempt.
            if(!SMTPReply.isPositiveCompletion(client.getReplyCode()))
            {
                client.disconnect();
                log.write("action",Severity.ERROR, "\nCmdEmailSmtp: SMTP server refused connection.");
                return;
            }
            else
            {
                // login() sends HELO. It must succeed before the sender and recipients are given.
                status = client.login();
                if(status)
                {
                    status = client.setSender(_from);
                    if(status)
                    {
                        // set the recipients:
                        st = new StringTokenizer(_expandedTo,",");
                        String iAddress;
                        while(st.hasMoreTokens())
                        {
                            iAddress = (st.nextToken()).trim();
                            // A rejected recipient is logged, and the send continues with the
                            // remaining addresses.
                            if(!client.addRecipient(iAddress))
                                log.write("action.commandExecution",Severity.ERROR,"CmdEmailSmtp: Error adding 'To' recipients");
                        }
                        st = new StringTokenizer(_expandedCcList,",");
                        while(st.hasMoreTokens())
                        {
                            iAddress = (st.nextToken()).trim();
                            if(!client.addRecipient(iAddress))
                                log.write("action.commandExecution",Severity.ERROR,"CmdEmailSmtp: Error adding 'CC' recipients");
                        }
                        //  get data input stream writer:
                        Writer writer = client.sendMessageData();
                        if(writer != null)
                        {

                            //  write the entire message header:
                            writer.write(sh.toString());
                            //  write the entire message body:
                            writer.write(_expandedBody);
                            //  close the input stream:
                            writer.close();
                            //  complete the pending command:
                            status = client.completePendingCommand();
                        }
                        else
                            log.write("action.commandExecution",Severity.ERROR,"CmdEmailSmtp: sendMessageData() returned null");
                    }
                    else
                        log.write("action.commandExecution",Severity.ERROR ,"CmdEmailSmtp: setSender() error");
                    // Runs after any successful login, whether or not the message was sent.
                    client.logout();
                }
                else
                    log.write("action.commandExecution",Severity.ERROR,"CmdEmailSmtp: login() error");
                client.disconnect();
                log.write("action.commandExecution",Severity.INFORMATION,"CmdEmailSmtp.execute() - *** SENT ***");
            }
        }
        catch (Exception ex)
        {
            // Errors while disconnecting are ignored, so the original exception is the one logged.
            try { client.disconnect(); }
            catch(Exception e){}
            log.write("action", Severity.ERROR, "\nCmdEmailSmtp\nError:\n" , ex);
        }
    }

    /**
     * Put all the paramaters necessary to log an action into a MapElem for
     * transfering to other processes or archival.
     *
     * @return MapElem describing the <code>CmdEmailSmtp</code>
     * @see CmdNative
     */
    public Element externalize()
    {
        // Carries both raw and expanded fields. The keys must match those the constructor reads.
        MapElem me = new MapElem();

        me.addChild("actionName",new StringElem(_actionName));
        me.addChild("actionDescription",new StringElem(_actionDescription));
        me.addChild("actionNotes",new StringElem(_actionNotes));
        me.addChild("type",new StringElem("CmdEmailSmtp"));
        me.addChild("from",new StringElem(_from));
        me.addChild("to",new StringElem(_to));
        me.addChild("expandedTo",new StringElem(_expandedTo));
        me.addChild("ccList",new StringElem(_ccList));
        me.addChild("expandedCcList",new StringElem(_expandedCcList));
        me.addChild("subject",new StringElem(_subject));
        me.addChild("expandedSubject",new StringElem(_expandedSubject));
        me.addChild("body",new StringElem(_body));
        me.addChild("expandedBody",new StringElem(_expandedBody));
        me.addChild("server",new StringElem(_server));

        return me;
    }


    /**
     * Constructs a <code>CmdEmailSmtp</code> by duplicating
     * all the necessary components related to taking an action from the
     * MapElem passed in.
     *
     * @param me MapElem containing the necessary arguments
     * @see CmdNative
     */
    public CmdEmailSmtp(MapElem me)
    {
        // Required fields are read in this order. The first missing one throws, is logged, and
        // leaves it and all later fields unset. Optional fields keep their "" defaults.
        try
        {
            this._actionName=((StringElem)me.getChild("actionName")).stringValue();
            this._actionDescription=((StringElem)me.getChild("actionDescription")).stringValue();
            this._actionNotes=((StringElem)me.getChild("actionNotes")).stringValue();
            this._from=((StringElem)me.getChild("from")).stringValue();
            this._to=((StringElem)me.getChild("to")).stringValue();
            this._subject=((StringElem)me.getChild("subject")).stringValue();
            this._body=((StringElem)me.getChild("body")).stringValue();
            this._server=((StringElem)me.getChild("server")).stringValue();
            // Below are the optional fields
            if(me.hasChild("expandedTo"))
                this._expandedTo=((StringElem)me.getChild("expandedTo")).stringValue();
            if(me.hasChild("ccList"))
                this._ccList=((StringElem)me.getChild("ccList")).stringValue();
            if(me.hasChild("expandedCcList"))
                this._expandedCcList=((StringElem)me.getChild("expandedCcList")).stringValue();
            if(me.hasChild("expandedSubject"))
                this._expandedSubject=((StringElem)me.getChild("expandedSubject")).stringValue();
            if(me.hasChild("expandedBody"))
                this._expandedBody=((StringElem)me.getChild("expandedBody")).stringValue();
        }
        catch (NoSuchElementException  ex)
        {
            log.write("action",Severity.ERROR,"CmdEmailSmtp.CmdEmailSmtp(MapElem) - child missing from MapElem: ",ex);
        }
    }
}
