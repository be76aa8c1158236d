/*
 * Declares one patient lookup by therapist identifier whose result arrives through a DataCallback.
 */
package com.valtevia.healthsnaps.data;

import com.valtevia.healthsnaps.listeners.DataCallback;
import com.valtevia.healthsnaps.models.Patient;

import java.util.List;

public interface SnapsDataProvider {

    void getAllPatients(String therapistUId, DataCallback<List<Patient>> callback);

}
