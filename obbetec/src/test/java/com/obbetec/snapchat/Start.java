package com.obbetec.snapchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see the README): runs MainActivity in Robolectric, with the host's part done by
 * AppHost against an in-process stand-in server, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    AppHost host = new AppHost();
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    System.out.println("MainActivity started; the stand-in server is at " + host.server.url());
    print(activity.getWindow().getDecorView(), "");
    host.close();
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE || view.getTranslationX() != 0) {
      return;
    }
    String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + id + text);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
