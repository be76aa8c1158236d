package com.valtevia.healthsnaps.models;

/**
 * A patient; only used as a type so far.
 */
public class Patient {
}
