package action;

import core.Element;
import core.MapElem;

import eventManager.EventAdapterObject;
import eventManager.EventSinkElement;
import eventManager.EventSinkElementImpl;
import eventManager.EventSourceRegistryImpl;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * CmdBase contains the common code shared by all commands types
 *
 * @see CmdNative
 * @see CmdEmailSmtp
 */
public abstract class CmdBase implements Command
{
    /**
     * Name of the action
     */
    protected String _actionName;

    /**
     * Description of the action
     */
    protected String _actionDescription;

    /**
     * Notes for the action
     */
    protected String _actionNotes;

    /**
       makes a command invoker sink element for this event.
       @param commandSinkUser String which is the user ID to which the sink is associated
       @param commandSinkUserRef String which is the user reference string
       @return event sink element which will invoke the specified command
    */
    public EventSinkElement makeSinkElement(String commandSinkUser,String commandSinkUserRef)
    {
        EventSinkElementImpl sinkElem = null;
        try
        {
            CommandSink sink = new CommandSink(this,commandSinkUser,commandSinkUserRef);
            java.lang.Class[]  cl = { EventAdapterObject.class };
            Method m = sink.getClass().getMethod("invokeCommand",cl);
            sinkElem = new EventSinkElementImpl(sink,m);
        }
        catch(NoSuchMethodException e)
        {
            log.write("action",Severity.ERROR,"Error in makeSinkElement(): ",e);
        }

        return sinkElem;
    }

    // this method walks through the command and makes sure that
    // any keywords that it finds are valid
    /**
     * Checks a string for valid substitution keywords.  It is used
     * by each of the action commands.
     *
     * @param s string to validate
     * @return true if string is acceptable
     * @see CmdNative
     * @see CmdEmailSmtp
     */
    public boolean keywordValidate(String s)
    {
        // test to see that any variables between '${' and '}' have
        //  a 'scope.' portion ie. 'event.count' instead of simply 'count'
        boolean errorFound = false;
        // Accepts a string only if every '${' has a closing '}' and each keyword between them
        // contains a period. For example 'run ${event.count}' passes, while '${count}' and 'x
        // ${event.count' fail. A string with no '${' at all, including an empty one, passes.
        String all = s;

        int startIndex=0, endIndex=0, periodIndex=0;

        // Stops at the first error. startIndex only moves forward past each closing brace, so the
        // loop always ends.
        while((startIndex != -1) && (startIndex < all.length()) && ( !errorFound ))
        {
            startIndex = all.indexOf("${",startIndex);
            if(startIndex != -1)
            {
                // The search for '}' starts after the '${', so '${}' yields an empty keyword,
                // which has no period and is rejected.
                endIndex = all.indexOf("}",startIndex+2);
                if(endIndex != -1)
                {
                    String keyword = all.substring(startIndex+2,endIndex);
                    startIndex = endIndex + 1;

                    // Only the presence of a period is checked, not the scope name, so
                    // '${foo.bar}' passes here and is replaced by N/A later.
                    periodIndex = keyword.indexOf('.');
                    if(periodIndex == -1)
                    {
                        errorFound = true;
                    }
                }
                else
                    errorFound = true;
            }
        }


        return !errorFound;
    }

