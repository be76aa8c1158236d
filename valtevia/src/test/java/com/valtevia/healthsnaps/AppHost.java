/*
 * Binds the shared test Host to this app's PatientService for every test.
 */
package com.valtevia.healthsnaps;

import java.io.IOException;

/** The host for this app's tests and start. */
public final class AppHost extends Host<PatientService> {
  public AppHost() throws IOException {
    super(PatientService.class);
  }
}
