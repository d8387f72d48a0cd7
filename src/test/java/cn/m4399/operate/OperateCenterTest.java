/*
 * Robolectric tests that drive OperateCenter through real HostActivity pages. setUp resets the
 * singletons and initialises with client "cid" and a local callback. Each test opens a page,
 * builds the HostActivity the caller started, and feeds URLs to the page's WebViewClient.
 * MainActivityTest imports the static helpers too.
 */
package cn.m4399.operate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.common.controller.HostActivity;
import cn.m4399.common.model.UserHistory;
import cn.m4399.common.view.webview.WebFrame;
import cn.m4399.operate.login.LoginResult;
import cn.m4399.operate.login.OperateSession;

import com.rensaria.micro.R;
import com.rensaria.micro.service.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


@RunWith(RobolectricTestRunner.class)
public class OperateCenterTest {

  private static final String CALLBACK = "http://localhost:8080/cb";
  private static final String REAL = "http://localhost:8080/real";
  private LoginResult result;
  /**
   * Records the latest result; null means no callback has arrived in this test.
   */
  private final OperateCenter.ValidateListener listener = new OperateCenter.ValidateListener() {
    @Override
    public void onValidateFinished(LoginResult loginResult) {
      result = loginResult;
    }
  };
  private Activity caller;

  // 像新进程一样清掉单例
  public static void restartProcess() {
    // Nulls the static instances by reflection so the next getInstance builds fresh objects.
    // Stored preferences are left alone, which historyOutlivesProcess relies on.
    ReflectionHelpers.setStaticField(OperateCenter.class, "instance", null);
    ReflectionHelpers.setStaticField(OperateSession.class, "instance", null);
    ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
  }

