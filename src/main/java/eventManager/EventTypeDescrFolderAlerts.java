package eventManager;

/** Event type description for folder alerts; it keeps no category values.
 */
final public class EventTypeDescrFolderAlerts implements EventTypeDescr
{
  /**
   * Keeps no category values, so only an "ALL" category can contain these event types.
   */
  private String _name;
	
  public String getName()
  {
    return _name;
  }

  public void setCategoryValue(String elementName, String value) {
  }

  public String getCategoryValue(String elementName) {
    return null;
  }
  
  public EventTypeDescrFolderAlerts(String name)
  {
    _name = name;
  }
}
