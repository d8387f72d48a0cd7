/*
 * Hosts a full-screen web game. onCreate reads the game address from resources, configures a
 * WebView with storage, cookies, two script bridges, a download listener and a custom client, and
 * keeps a splash image up until the page is ready. Splash visibility is shared between the
 * page-finished callback and onWebActionResult through isControlByNative and finishFlag. Under
 * native control the splash hides one second after a page finishes, while page codes hand that
 * control to the page. Downloads are filtered, may wait for the storage permission, and go to the
 * system DownloadManager.
 */
package com.rensaria.micro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.rensaria.micro.helper.AndroidBug5497Workaround;
import com.rensaria.micro.helper.LogUtil;
import com.rensaria.micro.helper.WeakHandler;
import com.rensaria.micro.helper.WebViewUtil;
import com.rensaria.micro.jsinterface.JsBridgeInterface;
import com.rensaria.micro.jsinterface.LoginJsInterface;
import com.rensaria.micro.jsinterface.WebGameCallback;
import com.rensaria.micro.service.CookieUtils;
import com.rensaria.micro.service.LoginManager;
import com.rensaria.micro.widget.H5WebChromeClient;
import com.rensaria.micro.widget.H5WebClient;

import java.util.Map;

public class MainActivity extends Activity implements WebGameCallback {

  private final static String TAG = "h5game";
  /**
   * PERMISSIONS and REQ_PERMISSION_CODE pair the request made in the download listener with the
   * check in onRequestPermissionsResult.
   */
  private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
  private static int REQ_PERMISSION_CODE = 1001;

  /**
   * Starts at 0, so the first back press on the game page always shows the exit toast.
   */
  private long mPressedTime = 0; // 用于退出时双击退出
  private WebView webView;

  private ImageView splashImageView;

