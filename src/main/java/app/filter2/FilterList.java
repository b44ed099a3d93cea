package app.filter2;

import android.app.ActivityManager;
import android.content.Context;

import app.base.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters in index order (getFilterIndex 0..16); NormalFilter first stands for "no filter".
 */
public class FilterList {

	public static List<Filter> getFilters() {
		List<Filter> filters = new ArrayList<Filter>();
		filters.add(new NormalFilter());
		filters.add(new DesireFilter());
		filters.add(new WarmFilter());
		filters.add(new VintageFilter());
		filters.add(new CamFilter());
		filters.add(new CoolFilter());
		filters.add(new SoftlightFilter());
		filters.add(new DesireFilter2());
		filters.add(new DesireFilter3());
		filters.add(new DesireFilter5());
		filters.add(new DesireFilter4());
		filters.add(new SoftFilter());
		filters.add(new VacayFilter());
		filters.add(new CozyFilter());
		filters.add(new OutdoorFilter());
		filters.add(new DesireLiteFilter());
		filters.add(new InkFilter());
		return filters;
	}

	/** True when the device offers OpenGL ES 2.0, which the GL camera needs. */
	public static boolean isGlSupported() {
		ActivityManager am = (ActivityManager) BaseApplication.context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}
}
