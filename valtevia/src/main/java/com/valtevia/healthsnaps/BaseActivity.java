package com.valtevia.healthsnaps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;

import java.util.Calendar;

/**
 * Base activity that records the display size once at creation and refreshes a session timestamp
 * on every resume.
 */
public class BaseActivity extends AppCompatActivity {
  private static final String TAG = BaseActivity.class.getSimpleName();
  private Point mScreenSize = new Point();

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Display display = getWindowManager().getDefaultDisplay();
    // This fills the Point once, and getScreenSize returns this same instance, so callers must not
    // modify it.
    display.getSize(mScreenSize);
    Log.d(TAG, "onCreate: lplp");
  }

  public Point getScreenSize() {
    return mScreenSize;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "onStart: lplp");
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.d(TAG, "onStop: lplp");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy: lplp");
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "onPause: lplp");
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    Log.d(TAG, "onRestart: lplp");
  }

  @Override
  protected void onResume() {
    super.onResume();
    SharedPreferences sharedPref = getSharedPreferences("sessionData", MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    Long currentTime = calendar.getTimeInMillis();
    // If no "lastAction" is stored, it defaults to now, so the first resume never counts as
    // expired.
    Long lastAction = sharedPref.getLong("lastAction", currentTime);

    // The email is read before the possible clear so it survives expiry. The expiry limit of
    // 3900000 ms is 65 minutes since the last resume or user interaction.
    String userEmail = sharedPref.getString("email", "none");
    // Session expired: clear the stored data and restart the app
    if (currentTime - lastAction > 3900000) {
      //Reset the editor.
      editor.clear();
      editor.commit();
      Intent intent = new Intent(this, PatientService.class);
      if (isMyServiceRunning(PatientService.class)) {
        stopService(intent);
      }
      // FLAG_ACTIVITY_CLEAR_TOP closes any activities above the launcher activity if it is already
      // in the task.
      Intent i = getBaseContext().getPackageManager()
              .getLaunchIntentForPackage(getBaseContext().getPackageName());
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    }
    // This runs whether or not the session expired, so after a clear only the email and the new
    // timestamp remain.
    editor.putString("email", userEmail);
    editor.putLong("lastAction", currentTime);
    editor.commit();
  }

  /**
   * A touch or key on any screen counts as activity, so the 65 minutes run from the last one
   * rather than from the last resume.
   */
  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    getSharedPreferences("sessionData", MODE_PRIVATE).edit()
            .putLong("lastAction", System.currentTimeMillis()).apply();
  }

  //CHeck if a service is currently running
  private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager
            .getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }
}