  private WeakHandler weakHandler = new WeakHandler();
  /**
   * True while no delayed splash hide is pending. It is cleared when one is posted and restored
   * when that runs or when the page has taken control.
   */
  private boolean finishFlag = true;
  private boolean isControlByNative = true;
  public String gameUrl;
  /**
   * The last download request is kept here so it can be resumed once the permission dialog
   * returns.
   */
  private String downloadUrl;
  private String dlContentDisposition;
  private String dlMimetype;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The window feature must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_main);
    gameUrl = getResources().getString(R.string.game_url);

    initViews();
    AndroidBug5497Workaround.assistActivity(this);
  }


  private void initViews() {
    splashImageView = findViewById(R.id.iv_splash);
    webView = findViewById(R.id.webView);

    setUpWebView();
  }

  private void setUpWebView() {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setSaveFormData(false);
    webSettings.setSavePassword(false);
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    webSettings.setAllowFileAccess(true);
    webSettings.setAppCacheEnabled(true);
    webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
    webSettings.setUseWideViewPort(true);// create window 处理html ViewPort属性, can load a webpage by a large or wide webpage
    webSettings.setLoadWithOverviewMode(true);//设置WebView是否使用预览模式加载界面。
    webSettings.setBuiltInZoomControls(false);
    webSettings.setSupportZoom(false);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      webSettings.setMediaPlaybackRequiresUserGesture(false);//是否需要用户手动才可以播放媒体
    }

    // Appends a container marker and BuildConfig.VERSION_NAME to the default user agent.
    String ua = webSettings.getUserAgentString() + " 4399H5BoxContainer/" + BuildConfig.VERSION_NAME;
    webSettings.setUserAgentString(ua);

    //允许访问https、http的混合内容
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    //允许第三方cookie、http的混合内容
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptThirdPartyCookies(webView, true);
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    // User cookies are set before loadUrl so the first game request carries them.
    CookieUtils.setUserCookie(this, LoginManager.getInstance().getUserInfo());
    // onDestroy removes these same two bridge names, so renaming one means changing both places.
    webView.addJavascriptInterface(new JsBridgeInterface(this), "H5GameContainer");
    webView.addJavascriptInterface(new LoginJsInterface(this, webView), "H5GameContainerJs");
    webView.setDownloadListener(new MyWebViewDownLoadListener());
    webView.setWebViewClient(new H5WebClient(this, gameUrl) {

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        //开始加载页面时设置标志位，用于处理后续回调
        isControlByNative = true;
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        doOnPageFinished();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 登录页面交给 BrowserActivity 打开
        if (url.indexOf("ptlogin.4399.com") > -1) {
          Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
          intent.putExtra("URL", url);
          startActivity(intent);
          return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
      }
    });

    webView.setWebChromeClient(new H5WebChromeClient());
    webView.loadUrl(gameUrl);
  }

  /**
   * 控制延时隐藏启动图
   */
  private void doOnPageFinished() {
    // When the page holds control, finishing does not hide the splash. It only resets finishFlag
    // so the next native cycle can post a hide again.
    if (!isControlByNative) {
      finishFlag = true;
      return;
    }
    // At most one delayed hide is pending; for example, two pages finishing 500 ms apart post a
    // single hide.
    if (finishFlag) {
      finishFlag = false;
      weakHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          showSplashStatus(false);
          finishFlag = true;
        }
      }, 1000L);
    }

  }

  /**
   * Code 1 shows the splash and code 2 hides it, and both hand control to the page. Code 3 clears
   * history and reloads the game address. Other codes and resultMap are ignored.
   */
  @Override
  public void onWebActionResult(int code, Map<String, Object> resultMap) {
    switch (code) {
      case 1:
        isControlByNative = false;
        showSplashStatus(true);
        break;
      case 2:
        isControlByNative = false;
        showSplashStatus(false);
        break;
      case 3:
        reloadUrl();
        break;
    }
  }

  private void reloadUrl() {
    webView.clearHistory();
    webView.loadUrl(gameUrl);
  }

  protected void showSplashStatus(boolean status) {
    if (splashImageView != null) {
      splashImageView.setVisibility(status ? View.VISIBLE : View.GONE);
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    WebViewUtil.onResume(webView);
    Log.i(TAG, "----onResume----");
  }

  @Override
  protected void onPause() {
    WebViewUtil.onPause(webView, isFinishing());
    super.onPause();
  }


  @Override
  public void onBackPressed() {
    LogUtil.info("onBackPressed");
    LogUtil.info("webview.getUrl == " + webView.getUrl());
    LogUtil.info("webview.getOriginalUrl == " + webView.getOriginalUrl());
    // Away from the game page with history available, back reloads the game address rather than
    // going back one step. On the game page, a second press within 2000 ms exits: presses at 0 and
    // 1500 ms finish, while presses at 0 and 2500 ms show the toast twice.
    if (!gameUrl.equals(webView.getOriginalUrl()) && webView.canGoBack()) {
      webView.loadUrl(gameUrl);
    } else {
      long nowTime = System.currentTimeMillis();
      if (nowTime - mPressedTime > 2000) {//比较两次按键时间差
        Toast.makeText(this, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
        mPressedTime = nowTime;
      } else {//退出程序
        this.finish();
      }
    }
  }

  @Override
  protected void onDestroy() {
    // 移除所有安排的Runnable并Message
    weakHandler.removeCallbacksAndMessages(null);

    if (webView != null) {
      // The web view is detached by clearing its whole parent, then it stops loading and its
      // bridges are removed before super.onDestroy.
      ViewParent parent = webView.getParent();
      if (parent != null) {
        ((ViewGroup) parent).removeAllViews();
      }
      webView.removeAllViews();
      webView.stopLoading();
      webView.removeJavascriptInterface("H5GameContainer");
      webView.removeJavascriptInterface("H5GameContainerJs");
    }
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Resumes with the stored download fields. If permission is granted, the file goes to
    // DownloadManager; otherwise the address is handed to the system with an ACTION_VIEW intent.
    if (requestCode == REQ_PERMISSION_CODE) {
      if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        Toast.makeText(this, "正在通知栏下载...", Toast.LENGTH_SHORT).show();
        downloadBySystem(downloadUrl, dlContentDisposition, dlMimetype);
      } else {
        Toast.makeText(this, "未开启存储卡权限，无法进行下载", Toast.LENGTH_SHORT).show();
        startIntentBySystem(downloadUrl);
      }
    }
  }

  private class MyWebViewDownLoadListener implements DownloadListener {

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
      // Fields are stored before the filter so a permission-deferred download can be resumed from
      // onRequestPermissionsResult.
      downloadUrl = url;
      dlContentDisposition = contentDisposition;
      dlMimetype = mimetype;

      // A non-null address must contain both the site marker and ".apk"; for example, one with the
      // marker but ending in ".zip" is rejected with a toast.
      if (downloadUrl != null && (!downloadUrl.contains("4399") || !downloadUrl.contains(".apk"))) {
        Toast.makeText(MainActivity.this, "非法下载", Toast.LENGTH_SHORT).show();
        return;
      }

      if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        downloadBySystem(url, contentDisposition, mimetype);
        Toast.makeText(MainActivity.this, "开始下载,请到通知栏查看...", Toast.LENGTH_SHORT).show();
      } else {
        // Without permission nothing is downloaded yet; the dialog result decides between
        // DownloadManager and the system viewer.
        ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, REQ_PERMISSION_CODE);
      }
    }
  }

  private boolean hasPermission(String perm) {
    return ActivityCompat.checkSelfPermission(MainActivity.this, perm)
        == PackageManager.PERMISSION_GRANTED;
  }


  /**
   * Enqueues a Wi-Fi-only, unmetered download that shows a notification during and after the
   * transfer and is hidden from the Downloads UI. The file name is guessed from the address,
   * content disposition and MIME type, and the file goes to the public Downloads directory. The
   * returned id is only logged, not kept.
   */
  @SuppressLint("NewApi")
  private void downloadBySystem(String url, String contentDisposition, String mimetype) {
    // 指定下载地址
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
    request.allowScanningByMediaScanner();
    // 设置通知的显示类型，下载进行时和完成后显示通知
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    // 不允许在按流量计费的网络下下载
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      request.setAllowedOverMetered(false);
    }
    // 是否可见，大于11默认可见,这里设置为不可见
    request.setVisibleInDownloadsUi(false);
    // 漫游网络是否可以下载
    request.setAllowedOverRoaming(true);
    // 设置下载文件允许的网络类型，这里只允许WiFi
    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
    // 如果我们希望下载的文件可以被系统的Downloads应用扫描到并管理，
    // 我们需要调用Request对象的setVisibleInDownloadsUi方法，传递参数true.
    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
    Log.d("webgame_download", String.format("fileName:{%s}", fileName));
    // 设置下载文件存放的路径，同样你可以调用setDestinationInExternalFilesDir
    // 当然需要你自己管理已经下载的文件
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
    DownloadManager dMgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    // 将下载任务加入下载队列，否则不会进行下载
    long downloadId = dMgr.enqueue(request);
    Log.d("webgame_download", String.format("downloadId:{%s}", downloadId));
  }

  /**
   * Failures, such as no activity able to open the address, are silently ignored.
   */
  private void startIntentBySystem(String url) {
    try {
      Uri uri = Uri.parse(url);
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(it);
    } catch (Exception e) {
      // ignore
    }
  }

}
