package com.valtevia.healthsnaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.valtevia.healthsnaps.util.LoginUtils;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Does what Android, the host, does for an app and Robolectric leaves out: starts the stand-in
 * server the app talks to, sets up Firebase's init provider, and creates the app's PatientService
 * so that bindService hands its binder to the app. Each app's tests take it as their AppHost.
 */
public class Host<S extends Service> {
  public final StandInServer server;
  public final S service;

  protected Host(Class<S> serviceClass) throws IOException {
    server = StandInServer.start(0);
    System.setProperty("server.url", server.url());
    Robolectric.setupContentProvider(FirebaseInitProvider.class);
    Application app = RuntimeEnvironment.getApplication();
    service = Robolectric.setupService(serviceClass);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, serviceClass), service.onBind(null));
    // As on Android, unbinding does not report a disconnect.
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
  }

  /** Signs the seeded therapist in, storing the session as the login dialogs do. */
  public void signIn() throws Exception {
    String login = LoginUtils.getResponseFromLoginUrl(LoginUtils.buildLoginUrl(), "therapist@clinic.test", "secret");
    JSONObject user = new JSONObject(login).getJSONObject("user");
    sessionData().edit()
        .putString("email", "therapist@clinic.test")
        .putString("accessToken", user.getString("access_token") + ":")
        .putString("therapistID", user.getString("user_id"))
        .putString("clinicID", "C100")
        .commit();
  }

  public static SharedPreferences sessionData() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("sessionData", Context.MODE_PRIVATE);
  }

  /** Runs the main looper until the condition holds, while the app's tasks run on their threads. */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    if (!condition.getAsBoolean()) {
      throw new AssertionError("timed out");
    }
  }

  public void close() {
    server.stop();
    FirebaseApp.clearInstancesForTest();
  }
}