  /**
   * Consumes the Intent from the caller's latest startActivity, so each page open needs exactly
   * one openHost. setup runs the full lifecycle so that the fragment view and its client exist.
   */
  public static HostActivity openHost(Activity caller) {
    return Robolectric.buildActivity(HostActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
  }

  public static WebView webViewOf(HostActivity host) {
    return ((WebFrame) host.findViewById(R.id.webview_frame)).getWebView();
  }

  public static String title(HostActivity host) {
    // Child 1 is the title because NavigationBarView adds the back button first.
    return ((TextView) ((ViewGroup) host.findViewById(R.id.webview_navigation_bar)).getChildAt(1)).getText().toString();
  }

  public static boolean redirect(HostActivity host, String url) {
    // Returns true when the page's client intercepted the URL.
    return shadowOf(webViewOf(host)).getWebViewClient().shouldOverrideUrlLoading(webViewOf(host), url);
  }

  @Before
  public void setUp() {
    restartProcess();
    caller = Robolectric.buildActivity(Activity.class).setup().get();
    OperateCenter.getInstance().init(RuntimeEnvironment.getApplication(), new OperateConfig("cid", CALLBACK));
  }

  @Test
  public void foreignUserPageLoadsAndClosesOnVerify() {
    // An empty title is left out of the arguments, so the page's default title is expected.
    OperateCenter.getInstance().openForeignUser(caller, REAL, "uid=5", "");
    HostActivity host = openHost(caller);
    WebView webView = webViewOf(host);
    assertEquals(REAL, shadowOf(webView).getLastLoadedUrl());
    // The previous cookies are expected to be on the page URL once it opens.
    assertEquals("uid=5", CookieManager.getInstance().getCookie(REAL));
    assertEquals("账号登录", title(host));
    View loading = host.findViewById(R.id.webview_loading);
    assertEquals(View.VISIBLE, loading.getVisibility());
    shadowOf(webView).getWebViewClient().onPageFinished(webView, REAL);
    assertEquals(View.GONE, loading.getVisibility());

    // Code 101, code 100 without an action, and non-JSON text must all leave the page open.
    Object android = shadowOf(webView).getJavascriptInterface("android");
    for (String data : new String[] {"{\"code\":101,\"action\":\"idcardVerify\"}", "{\"code\":100}", "oops"}) {
      ReflectionHelpers.callInstanceMethod(android, "finishActivity", ClassParameter.from(String.class, data));
    }
    assertFalse(host.isFinishing());
    ((ViewGroup) host.findViewById(R.id.webview_navigation_bar)).getChildAt(0).performClick();
    // Clicking the back button, child 0, closes the host.
    assertTrue(host.isFinishing());

    // Uses a null title and empty cookies. Code 100 with action idcardVerify is what closes this
    // page.
    OperateCenter.getInstance().openForeignUser(caller, REAL, "", null);
    ReflectionHelpers.callInstanceMethod(shadowOf(webViewOf(host = openHost(caller))).getJavascriptInterface("android"),
        "finishActivity", ClassParameter.from(String.class, "{\"code\":100,\"action\":\"idcardVerify\"}"));
    assertTrue(host.isFinishing());
  }

  @Test
  public void loginPageReportsTokens() {
    // History "a,b" is expected in the URL joined by "|", which percent-encodes to %7C. The empty
    // extra is dropped and "game=42" follows in insertion order.
    UserHistory history = new UserHistory(RuntimeEnvironment.getApplication());
    history.add("a");
    history.add("b");
    OperateCenter.getInstance().getConfig().getExtra().put("game", "42");
    OperateCenter.getInstance().getConfig().getExtra().put("empty", "");
    OperateCenter.getInstance().login(caller, listener);
    HostActivity host = openHost(caller);
    assertEquals("http://localhost:8080/oauth2/authorize?client_id=cid&redirect_uri=" + CALLBACK
        + "&response_type=TOKEN&client_auth=LOGIN&username_history=a%7Cb&game=42", shadowOf(webViewOf(host)).getLastLoadedUrl());
    // Only URLs starting with CALLBACK are intercepted.
    assertFalse(redirect(host, "http://localhost:8080/other"));
    // This callback is intercepted but lacks refresh_token, so there is no result yet and the page
    // stays open.
    assertTrue(redirect(host, CALLBACK + "?uid=7&access_token=at"));
    assertNull(result);
    assertFalse(host.isFinishing());
    // Without access_token the flow ends with code 257, which isSuccess treats as a failure, and
    // the page closes.
    redirect(host, CALLBACK + "?uid=7&refresh_token=rt");
    assertEquals(257, result.getCode());
    assertTrue(host.isFinishing());

    OperateCenter.getInstance().login(caller, listener);
    // Tokens after # are read as well as those after ?, giving code 0.
    redirect(host = openHost(caller), CALLBACK + "#uid=7&access_token=at&refresh_token=rt");
    assertEquals("0 7 at rt", result.getCode() + " " + result.getUid() + " " + result.getAccessToken() + " " + result.getRefreshToken());
    assertTrue(host.isFinishing());
  }

  @Test
  public void registerPageReportsNewUser() {
    OperateCenter.getInstance().register(caller, listener);
    HostActivity host = openHost(caller);
    assertEquals("http://localhost:8080/oauth2/register?client_id=cid&redirect_uri=" + CALLBACK
        + "&response_type=TOKEN&client_auth=REGISTER", shadowOf(webViewOf(host)).getLastLoadedUrl());
    // An incomplete callback gives no result, while the full one with a username gives code 1.
    redirect(host, CALLBACK + "?uid=7");
    redirect(host, CALLBACK + "?uid=8&access_token=at&refresh_token=rt&username=neo");
    assertEquals("1 neo", result.getCode() + " " + result.getUsername());
    assertTrue(host.isFinishing());

    OperateCenter.getInstance().register(caller, listener);
    // Tokens without a username fail registration with code 258.
    redirect(openHost(caller), CALLBACK + "?uid=8&access_token=at&refresh_token=rt");
    assertEquals(258, result.getCode());
  }

  @Test
  public void historyOutlivesProcess() {
    // A successful login stores "neo" in history. setUp then rebuilds the singletons, but the new
    // UserHistory reads the same preferences, so the next login URL carries the name.
    OperateCenter.getInstance().login(caller, listener);
    redirect(openHost(caller), CALLBACK + "?uid=7&access_token=at&refresh_token=rt&username=neo");
    setUp();
    OperateCenter.getInstance().login(caller, listener);
    assertTrue(shadowOf(webViewOf(openHost(caller))).getLastLoadedUrl().endsWith("&username_history=neo"));
  }
}
