/*
 * Describes one printer event type by name and keeps a map from element name to category value.
 * EventTypeCategory.contains reads it with keys like "printer.status".
 */
package eventManager;

import java.util.Hashtable;

/** Event type description for printer DSA events, with a map of category values.
 */
final public class EventTypeDescrPrinterDSA implements EventTypeDescr
{
  private String _name;

  private Hashtable  _categoryValueMap = new Hashtable();
	
  public String getName()
  {
    return _name;
  }

  public void setCategoryValue(String elementName, String value)
  {
    synchronized (_categoryValueMap)
    {
      _categoryValueMap.put(elementName, value);
    }
  }

  public String getCategoryValue(String elementName)
  {
    String stringResult;

    synchronized (_categoryValueMap)
    {
      // A name never set returns null.
      stringResult = (String) _categoryValueMap.get(elementName);
    }

    return stringResult;
  }
  
  public EventTypeDescrPrinterDSA(String name)
  {
    _name = name;
  }
}
