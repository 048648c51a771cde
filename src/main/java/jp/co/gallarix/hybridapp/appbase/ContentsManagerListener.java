package jp.co.gallarix.hybridapp.appbase;

/**
 * Told when the web contents change; may be called off the main thread.
 */
public interface ContentsManagerListener {
    /**
     * ContentsManager calls this while holding its listener list lock.
     */
    void onContentsChanged();
}
