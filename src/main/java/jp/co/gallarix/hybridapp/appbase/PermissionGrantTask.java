/*
 * Starts a runtime permission request through the fragment's lifecycle observer and records which
 * handler should receive the result.
 */
package jp.co.gallarix.hybridapp.appbase;

public final class PermissionGrantTask implements Runnable {
    public final ContentsFragment fragment;
    public final String[] permissions;
    public final ContentsFragment.OnRequestPermissionsResultHandler handler;

    public PermissionGrantTask(ContentsFragment fragment, String[] permissions, ContentsFragment.OnRequestPermissionsResultHandler handler) {
        this.fragment = fragment;
        this.permissions = permissions;
        this.handler = handler;
    }

    @Override
    public final void run() {
        ContentsFragment.MyLifeCycleObserver myLifeCycleObserver = this.fragment.lifeCycleObserver;
        // Without an observer there is no launcher, so the request is skipped and the handler is
        // never called.
        if (myLifeCycleObserver == null) {
            return;
        }
        // The handler must be stored before launch so the result dispatcher can find it. It
        // replaces any handler still pending.
        myLifeCycleObserver.permissionResultHandler = this.handler;
        myLifeCycleObserver.permissionLauncher.launch(this.permissions);
    }
}
