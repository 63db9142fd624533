/*
 * A visitable element of the event model; accept hands it to a visitor.
 */
package eventManager;

public
interface EventElement {
	public void accept(EventElementVisitor visitor);
}
