/*
 * A runnable that navigates the fragment to its loadUrl when run. Both kinds take the same path.
 */
package jp.co.gallarix.hybridapp.appbase;

public final class DeferredFragmentUpdate implements Runnable {
    public final int kind;
    public final ContentsFragment fragment;

    public DeferredFragmentUpdate(ContentsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // loadUrl is read when the task runs, not when it is built, so the latest value is
                // used.
                fragment.navigateTo(fragment.loadUrl);
                return;
            default:
                fragment.navigateTo(fragment.loadUrl);
                return;
        }
    }
}
