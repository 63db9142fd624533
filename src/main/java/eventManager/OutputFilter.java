/*
 * Declares one boolean evaluation over an input and an output event element collection.
 */
package eventManager;

public interface OutputFilter {

    public boolean eval
        (EventElementCollection inputElem, EventElementCollection outputElem);
    
}
