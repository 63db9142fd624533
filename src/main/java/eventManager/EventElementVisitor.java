/*
 * Callback applied to each element that a visitor walk reaches.
 */
package eventManager;

public
interface EventElementVisitor {
	public void operation(EventElement element);
}
