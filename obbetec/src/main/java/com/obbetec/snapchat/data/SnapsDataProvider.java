/*
 * Declares how to load every patient for a therapist ID, returning the list through a
 * DataCallback.
 */
package com.obbetec.snapchat.data;

import com.valtevia.healthsnaps.listeners.DataCallback;
import com.valtevia.healthsnaps.models.Patient;

import java.util.List;

public interface SnapsDataProvider {

    void getAllPatients(String therapistID, DataCallback<List<Patient>> callback);

}
