/*
 * Binds the other app's generic test host to this app's PatientService, so host.service has that
 * type.
 */
package com.obbetec.snapchat;

import com.valtevia.healthsnaps.Host;

import java.io.IOException;

/** The host for this app's tests and start: the other app's, with this app's PatientService. */
public final class AppHost extends Host<PatientService> {
  public AppHost() throws IOException {
    super(PatientService.class);
  }
}
