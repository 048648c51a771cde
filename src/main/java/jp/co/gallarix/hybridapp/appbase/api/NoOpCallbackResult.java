package jp.co.gallarix.hybridapp.appbase.api;

// 何もしないコールバック結果
public final class NoOpCallbackResult implements ApiBridge.CallbackResult {
}
