package support;

import com.brasatec.shequ.DownloadSaveTask;

public final class StartupTask implements Runnable {
    public final int index;
    public final Object target;

    public StartupTask(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void run() {
        // Index 2 runs DynamicActivity's deferred start-up step, on the UI thread.
        if (index == 2) {
            DownloadSaveTask.runStartup((DownloadSaveTask) target);
        }
    }
}
