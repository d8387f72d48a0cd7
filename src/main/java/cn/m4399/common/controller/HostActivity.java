/*
 * Hosts any support Fragment named in its launch Intent, so one Activity can show every page.
 * start packs the Fragment class name and an optional argument Bundle into extras. onCreate
 * rebuilds the Fragment by that name and adds it over the window content.
 */
package cn.m4399.common.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * 承载 m4399 页面的 Activity，intent 里带 Fragment 的类名和参数
 */
public class HostActivity extends FragmentActivity {

  private static final String EXTRA_FRAGMENT = "fragment";
  private static final String EXTRA_ARGUMENTS = "arguments";

  /**
   * The Fragment class needs a public no-argument constructor because it is recreated by name, and
   * arguments may be null. Callers pass an Activity, because starting from a plain application
   * Context would need a new-task flag.
   */
  public static void start(Context context, Class<? extends Fragment> fragment, Bundle arguments) {
    context.startActivity(new Intent(context, HostActivity.class)
        .putExtra(EXTRA_FRAGMENT, fragment.getName()).putExtra(EXTRA_ARGUMENTS, arguments));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 重建时 Fragment 由系统恢复，不再重复添加
    if (savedInstanceState == null) {
      // If the arguments extra is missing, the Fragment gets null arguments.
      Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT),
          getIntent().getBundleExtra(EXTRA_ARGUMENTS));
      getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }
  }
}
