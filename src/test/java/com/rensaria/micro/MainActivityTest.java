/*
 * Robolectric tests of MainActivity as the game container. They cover splash timing, the
 * JavaScript bridges, link routing, back handling, downloads, lifecycle and keyboard resizing, and
 * login cookies. setUp resets the singletons, starts the Activity and grabs its WebView and
 * client.
 */
package com.rensaria.micro;

import static cn.m4399.operate.OperateCenterTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.controller.HostActivity;

import com.rensaria.micro.jsinterface.JsBridgeInterface;
import com.rensaria.micro.jsinterface.LoginJsInterface;
import com.rensaria.micro.service.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String GAME = "http://localhost:8080/";
  /**
   * Must start with the redirect URL the app configures, or the login tests' redirects would not
   * be intercepted.
   */
  private static final String CALLBACK = GAME + "oauth/callback";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void setUp() {
    restartProcess();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.findViewById(R.id.webView);
    client = shadowOf(webView).getWebViewClient();
  }

  /**
   * Advances the main looper clock; delays add up across calls within one test.
   */
  private int splashAfter(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    return activity.findViewById(R.id.iv_splash).getVisibility();
  }

  @Test
  public void startShowsSplashAndLoadsGame() {
    assertEquals(View.VISIBLE, splashAfter(0));
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" 4399H5BoxContainer/1.3"));
    assertEquals(GAME, shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void splashHidesOneSecondAfterPageFinished() {
    client.onPageFinished(webView, GAME);
    // At 999 ms the splash is still shown and one more millisecond hides it, which pins the delay
    // at exactly 1000 ms.
    assertEquals(View.VISIBLE, splashAfter(999));
    assertEquals(View.GONE, splashAfter(1));
  }

  @Test
  public void pageDrivesSplashAndReload() {
    JsBridgeInterface bridge = (JsBridgeInterface) shadowOf(webView).getJavascriptInterface("H5GameContainer");
    // Action 2 with empty data hides the splash at once.
    bridge.onWebAction(2, "");
    assertEquals(View.GONE, splashAfter(0));
    // After action 1, the splash stays up even 2000 ms after the page finishes.
    bridge.onWebAction(1, "{\"a\":1}");
    client.onPageFinished(webView, GAME);
    assertEquals(View.VISIBLE, splashAfter(2000));
    // Action 3 with non-JSON data still reaches the Activity, which shows up as cleared history.
    bridge.onWebAction(3, "not json");
    assertTrue(shadowOf(webView).wasClearHistoryCalled());
  }

  @Test
  public void linksOpenBrowserSystemOrStay() {
    // An external https link is intercepted and opened in BrowserActivity with the same URL.
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://ptlogin.4399.com/login"));
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
        shadowOf(activity).getNextStartedActivity()).setup().get();
    WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("https://ptlogin.4399.com/login", shadowOf(page).getLastLoadedUrl());

    // Non-http schemes go to the system, while a game URL stays in the WebView and starts nothing.
    assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
    assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());
    assertFalse(client.shouldOverrideUrlLoading(webView, GAME + "next"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // 没有应用处理的 scheme 静默丢弃
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // checkActivities makes startActivity throw when nothing resolves the Intent. The link must
    // still be consumed without a crash.
    assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://open"));
  }

  @Test
  public void backReturnsToGameThenAsksBeforeExit() {
    webView.loadUrl(GAME + "other");
    // With history, back goes to the previous page. Without it, the first press only warns and the
    // second finishes.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(GAME, shadowOf(webView).getLastLoadedUrl());
    activity.onBackPressed();
    assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void downloadsOnlyAllowedUrlsWithPermission() {
    ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    DownloadListener listener = shadowOf(webView).getDownloadListener();
    // A host outside the allowed list is refused with a toast.
    listener.onDownloadStart("http://example.com/a.apk", "", null, null, 1);
    assertEquals("非法下载", ShadowToast.getTextOfLatestToast());
    // For an allowed URL without the permission, storage access is requested first.
    listener.onDownloadStart("http://dl.4399.com/game.apk", "", null, null, 1);
    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    assertArrayEquals(perms, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // Result -1 is a denial, and the URL is then expected to be handed off as a started Intent
    // instead.
    activity.onRequestPermissionsResult(1001, perms, new int[] {-1});
    assertEquals("http://dl.4399.com/game.apk", shadowOf(activity).getNextStartedActivity().getDataString());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
    // Granting with result 0 enqueues the pending download, and the next one downloads directly,
    // giving two requests. The saved file keeps the name from its URL.
    activity.onRequestPermissionsResult(1001, perms, new int[] {0});
    listener.onDownloadStart("http://dl.4399.com/game.apk", "", null, null, 1);
    assertEquals(2, downloads.getRequestCount());
    assertTrue(shadowOf(downloads.getRequest(0)).getDestination().toString().endsWith("/game.apk"));
  }

  @Test
  public void pauseResumeAndKeyboardReachWebView() {
    assertTrue(shadowOf(webView).wasOnResumeCalled());
    activity.finish();
    // Pausing while finishing is expected to load about:blank and pause the WebView.
    controller.pause();
    assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).wasOnPauseCalled());

    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    int full = content.getRootView().getHeight();
    // Half the display hides more than a quarter of the root, so the content takes the visible
    // height. Full height restores MATCH_PARENT.
    for (int height : new int[] {full / 2, full}) {
      shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
      content.getViewTreeObserver().dispatchOnGlobalLayout();
      assertEquals(height == full ? ViewGroup.LayoutParams.MATCH_PARENT : height, content.getLayoutParams().height);
    }
  }

  /**
   * The login bridge is registered under a different name from the action bridge.
   */
  private LoginJsInterface js() {
    return (LoginJsInterface) shadowOf(webView).getJavascriptInterface("H5GameContainerJs");
  }

  private void assertLoggedIn() {
    // CookieManager joins the two cookies with "; ".
    assertEquals("uid=7; access_token=at", CookieManager.getInstance().getCookie(GAME));
    assertTrue(shadowOf(webView).wasClearHistoryCalled());
    assertEquals("7", LoginManager.getInstance().getUserInfo().getUid());
  }

  @Test
  public void loginSetsCookiesAndReloadsGame() {
    js().login();
    // Without access_token, nothing is written and the game is not reloaded.
    redirect(openHost(activity), CALLBACK + "#uid=7&refresh_token=rt");
    assertNull(CookieManager.getInstance().getCookie(GAME));
    assertFalse(shadowOf(webView).wasClearHistoryCalled());

    js().login();
    redirect(openHost(activity), CALLBACK + "#uid=7&access_token=at&refresh_token=rt");
    assertLoggedIn();
    // There is no restartProcess here, so LoginManager still holds the user and a new MainActivity
    // is expected to write the cookies again.
    CookieManager.getInstance().removeAllCookies(null);
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals("uid=7; access_token=at", CookieManager.getInstance().getCookie(GAME));
  }

  @Test
  public void registerSetsCookiesAndReloadsGame() {
    js().register();
    // Registering with a username ends in the same logged-in state as login.
    redirect(openHost(activity), CALLBACK + "?uid=7&access_token=at&refresh_token=rt&username=neo");
    assertLoggedIn();
  }

  @Test
  public void realNameOpensForeignUserPage() {
    String url = "http://verify.localhost/real";
    // The cookie set on the game URL is expected to be forwarded to the verification URL, with the
    // given title shown.
    CookieManager.getInstance().setCookie(GAME, "uid=5");
    js().realNameVerify(url, "实名认证");
    HostActivity host = openHost(activity);
    assertEquals(url, shadowOf(webViewOf(host)).getLastLoadedUrl());
    assertEquals("uid=5", CookieManager.getInstance().getCookie(url));
    assertEquals("实名认证", title(host));
  }
}
