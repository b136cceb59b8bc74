/*
 * Iterator that converts each element of an underlying iterator on the fly.
 */
package nl.zendefen.core.collections.iterators.decorators;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;

public class ConversionIterator<A, B> implements Iterator<B>
{
	private final Iterator<A> source;
	private final Function<A, B> conversion;

	public ConversionIterator(Iterator<A> source, Function<A, B> conversion)
	{
		this.source = Objects.requireNonNull(source);
		this.conversion = Objects.requireNonNull(conversion);
	}

	@Override
	public boolean hasNext()
	{
		// Ends exactly when the source ends, without calling the conversion.
		return source.hasNext();
	}

	@Override
	public B next()
	{
		// Converts lazily, one element per call; anything source.next() throws when exhausted, or
		// the conversion throws, reaches the caller unchanged.
		return conversion.apply(source.next());
	}
}
