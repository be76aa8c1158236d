/*
 * Holds a package-visible list of Patient models and has no behavior.
 */
package com.obbetec.snapchat.data;

import com.valtevia.healthsnaps.models.Patient;

import java.util.List;

public class PatientData {
    List<Patient> patientList;
}
