/*
 * Base page that shows a WebView with a navigation bar and a loading view. Subclasses decide the
 * URL and how redirects are handled. onCreateView inflates the layout by resource name and wires
 * the back button. onViewCreated then calls bindRedirectHandler before loadPage, so the client is
 * installed before the first navigation.
 */
package cn.m4399.common.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.common.view.webview.RedirectCallback;
import cn.m4399.common.view.webview.WebFrame;
import cn.m4399.common.view.widget.NavigationBarView;

public abstract class WebViewFragment extends Fragment {

  /**
   * These are set in onCreateView and are null before the view exists, so subclasses should use
   * them only from onViewCreated on.
   */
  protected WebFrame webFrame;
  protected View loadingView;
  protected View contentView;
  protected String targetUrl;
  private CharSequence navigationTitle;

  protected abstract void loadPage();

  protected abstract void bindRedirectHandler();

  /**
   * The title is read only in onCreateView, so it must be set before the view is created to be
   * shown.
   */
  public void setNavigationTitle(CharSequence title) {
    navigationTitle = title;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView = inflater.inflate(ResourceUtils.getLayout("m4399_webview_fragment"), container, false);
    webFrame = contentView.findViewById(ResourceUtils.getId("webview_frame"));
    loadingView = contentView.findViewById(ResourceUtils.getId("webview_loading"));
    NavigationBarView navigationBar = contentView.findViewById(ResourceUtils.getId("webview_navigation_bar"));
    navigationBar.setTitle(navigationTitle);
    // 默认返回按钮关闭宿主页面
    navigationBar.setOnBackClickListener(new NavigationBarView.OnBackClickListener() {
      @Override
      public void onBackClick() {
        getActivity().finish();
      }
    });
    return contentView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Order matters: loading first would let the initial page pass through the default client and
    // skip the redirect check.
    bindRedirectHandler();
    loadPage();
  }

  // 跳转到 redirectUrl 开头的地址时交给 callback，不再加载
  protected void setRedirectHandler(final String redirectUrl, final RedirectCallback callback) {
    // This replaces any earlier client, so only one redirect rule is active at a time.
    webFrame.getWebView().setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(redirectUrl)) {
          callback.onRedirect(view, url);
          return true;
        }
        return false;
      }

      // 只在主页面加载出错时回调
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        callback.onError(view, failingUrl);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Hides the loading view after any page finishes; this class never shows it again.
        loadingView.setVisibility(View.GONE);
      }
    });
  }
}
