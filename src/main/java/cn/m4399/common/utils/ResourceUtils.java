/*
 * Looks up resources by name in the package of the Context given to init. init must run before any
 * getter, or the getters fail on a null context.
 */
package cn.m4399.common.utils;

import android.content.Context;

public class ResourceUtils {

  private static Context context;

  public static void init(Context appContext) {
    context = appContext;
  }

  private static int getIdentifier(String name, String type) {
    // Returns 0 for an unknown name, and getString or getText then throw
    // Resources.NotFoundException.
    return context.getResources().getIdentifier(name, type, context.getPackageName());
  }

  public static int getId(String name) {
    return getIdentifier(name, "id");
  }

  public static int getLayout(String name) {
    return getIdentifier(name, "layout");
  }

  public static String getString(String name) {
    return context.getString(getIdentifier(name, "string"));
  }

  public static String loadString(String name) {
    return getString(name);
  }

  public static CharSequence getText(String name) {
    return context.getText(getIdentifier(name, "string"));
  }
}
