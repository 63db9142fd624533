// Stand-in for the host server's (MVP) element model: a rule or method that the object store evaluates.
package core;

public abstract class OperationElem extends Element {

	public abstract Element eval(Element context, ListElem parameters) throws ObjectStoreException;
}
