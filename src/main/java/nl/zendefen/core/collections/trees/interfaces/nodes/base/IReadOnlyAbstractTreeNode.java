/*
 * A node of a read-only tree: a value and the child nodes below it.
 */
package nl.zendefen.core.collections.trees.interfaces.nodes.base;

import nl.zendefen.core.collections.IReadOnlyCollection;

public interface IReadOnlyAbstractTreeNode<T>
{
	IReadOnlyCollection<IReadOnlyAbstractTreeNode<T>> getChildrenAbstract();

	T getValue();
}
