package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * アクティビティ終了イベントハンドラ。結果のURIをブリッジへ渡します。
 */
class Launcher$2 implements ApiExecutor.ActivityResultCallback
{
    public final String callbackId;
    public final Launcher launcher;

    /**
     * コンストラクタ。
     *
     * @param callbackId 結果を出力するコールバックのID。
     */
    public Launcher$2(Launcher launcher, String callbackId)
    {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public final void onActivityResult(Intent result)
    {
        final String uri = result != null && result.getData() != null ? result.getData().toString() : null;

        if (uri != null && launcher.bridgeRef != null) {
            ApiBridge bridge = launcher.bridgeRef.get();
            if (bridge != null) {
                bridge.loadUrl(uri);
            }
        }
    }

    @Override
    public final void onActivityFailed()
    {
        launcher.sendError(1002, callbackId);
    }

    @Override
    public final void onActivityStarted()
    {
        launcher.dispatchEvent(callbackId);
    }
}
