/*
 * Horizontal bar with a back button followed by a title, which forwards back clicks to a single
 * listener.
 */
package cn.m4399.common.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NavigationBarView extends LinearLayout {

  private final TextView titleView;
  private OnBackClickListener onBackClickListener;

  public interface OnBackClickListener {
    void onBackClick();
  }

  public NavigationBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Button backButton = new Button(context);
    backButton.setText("返回");
    backButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener must be set before the first click; WebViewFragment sets it while creating
        // its view.
        onBackClickListener.onBackClick();
      }
    });
    titleView = new TextView(context);
    // The add order fixes the children: index 0 is the back button and index 1 is the title, which
    // the tests rely on.
    addView(backButton);
    addView(titleView);
  }

  public void setTitle(CharSequence title) {
    titleView.setText(title);
  }

  public void setOnBackClickListener(OnBackClickListener listener) {
    onBackClickListener = listener;
  }
}
