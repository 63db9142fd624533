package eventManager;

/** EventTypeDescr describes an event type and its category values.
 */
public interface EventTypeDescr
{	
	/** return a string identifier for this event type */
	abstract public String getName();

  /**
   * elementName is the "adapter.category" key built by EventTypeCategory.contains.
   */
  public void setCategoryValue(String elementName, String value);
  public String getCategoryValue(String elementName);
}
