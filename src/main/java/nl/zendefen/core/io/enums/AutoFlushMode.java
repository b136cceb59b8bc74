/*
 * When an auto-flushing writer or stream (FlushWriter, OutputFlushedStream) flushes: after every
 * write, once a byte/char count since the last flush is reached, or once a time span has passed.
 */
package nl.zendefen.core.io.enums;

public enum AutoFlushMode
{
	Always,
	CountBased,
	TimeBased
}
