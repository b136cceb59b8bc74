/*
 * Shared state between a producer and a QueueInputStream: a queue of ByteBuffers, a lock and a
 * shutdown flag that QueueInputStream reads; the input stream takes the buffers in queue order.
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

}
