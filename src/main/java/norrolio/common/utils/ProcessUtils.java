/*
 * Matches running app processes, as reported by the system ActivityManager, against a supplied app
 * list, and looks up a process name by its id.
 */
package norrolio.common.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.core.models.Application;

public class ProcessUtils {

	public static List<RunningAppProcessInfo> getRunningApps(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getRunningAppProcesses();
    }

	public static List<Application> getListOfRunningGameConsoleApps(Context context, List<Application> gameConsoleApps) {

        List<Application> runningPackages = new ArrayList<Application>();

        // Each app whose package equals a process name is added once per matching process, so the
        // output follows process order.
        for (RunningAppProcessInfo process : getRunningApps(context)) {
            for (Application app : gameConsoleApps) {
                if (process.processName.equals(app.getPackage())) {
                    runningPackages.add(app);
                }
            }
        }

        return runningPackages;
	}

	public static String getProcessNameById(android.app.Application context, final int processId) {
		String processName = null;
		List<RunningAppProcessInfo> procInfos = ProcessUtils.getRunningApps(context);
		for (RunningAppProcessInfo procInfo : procInfos) {
			// There is no break on a match, so if several entries share the pid the last one wins;
			// null is returned when none match.
			if (procInfo.pid == processId) {
				processName = procInfo.processName;
			}
		}
		return processName;
	}
	
}
