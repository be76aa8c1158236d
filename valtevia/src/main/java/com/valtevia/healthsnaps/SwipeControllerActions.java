/*
 * Swipe callback base whose left and right handlers default to no-ops.
 */
package com.valtevia.healthsnaps;

public abstract class SwipeControllerActions {
    public void onLeftClicked(int position) {}
    public void onRightClicked(int position) {}
}
