/*
 * Runs a callable on a helper thread and waits for its result at most a given time; on timeout
 * the helper thread is interrupted and a TimeoutException is thrown.
 */
package nl.zendefen.core.framework.delegates;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class DelegateUtils
{
	private DelegateUtils()
	{
	}

	public static <T> T getWithin(Callable<T> callable, long timeout_ms) throws Exception
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try
		{
			return executor.submit(callable).get(timeout_ms, TimeUnit.MILLISECONDS);
		}
		catch(ExecutionException ex)
		{
			// Hand on what the callable itself threw
			Throwable cause = ex.getCause();
			if(cause instanceof Exception) throw (Exception) cause;
			throw ex;
		}
		finally
		{
			executor.shutdownNow();
		}
	}
}
