/*
 * A callback without arguments or result that may throw.
 */
package nl.zendefen.core.framework.delegates;

@FunctionalInterface
public interface Action
{
	void invoke() throws Exception;
}
