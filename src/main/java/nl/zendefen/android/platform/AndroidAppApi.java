/*
 * Reports installed ZendeFen apps and their versions through the PackageManager of the stored
 * Context. The platform passes itself to the constructor before it is fully built.
 */
package nl.zendefen.android.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.platform.IAppApi;
import nl.zendefen.core.platform.IPlatform;

public class AndroidAppApi implements IAppApi {
	/** Package name prefix of the maker's apps */
	private static final String ZENDEFEN_PACKAGE_PREFIX = "nl.zendefen";

	private final Context context;

	public AndroidAppApi(IPlatform platform, Context context) {
		this.context = Objects.requireNonNull(context);
	}

	@Override
	public Iterable<String> getInstalledZendeFenAppNames() {
		List<String> names = new ArrayList<>();
		for(PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if(info.packageName.startsWith(ZENDEFEN_PACKAGE_PREFIX)) names.add(info.packageName);
		}
		return names;
	}

	@Override
	public String getAppVersionName(String app_name) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(app_name, 0).versionName;
	}

	@Override
	public Integer getAppVersionCode(String app_name) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(app_name, 0);
			// getLongVersionCode exists from API 28; the app runs from API 26
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
		}
		catch(PackageManager.NameNotFoundException ex) {
			return null;
		}
	}
}
