/*
 * Declares a marker interface with no methods.
 */
package com.obbetec.snapchat.dTestdata;

public interface DataProvider {

}
