/*
 * Lifecycle operation for the action service, dispatched on a method name taken from the
 * constructor's parameter list rather than from eval's. start and startup restore settings from
 * the service data's "persistedData" child through ActionService.internalize. stop and shutdown
 * replace that child with a fresh ActionService.externalize result. Both hand their work to the
 * current Task with invokeBlocking, while reset, persist and run return NullElem with no other
 * effect.
 */
package services.action;

import action.ActionService;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;
import core.Task;

import logging.Severity;
import logging.log;

public class Service extends OperationElem
{
	private static final String LoggingId = "services.action";
	private static final String MsgMethod = "Action: invoking- ";
	private static final String MsgRunMethod = "Action: invoking run";
	
	public Element eval (Element theContext, ListElem theParameters) throws ObjectStoreException
	{
		// The name is lowercased, so "Stop" and "STOP" both match; unknown names give NullElem.
		String method = _parameters.getChild(0).stringValue().toLowerCase();
		log.write(LoggingId, Severity.INFORMATION, MsgMethod + method);
		
		if (method.equals("startup"))
			return startup(theContext, theParameters);
		else if (method.equals("start"))
			return start(theContext, theParameters);
		else if (method.equals("stop"))
			return stop(theContext, theParameters);
		else if (method.equals("shutdown"))
			return stop(theContext, theParameters);
		else if (method.equals("reset"))
			return reset(theContext, theParameters);
		else if (method.equals("persist"))
			return persist(theContext, theParameters);
		else if (method.equals("run"))
			return run(theContext, theParameters);
		else
		    return NullElem.getInstance();
	}
	
	private Element startup (Element context, ListElem parameters)
	{
		return start(context, parameters);
	}
	
	private Element start (final Element context, ListElem parameters)
	{
		final Element data = services.Service.getServiceData(context);
		// A one-element array lets the anonymous Runnable report failure, since it can only
		// capture final locals. It starts true, so start also reports TRUE when nothing was
		// persisted.
		final boolean[] restored = { true };
		
		if (data.hasChild("persistedData")) {
			// restore persisted settings on the current task and wait for completion
		    Task currentTask = Task.getCurrentTask();
		    currentTask.invokeBlocking (
	        	new Runnable() {
		        	public void run() {
		        		try {
		        			ActionService.getActionService().internalize(data.getChild("persistedData"));
		        		} catch (Exception e) {
		        			restored[0] = false;
		        			log.write(LoggingId, Severity.ERROR, "Action: persisted settings not restored", e);
		        		}
		        		return;
		        	}
			        	
		        });
		}
		// Reading the flag here relies on invokeBlocking having run the Runnable before it
		// returns.
		return restored[0] ? BooleanElem.TRUE : BooleanElem.FALSE;
	}

	private Element stop (final Element context, ListElem parameters)
	{
		final Element data = services.Service.getServiceData(context);

        // persist current settings, replacing the old ones once the new ones are made
		    
		// dispatch to this thread and wait for response
		Task currentTask = Task.getCurrentTask();
		currentTask.invokeBlocking (
		    	new Runnable() {
		    	public void run() {
		    		try {
				    	Element persisted = ActionService.getActionService().externalize();
				    	// The old child is removed only after externalize succeeds, so a failure
				    	// leaves the previous settings in place.
				    	if (data.hasChild("persistedData"))
				    		data.removeChild("persistedData");
				    	data.addChild("persistedData", persisted);
				    } catch (Exception e) {
				    	log.write(LoggingId, Severity.ERROR, "Action: settings not persisted", e);
				    }
				    return;
		    	}
		    	});

		return NullElem.getInstance();
	}
	
	
	private Element shutdown (Element context, ListElem parameters)
	{
		stop(context, parameters);
		return NullElem.getInstance();
	}
	
	private Element reset (Element context, ListElem parameters)
	{
		return NullElem.getInstance();
	}
	
	private Element persist (Element context, ListElem parameters)
	{
		return NullElem.getInstance();
	}
	
	private Element run (Element context, ListElem parameters)
	{
		log.write(LoggingId, Severity.INFORMATION, MsgRunMethod);
		return NullElem.getInstance();
	}
	
	public Service (ListElem theParameters)
	{
		// These parameters, not those passed to eval, choose the method, so an instance keeps
		// running the method it was built with.
		_parameters = theParameters;
	}
	
	private ListElem _parameters;
}