    // this method substitutes attributes of the
    // event or source for any keywords of the form ${scope.name}
    // that it finds in the command text
    /**
     * Replaces substitution keywords in a string with attributes of
     * the event/source associated with the action to be taken.
     *
     * @param s string with substitution keywords
     * @param object <code>EventAdapterObject</code> event/source object for the action
     * @param user string name of the user performing the action
     * @param useQuotes true if each substituted value should be surrounded by double quotes
     * @param escapeParens true if parentheses should be escaped
     * @return string with substitutions made, or an empty string if a keyword is invalid
     * @see CmdNative
     * @see CmdEmailSmtp
     */
    public String keywordReplace(String s,EventAdapterObject object,String user,boolean useQuotes,boolean escapeParens )
    {
        // Stays empty unless the whole string is processed without error. An invalid keyword, an
        // unclosed '${' or any exception during resolution gives "" rather than a partial result.
        String commandToExecute = "";
        try
        {

            boolean errorFound = false;
            String all = s;

            int startIndex=0,startIndex2=0,endIndex=0,periodIndex=0;

            // no partially substituted string is returned if an error is found

            String keywordBuffer = "";
            // startIndex2 marks the end of the last consumed keyword, which is where the literal
            // text not yet copied begins.
            while((startIndex != -1) && (startIndex < all.length()) && ( !errorFound ))
            {
                startIndex = all.indexOf("${",startIndex);
                if(startIndex != -1)
                {
                    keywordBuffer += all.substring(startIndex2,startIndex);  // append everything thats not a keyword
                    endIndex = all.indexOf("}",startIndex+2);
                    if(endIndex != -1)
                    {
                        String keyword = all.substring(startIndex+2,endIndex);
                        // we have to bump startIndex now so that our search is past the last keyword
                        startIndex = startIndex2 = endIndex + 1;
                        periodIndex = keyword.indexOf('.');
                        if(periodIndex == -1)
                        {
                            errorFound = true;
                        }
                        else
                        {
                            // we have now discovered the scope, and the actual keyword -- now it's
                            // time to attempt to resolve it ...
                            String keywordScope = keyword.substring(0,periodIndex);
                            String keywordExpression = keyword.substring(periodIndex+1);
                            String keywordValue = "";

                            if(keywordScope.equals("action"))
                            {
                                // An expression this scope does not know leaves the value empty,
                                // and it then becomes N/A.
                                if(keywordExpression.equals("name"))
                                    keywordValue = _actionName;
                                else if(keywordExpression.equals("description"))
                                    keywordValue = _actionDescription;
                                else if(keywordExpression.equals("notes"))
                                    keywordValue = _actionNotes;
                                else if(keywordExpression.equals("sourcedata"))
                                {
                                    try
                                    {
                                        // source-data key format is: {adapter-name}.{param-name},
                                        // with the printer adapter's name used as the adapter name
                                        String paramName = object.getEventSourceAdapter().getName();

                                        keywordValue = ActionService.getActionService().getSourceData("PrinterDSA."+paramName);
                                    }
                                    catch(Exception e)
                                    {
                                        log.write("action",Severity.WARNING,"Couldn't get action.sourcedata",e);
                                    }
                                }
                                else if(keywordExpression.equals("timestamp"))
                                {
                                    // Formatted with the default locale and time zone of the JVM.
                                    Date d = Calendar.getInstance().getTime();
                                    keywordValue = (DateFormat.getDateTimeInstance()).format(d);
                                }
                                else if(keywordExpression.equals("user"))
                                {
                                    // Only this exact value, trailing newline included, is
                                    // blanked. It then prints as N/A like any other empty value.
                                    if(user.equals("action_user\n"))
                                        keywordValue = "";
                                    else
                                        keywordValue = user;
                                }
                                else if(keywordExpression.equals("count"))
                                {
                                    try
                                    {
                                        // The key must be built exactly as in
                                        // incrementActionCount, so that the value read is the one
                                        // that was incremented. An event type without a period
                                        // leaves the value empty, which becomes N/A.
                                        String eventType = object.getEventType().getEventTypeName();

                                        int separatorIndex = eventType.indexOf(".");

                                        if(separatorIndex!=-1)
                                        {
                                            // count key format is: {adapter-name}.{param-name}.{type}
                                            String type = eventType.substring(separatorIndex+1);

                                            // For example, adapter name "A", name "B" and event
                                            // type "X.down" give the key "A.B.down".
                                            String key = object.getEventSourceAdapter().getAdapterName() + "." +
                                                         object.getEventSourceAdapter().getName() + "." +
                                                         type;

                                            // The user is part of the lookup, so each user sees
                                            // its own count.
                                            int count = EventSourceRegistryImpl.getRegistry().getActionCount(key, _actionName,user);
                                            keywordValue = Integer.toString(count);
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        log.write("action",Severity.WARNING,"Couldn't get action.count",e);
                                    }
                                }
                                else if(keywordExpression.equals("hostname"))
                                {
                                    try
                                    {
                                        InetAddress ia = InetAddress.getLocalHost();
                                        keywordValue = ia.getHostName();
                                    }
                                    catch(Exception e)
                                    {
                                        log.write("action",Severity.WARNING,"Couldn't get action.hostname",e);
                                    }
                                }
                            }
                            else if(keywordScope.equals("source"))
                            {
                                // An unknown scope matches none of these branches and ends up as
                                // N/A.
                                keywordValue = object.getEventSourceProxy().getSourceData(keywordExpression);
                            }
                            else if(keywordScope.equals("event"))
                            {
                                keywordValue =
                                    object.getEventSourceProxy().getEventData(object.getEventType().getEventTypeName(),
                                                                               keywordExpression);
                            }
                            // Empty and null values become N/A before quoting, so a quoted
                            // argument is never empty. N/A itself is never escaped.
                            if(keywordValue == null || keywordValue.equals(""))
                                keywordValue = "N/A";
                            else if(escapeParens)
                            if(!Parameter.get("action.shellcommand").equals("cmd.exe"))
                            {
                                // escape parentheses, and within the quotes the characters that the shell
                                // still reads there, so that the shell takes them literally
                                int buflen = keywordValue.length();
                                StringBuffer sb = new StringBuffer(buflen);
                                sb.setLength(0);

                                for(int i=0;i<buflen;i++)
                                {
                                    char c = keywordValue.charAt(i);
                                    // With quotes, the value a(b)$c becomes a\(b\)\$c. Without
                                    // quotes, only the parentheses are escaped.
                                    if((c == '(') || (c == ')') || (useQuotes && "\"$`\\".indexOf(c) != -1))
                                    {
                                        sb.append('\\');
                                        sb.append(c);
                                    }
                                    else
                                        sb.append(c);
                                }
                                keywordValue = sb.toString();
                            }
                            if(useQuotes)
                            {
                                // surround the substituted value with double quotes so that
                                // values with embedded spaces stay one argument
                                keywordBuffer += "\"";
                            }
                            keywordBuffer += keywordValue;
                            if(useQuotes)
                            {
                                keywordBuffer += "\"";
                            }
                        }
                    }
                    else
                    {
                        errorFound = true;
                    }
                }
                else
                {
                    // No further '${' was found, so the rest of the text is copied and the loop
                    // ends.
                    keywordBuffer += all.substring(startIndex2);
                }
            }

            if(!errorFound)
                commandToExecute = keywordBuffer;
        }
        catch(Exception e)
        {
            log.write("action",Severity.ERROR,"Exception in keywordReplace",e);
        }

        return commandToExecute;
    }


    public void incrementActionCount(String user, EventAdapterObject object)
    {
        // the "user" is part of the entry so that action counts
        // are independent for each "user"
        String eventType = object.getEventType().getEventTypeName();

        // Event types without a period are never counted. The text after the first period is the
        // type, so "a.b.c" gives "b.c".
        int separatorIndex = eventType.indexOf(".");

        if(separatorIndex!=-1)
        {
            // count key format is: {adapter-name}.{param-name}.{type}
            String type = eventType.substring(separatorIndex+1);

            // Must match the key read by the count keyword in keywordReplace.
            String key = object.getEventSourceAdapter().getAdapterName() + "." +
                         object.getEventSourceAdapter().getName() + "." +
                         type;

            EventSourceRegistryImpl.getRegistry().incrementActionCount(key, _actionName,user);
        }
    }

    /**
     * Prepares the action for the given user and event and hands it
     * over for execution.
     *
     * @param user string for the user account
     * @param object <code>EventAdapterObject</code> associated with the action
     * @see CmdNative
     * @see CmdEmailSmtp
     */
    public abstract void exec(String user, EventAdapterObject object);

    /**
     * Executes an action prepared by <code>exec</code>.
     *
     * @see CmdNative
     * @see CmdEmailSmtp
     */
    public abstract void execute();

    /**
     * Put the action and associated parameters into a <code>MapElem</code>
     * for interchange.
     *
     * @return MapElem containing the command's parameters
     * @see CmdNative
     * @see CmdEmailSmtp
     */
    public abstract Element externalize();

    /**
     * The shown subclasses return true only if their keyword-bearing strings pass keywordValidate.
     */
    public abstract boolean validate();
    /**
     * The shown subclasses put only configured fields here, without the expanded values that
     * externalize carries.
     */
    public abstract MapElem makeMapElem();
}
