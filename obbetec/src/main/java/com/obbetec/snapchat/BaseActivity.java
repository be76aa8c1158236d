package com.obbetec.snapchat;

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

public class BaseActivity extends AppCompatActivity {


    private static final String TAG = BaseActivity.class.getSimpleName();

    private Point mScreenSize = new Point();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = getWindowManager().getDefaultDisplay();
        // mScreenSize stays (0, 0) until this runs, so getScreenSize is only meaningful after
        // onCreate.
        display.getSize(mScreenSize);
        Log.d(TAG, "onCreate: lplp");
    }

    /**
     * Returns the stored Point itself, so changing it changes the stored size.
     */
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

        SharedPreferences sharedPref = getSharedPreferences("sessionData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Long currentTime = cal.getTimeInMillis();
        Long lastAction = sharedPref.getLong("lastAction",currentTime);
        // After 3 min, clear session data and relaunch the app.
        if(currentTime - lastAction > 180000){
            editor.clear();
            editor.commit();
            //Stop patient service
            Intent intent = new Intent(this, PatientService.class);
            if (isMyServiceRunning(PatientService.class)) {
                stopService(intent);
            }
            //Relaunch the app
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            // CLEAR_TOP removes activities above an existing instance of the launch activity in
            // the task.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        // Written after any clear, so the relaunched app starts a fresh 3-minute window.
        editor.putLong("lastAction", currentTime);
        editor.commit();
    }

    /**
     * A touch or key on any screen counts as activity, so the 3 minutes run from the last one
     * rather than from the last resume.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        getSharedPreferences("sessionData", Context.MODE_PRIVATE).edit()
                .putLong("lastAction", System.currentTimeMillis()).apply();
    }

    private boolean isMyServiceRunning(final Class<?> serviceClass) {

        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {

                return true;

            }

        }

        return false;

    }
}
