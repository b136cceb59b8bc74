/*
 * System time services of a platform: the platform's own clocks (registered by Clock next to the
 * platform-agnostic ones) and setting the system's UTC time.
 */
package nl.zendefen.core.platform;

import nl.zendefen.core.timing.clocks.Clock;

public interface ISystemTimeApi
{
	Clock[] getPlatformClocks();

	/**
	 * @param seconds seconds since the Unix epoch (UTC)
	 * @param nanos nanoseconds beyond those seconds
	 */
	void setSystemTime(long seconds, long nanos) throws Exception;
}
