/*
 * Reuses the shared app's start-up as it is, but builds AppHost as its host and launches this
 * app's MainActivity as the first screen.
 */
package com.obbetec.snapchat;

import android.app.Activity;

import com.valtevia.healthsnaps.Host;

/**
 * The app's start (see the README): the other app's, with this app's host and MainActivity.
 */
public class Start extends com.valtevia.healthsnaps.Start {
  @Override
  protected Host<?> host() throws Exception {
    return new AppHost();
  }

  @Override
  protected Class<? extends Activity> launcher() {
    return MainActivity.class;
  }
}
