package eventManager;

import java.util.Enumeration;
import java.util.StringTokenizer;

/** EventTypeCategory represents one or more EventTypes
 * received from an EventSource. Individual Events are identified by an 
 * EventTypeIdentifier (is dynamic - defined by the EventSource producing the event).
 */
final public class EventTypeCategory implements EventType
{
  /**
   * Dotted name whose last three tokens are adapter, category and value: "a.b.c.d" gives adapter
   * "b", category "c", value "d". StringTokenizer skips empty tokens, and names with fewer than
   * three tokens make these getters throw.
   */
  private final String _eventTypeName;
	
  public String getEventTypeName()
  {
    return _eventTypeName;
  }

  public String getEventSourceAdapterName ()
  {
    StringTokenizer tok = new StringTokenizer (_eventTypeName, ".");
    int size = tok.countTokens();
        
    for (int i=0; i < (size - 3); i++)
    {
      tok.nextToken();
    }

    // adapter name is the third token from the end
        
    return tok.nextToken();
  }

  public String getCategoryName ()
  {
    StringTokenizer tok = new StringTokenizer (_eventTypeName, ".");
    int size = tok.countTokens();
        
    for (int i=0; i < (size - 2); i++)
    {
      tok.nextToken();
    }

    // category name is the second token from the end
        
    return tok.nextToken();
  }


  public String getCategoryValue ()
  {
    StringTokenizer tok = new StringTokenizer (_eventTypeName, ".");
    int size = tok.countTokens();
        
    for (int i=0; i < (size - 1); i++)
    {
      tok.nextToken();
    }

    // category value is the last token in the string
        
    return tok.nextToken();
  }


	
  public boolean isCategory()
  {
    return true;
  }
	
  public boolean contains(EventType eventType)
  {
    boolean result = false;

    // Category "ALL" contains every event type, without any descriptor lookup.
    if ( getCategoryName().equals("ALL") )
    {
      result = true;
    }
    else
    {
      String sourceAdapterType = eventType.getEventSourceAdapterName();

      EventSourceDescr esd = 
        EventSourceRegistryImpl.getRegistry().getSourceDescr(sourceAdapterType);

      if (esd != null)
      {
        boolean reachedType = false;

        for (
             Enumeration eventDescrEnum =
               esd.enumerateEventTypes(); 
             eventDescrEnum.hasMoreElements() && !reachedType ;
             )
        {
          EventTypeDescr evtDescr =
            (EventTypeDescr) eventDescrEnum.nextElement();
            
          // Only the first descriptor whose name equals the full event type name is checked.
          if (evtDescr.getName().equals(eventType.getEventTypeName()) )
          {
            reachedType = true;

            String cn = getCategoryName();
            String srcElemPlusCN = sourceAdapterType + "." + cn;

            // Category values are keyed by "adapter.category". A null result, as folder alert
            // descriptors return, never matches.
            String resultCV = evtDescr.getCategoryValue(srcElemPlusCN);

            if (getCategoryValue().equals(resultCV) )
            {
              // categories match!!
              result = true;
            }
          }
        }
      }
    }

    return result;
  }
	
  public void accept(EventElementVisitor ev)
  {
    ev.operation(this); // aspect -visitor - Double Dispatch
  }

  public EventTypeCategory(String name)
  {
    _eventTypeName = name;
  }
}
