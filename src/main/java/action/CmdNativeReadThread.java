package action;

import java.io.InputStream;

import logging.Severity;
import logging.log;

/**
 * This class exists in order to empty buffers of processes executed by
 * <CODE>action.CmdNative</CODE>; the captured output is logged.
 *
 * @see CmdNative
 */
class CmdNativeReadThread extends Thread
{
    private InputStream in;

    private final CmdNative command;
    public void run()
    {
        try
        {
            String retString = "";

            int c=0;
            // Reads until end of stream. Each byte becomes one char, so multibyte text is not
            // decoded.
            while ((c = in.read())!=-1)
            {
                retString += ((char)c);
            }

            // The output is logged once, after the stream ends.
            log.write("action.commandExecution",Severity.INFORMATION,"\nCommand:\n"+command._expandedCommandLine+"\nOutput:\n"+retString);
        }
        catch (Exception e)
        {
            // Read errors go to standard error, not to the log.
            e.printStackTrace(System.err);
        }
    }

    CmdNativeReadThread(CmdNative c,InputStream in)
    {
        this.command = c;
        this.in = in;
    }
}
