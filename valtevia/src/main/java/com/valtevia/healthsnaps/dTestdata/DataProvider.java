/*
 * Declares an empty interface with no methods to implement.
 */
package com.valtevia.healthsnaps.dTestdata;

public interface DataProvider {
}
