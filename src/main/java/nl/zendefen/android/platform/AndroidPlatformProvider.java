/*
 * Platform provider that API instantiates by name when the JVM runs on Android (or looks like it,
 * under Robolectric). It hands out the process-wide AndroidPlatform, which needs
 * AndroidPlatform.setContext to have been called first.
 */
package nl.zendefen.android.platform;

import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.IPlatformProvider;

public class AndroidPlatformProvider implements IPlatformProvider {
	public AndroidPlatformProvider() {
	}

	@Override
	public IPlatform getPlatform() {
		return AndroidPlatform.getInstance();
	}
}
