/*
 * Holds one process-wide AndroidPlatform that bundles the Android implementations of the core
 * platform interfaces. setContext must be called before the first getInstance, because
 * construction needs the stored Context; the instance is built lazily on first access and every
 * getter then returns the same objects.
 */
package nl.zendefen.android.platform;

import android.content.Context;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.IAppApi;
import nl.zendefen.core.platform.ICryptoAPI;
import nl.zendefen.core.platform.IFileSystemApi;
import nl.zendefen.core.platform.INetworkApi;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.IPlatformApi;
import nl.zendefen.core.platform.IPosixApi;
import nl.zendefen.core.platform.IShellApi;
import nl.zendefen.core.platform.ISystemTimeApi;

/**
 * Provides access to 'system-level' API's and APIs for interacting
 * with Android's mobile operating system on device.
 */
public class AndroidPlatform implements IPlatform {
	private static final String logtag = "AndroidPlatform";
	private static AndroidPlatform instance = null;
	/**
	 * Shared by all callers; set once through setContext and passed to the app and network APIs
	 * when the instance is built.
	 */
	private static Context mainContext = null;

	private final AndroidAppApi api_app;
	private final AndroidCryptoApi api_crypto;
	private final AndroidFileSystem api_filesystem;
	private final AndroidNetworkApi api_net;
	private final AndroidPlatformApi api_platform;
	private final AndroidPosixApi api_posix;
	private final AndroidShellApi api_shell;
	private final AndroidSystemTime api_time;
	
	public static void setContext(Context context) {
		AndroidPlatform.mainContext = Objects.requireNonNull(context);
	}
	
	public static Context getContext() {
		return AndroidPlatform.mainContext;
	}

	public static AndroidPlatform getInstance() {
		if(instance == null) {
			try {
				// If construction throws, for instance because no context was set, the error is
				// only logged, null is returned, and instance stays null so a later call tries
				// again.
				instance = new AndroidPlatform();
			}
			catch(Exception ex) {
				Logger.error(logtag, "Instantiation of AndroidPlatform yielded an exception! " + ex.toString());
			}
		}
		
		return instance;
	}

	private AndroidPlatform() throws Exception {
		Logger.debug(logtag, "Creating AndroidPlatform instance");

		if(mainContext == null) {
			throw new IllegalStateException("Please call AndroidPlatform.setContext before using any ZendeFen platform calls on Android devices!");
		}

		api_time = new AndroidSystemTime();
		api_filesystem = new AndroidFileSystem();
		// The shell API is built before the network API, which receives it and issues all of its
		// commands through it.
		api_shell = new AndroidShellApi();
		// Receives this platform while the constructor is still running, so fields assigned after
		// this line are not yet set at that point.
		api_app = new AndroidAppApi(this, AndroidPlatform.mainContext);
		api_crypto = new AndroidCryptoApi();
		api_posix = new AndroidPosixApi();
		api_net = new AndroidNetworkApi(mainContext, api_shell);
		api_platform = new AndroidPlatformApi();
	}
	
	@Override
	public IAppApi getAppApi() {
		return this.api_app;
	}
	
	@Override
	public ICryptoAPI getCryptoApi() {
		return this.api_crypto;
	}
	
	@Override
	public IFileSystemApi getFileSystemApi() {
		return this.api_filesystem;
	}
	
	@Override
	public INetworkApi getNetworkApi() {
		return this.api_net;
	}

	@Override
	public IPlatformApi getPlatformApi() {
		return this.api_platform;
	}
	
	@Override
	public String getPlatformName() {
		return "Android";
	}
	
	@Override
	public IPosixApi getPosixApi() {
		return this.api_posix;
	}
	
	@Override
	public IShellApi getShellApi() {
		return this.api_shell;
	}

	@Override
	public ISystemTimeApi getSystemTimeApi() {
		return this.api_time;
	}
}
