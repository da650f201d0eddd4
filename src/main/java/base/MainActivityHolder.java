package base;

import com.brasatec.shequ.MainActivity;
import com.brasatec.shequ.UpdateCallback;

/**
 * Handed to UpdateManager by MainActivity: run once the update check has nothing to show, or the
 * update was skipped, it lets the entry go.
 */
public final class MainActivityHolder implements UpdateCallback, Runnable {
    public final int index;
    public final MainActivity activity;

    public MainActivityHolder(int index, MainActivity activity) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.updateAllowsEntry = true;
        activity.maybeEnter();
    }
}
