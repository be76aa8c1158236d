package com.valtevia.healthsnaps.listeners;

/**
 * Receives a result of type T; only used as a type so far.
 */
public interface DataCallback<T> {
}
