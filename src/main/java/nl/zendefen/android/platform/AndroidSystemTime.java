/*
 * Android's system time sub-API: offers the boot-relative elapsed clocks (which keep counting in
 * deep sleep) as platform clocks, and sets the UTC system time through TimeHelper (root needed).
 */
package nl.zendefen.android.platform;

import nl.zendefen.android.timing.clocks.ElapsedRealTime;
import nl.zendefen.core.platform.ISystemTimeApi;
import nl.zendefen.core.timing.clocks.Clock;

public class AndroidSystemTime implements ISystemTimeApi {
	@Override
	public Clock[] getPlatformClocks() {
		return new Clock[] { ElapsedRealTime.getNanoseconds(), ElapsedRealTime.getNormal() };
	}

	@Override
	public void setSystemTime(long seconds, long nanos) throws Exception {
		TimeHelper.setUTCTime(seconds, nanos);
	}
}
