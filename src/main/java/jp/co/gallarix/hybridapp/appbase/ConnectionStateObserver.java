/*
 * Forwards changes of an observed boolean to the fragment's web bridge as a named event. Kind 0
 * reports keyboard visibility, and any other kind reports network connectivity. A change is
 * dropped when the fragment has no bridge yet.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.lifecycle.Observer;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

public final class ConnectionStateObserver implements Observer {
    public final int kind;
    public final ContentsFragment fragment;

    public ConnectionStateObserver(ContentsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        // The observed value must be a non-null Boolean, because both the cast and booleanValue()
        // rely on it.
        Boolean state = (Boolean) value;
        switch (kind) {
            case 0:
                ApiBridge apiBridge = fragment.apiBridge;
                if (apiBridge != null) {
                    // The event is sent with no payload. For example, true gives "keyboardshown"
                    // and false gives "keyboardhidden".
                    apiBridge.dispatchEvent(state.booleanValue() ? "keyboardshown" : "keyboardhidden", null);
                    return;
                }
                return;

            default:
                ApiBridge apiBridge2 = fragment.apiBridge;
                if (apiBridge2 != null) {
                    apiBridge2.dispatchEvent(state.booleanValue() ? "online" : "offline", null);
                    return;
                }
                return;
        }
    }
}
