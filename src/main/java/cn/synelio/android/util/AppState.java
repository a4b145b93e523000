/*
 * Process-wide singleton holding mutable flags, the worker schedule list and a string cache, all
 * shared by reference; none of it is persisted.
 */
package cn.synelio.android.util;

import cn.synelio.android.bean.WorkerSchedule;

import java.util.HashMap;
import java.util.List;

public class AppState {
    private static AppState instance = null;
    public boolean needsRefresh = false;
    public boolean isLoading = false;
    public boolean isUpdating = false;

    public List<WorkerSchedule> workerSchedules = null;
    public boolean isSyncing = false;
    public HashMap<String, String> cache = new HashMap<String, String>();
    private AppState() {
    }

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }
}
