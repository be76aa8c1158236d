/*
 * Starts the launcher activity under Robolectric with the host from host(), prints its class and
 * the server's URL, then prints the window's view tree one line per view, indented by depth.
 * Subclasses override host() and launcher() to start a different app.
 */
package com.valtevia.healthsnaps;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see the README): runs its MainActivity in Robolectric, with the host's part done
 * by AppHost against an in-process stand-in server, and prints what the first screen shows. The
 * other app's start takes it with its own host and activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    // The host is made before the activity is set up, so its server is already running when the
    // first screen loads.
    Host<?> host = host();
    Activity activity = Robolectric.setupActivity(launcher());
    System.out.println(activity.getClass().getName() + " started; the stand-in server is at " + host.server.url());
    print(activity.getWindow().getDecorView(), "");
    host.close();
  }

  protected Host<?> host() throws Exception {
    return new AppHost();
  }

  protected Class<? extends Activity> launcher() {
    return MainActivity.class;
  }

  private static void print(View view, String indent) {
    // Returning here also skips every child, so a hidden or slid-aside group prints nothing
    // beneath it.
    if (view.getVisibility() != View.VISIBLE || view.getTranslationX() != 0) {
      return;
    }
    // Only positive ids get a resource name; a view with NO_ID (-1) prints without one.
    String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
    // A TextView shows its text, and any other view falls back to its content description, or to
    // nothing.
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
        : view.getContentDescription() != null ? " (" + view.getContentDescription() + ")" : "";
    System.out.println(indent + view.getClass().getSimpleName() + id + text);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
