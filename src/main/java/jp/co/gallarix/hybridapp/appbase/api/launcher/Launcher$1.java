package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * アクティビティ終了イベントハンドラ。結果のデータと追加データをコールバックへ渡します。
 */
class Launcher$1 implements ApiExecutor.ActivityResultCallback
{
    public final String callbackId;
    public final Launcher launcher;

    /**
     * コンストラクタ。
     *
     * @param callbackId 結果を出力するコールバックのID。
     */
    public Launcher$1(Launcher launcher, String callbackId)
    {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public final void onActivityResult(Intent result)
    {
        Map<String, Object> resultObj;
        if (result != null) {
            resultObj = new HashMap<String, Object>();

            String data = result.getDataString();
            if (data != null) {
                resultObj.put("data", data);
            }

            ArrayList extras = Launcher.bundleToList(result.getExtras());
            if (extras != null) {
                resultObj.put("extras", extras);
            }
        } else {
            resultObj = null;
        }
        launcher.dispatchEvent(callbackId, resultObj);
    }

    @Override
    public final void onActivityFailed()
    {
        launcher.sendError(1002, callbackId);
    }

    @Override
    public final void onActivityStarted()
    {
        // doNothing.
    }
}
