/*
 * Single, non-category event type identified by its dotted name; contains matches only an
 * identical name.
 */
package eventManager;

import java.util.StringTokenizer;

public final class EventTypeImpl implements EventType
{
	private final String _eventTypeName;
	
	public String getEventTypeName()
	{ return _eventTypeName; }

  public String getEventSourceAdapterName ()
  {
    StringTokenizer tok = new StringTokenizer (_eventTypeName, ".");
    int size = tok.countTokens();
        
    // Example: "a.printer.jam" has three tokens, so one is skipped and "printer" is returned. A
    // one-token name returns that token, and an empty name makes nextToken throw
    // NoSuchElementException.
    for (int i=0; i < (size - 2); i++)
    {
      tok.nextToken();
    }

    // adapter name is the second token from the end
        
    return tok.nextToken();
  }


	public boolean isCategory()
	{ return false; }
	
	public boolean contains(EventType eventType)
	{
    boolean result = false;

    if (eventType.getEventTypeName().equals(getEventTypeName() ) )
    {
      result = true;
    }

    return result;
  }
	
	public void accept(EventElementVisitor ev)
	{ ev.operation(this); }

	public EventTypeImpl(String name)
	{ _eventTypeName = name; }
}
