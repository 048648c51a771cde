package jp.co.gallarix.hybridapp.appbase;

/**
 * Told when the app as a whole comes to the foreground or goes to the background.
 */
public interface ApplicationLifecycleListener {
    /**
     * Called only when the started-activity count rises from 0 to 1.
     */
    void foreground(BaseApplication application);

    void onBackground();
}
