/*
 * Resizes the Activity's content view to the visible window on every global layout. assistActivity
 * must run after setContentView, and the registered listener keeps the helper alive.
 */
package com.rensaria.micro.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 全屏时软键盘弹出内容区不会缩小，这里按可见区域调整内容区高度
 */
public class AndroidBug5497Workaround {

  private final View childOfContent;
  private final ViewGroup.LayoutParams layoutParams;
  /**
   * Starts at 0, so the first layout pass always applies a height.
   */
  private int usableHeightPrevious;

  public static void assistActivity(Activity activity) {
    new AndroidBug5497Workaround(activity);
  }

  private AndroidBug5497Workaround(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    childOfContent = content.getChildAt(0);
    layoutParams = childOfContent.getLayoutParams();
    childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        possiblyResizeChildOfContent();
      }
    });
  }

  private void possiblyResizeChildOfContent() {
    Rect r = new Rect();
    childOfContent.getWindowVisibleDisplayFrame(r);
    int usableHeightNow = r.bottom - r.top;
    if (usableHeightNow != usableHeightPrevious) {
      // Example: with a root height of 2000, a visible height of 1200 hides 800, which is more
      // than 500, so the height becomes 1200. A visible height of 1900 hides only 100, so
      // MATCH_PARENT is restored.
      int fullHeight = childOfContent.getRootView().getHeight();
      // 可见区域明显变小说明键盘弹出，否则恢复全高
      layoutParams.height = fullHeight - usableHeightNow > fullHeight / 4 ? usableHeightNow : ViewGroup.LayoutParams.MATCH_PARENT;
      childOfContent.requestLayout();
      usableHeightPrevious = usableHeightNow;
    }
  }
}
