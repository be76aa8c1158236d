/*
 * Holds a package-visible list of Patient models; nothing here fills it.
 */
package com.valtevia.healthsnaps.data;

import com.valtevia.healthsnaps.models.Patient;

import java.util.List;

public class PatientData {
    List<Patient> patientList;
}
