package top.welvora.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import top.welvora.template.shizuku.ShizukuManager;

/** Launcher: shows the web page, which is the app's interface, and joins the native parts to it. */
public class MainActivity extends Activity {
    private static final String PAGE = "file:///android_asset/webcat/index.html";
    private static final PlaybackManager.Listener TO_PAGE = WebCatBridge::dispatchTransientEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        WebCatBridge.attach(web);
        web.loadUrl(PAGE);
        PlaybackManager.get(this).addListener(TO_PAGE);
        if (AdvancedCapabilities.hasShizuku(this)) ShizukuManager.get(this);
        startService(new Intent(this, MediaPlaybackService.class));
    }

    @Override
    protected void onDestroy() {
        WebCatBridge.attach(null);
        super.onDestroy();
    }
}
