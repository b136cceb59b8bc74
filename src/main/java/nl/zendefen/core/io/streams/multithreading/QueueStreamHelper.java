/*
 * Shared state between a producer and a QueueInputStream: a queue of ByteBuffers, a lock and a
 * shutdown flag. The producer offers buffers; the input stream reads them in order.
 */
package nl.zendefen.core.io.streams.multithreading;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QueueStreamHelper
{
	final BlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<ByteBuffer>();
	final Object lock = new Object();
	boolean isShutdown = false;
	
	/** @return A new input stream reading the queued buffers */
	public QueueInputStream createInputStream()
	{
		return new QueueInputStream(this);
	}
	
	/** Queues a copy of the given bytes for the input stream */
	public void offer(byte[] data, int off, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(data, off, copy, 0, len);
		queue.add(ByteBuffer.wrap(copy));
	}
}
