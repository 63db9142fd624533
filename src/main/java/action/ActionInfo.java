package action;

import core.Element;
import core.MapElem;
import core.StringElem;

//-----------------------------------------------------------------------
//<code>ActionInfo</code> contains basic information about an Action.
//The member fields and methods are as follows.
//
//<p><b>Interface</b>
//<pre>
//public String getName();
//public void setName(String name);
//
//public String getDescription();
//public void setDescription(String description);
//
//public String getNotes();
//public void setNotes(String notes);
//
//public boolean isPublic();
//public void setPublic(boolean isPublic);
//
//public Element externalize();
//</pre>
//
//<p><b>External representation</b>
//
//<pre>
//	_name        =  <StringElem name="_name"> "name" </StringElem>
//	_description =  <StringElem name="_description"> "description" </StringElem>
//	_notes       =  <StringElem name="_notes"> "notes" </StringElem>
//	_isPublic    =  <StringElem name="_isPublic"> "true or false" </StringElem>
//
//</pre>
//
//@see	action.Action
//-----------------------------------------------------------------------

public class ActionInfo
{
    //private attributes 
    
    private String	_name;
    /**
     * _description and _notes stay null after the name-and-flag constructor until they are set,
     * and externalize writes them as they are.
     */
    private String	_description;
    private String	_notes;
    private boolean	_isPublic;
    
    //--------------------------------------------------------------------
    // Accessors and Mutators [Name]
    //--------------------------------------------------------------------

    public String getName()
      {
        return(_name);
      }

    public void setName(String name)
      {
        _name = name;
      }

    //--------------------------------------------------------------------
    // Accessors and Mutators [Description]
    //--------------------------------------------------------------------

    public String getDescription()
      {
        return(_description);
      }
      
    public void setDescription(String description)
      {
        _description = description;
      }

    //--------------------------------------------------------------------
    // Accessors and Mutators [Notes]
    //--------------------------------------------------------------------

    public String getNotes()
      {
        return(_notes);
      }
      
    public void setNotes(String notes)
      {
        _notes = notes;
      }

    //--------------------------------------------------------------------
    // Accessors and Mutators [IsPublic]
    //--------------------------------------------------------------------
    
    public boolean isPublic()
      {
        return(_isPublic);
      }
      
    public void setPublic(boolean isPublic)
      {
        _isPublic = isPublic;
      }

    //--------------------------------------------------------------------
    // Externalize
    //--------------------------------------------------------------------
  
    public Element externalize()
      {

        // Keys match those read by the map constructor, so the output loads back into an equal
        // ActionInfo.
        MapElem elem   = new MapElem();
 
        elem.addChild("_name",new StringElem(_name));
        elem.addChild("_description",new StringElem(_description));
        elem.addChild("_notes",new StringElem(_notes));
        // The flag is stored as the text "true" or "false".
        if(_isPublic == true){
            elem.addChild("_isPublic",new StringElem("true"));
        }
        else{
            elem.addChild("_isPublic",new StringElem("false"));
        }
        
        return(elem);
      }

    //--------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------
    //--------------------------------------------------------------------
    // Constructor 1
    //
    //	Create internal representation from a name and the public flag.
    //--------------------------------------------------------------------
    
    public ActionInfo(String nameIn,boolean isPublicIn)
      {
    
        // Description and notes are not set here.
        _name = nameIn;
        _isPublic = isPublicIn;
      }

    //---------------------------------------------------------------------
    // Constructor 2
    //
    // Given MapElem:
    //	Create internal representation by filling the values found in
    //	the MapElem
    //---------------------------------------------------------------------

    public ActionInfo(MapElem mapElem)
    {
        // All four children are required and each must be a StringElem.
        _name        = ((StringElem) mapElem.getChild("_name")).stringValue();        
        _description = ((StringElem) mapElem.getChild("_description")).stringValue();
        _notes       = ((StringElem) mapElem.getChild("_notes")).stringValue();
        String isPublic = ((StringElem) mapElem.getChild("_isPublic")).stringValue();
        // Only the exact text "true" means public. "TRUE", "yes" or anything else reads as false.
        if(isPublic.equals("true")){
            _isPublic = true;            
        }
        else{
            _isPublic = false;
        }        
    }  
}
