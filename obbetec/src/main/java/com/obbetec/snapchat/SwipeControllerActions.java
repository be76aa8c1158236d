package com.obbetec.snapchat;

/**
 * Actions run when the left or right swipe button of an item is clicked
 */
public abstract class SwipeControllerActions {
    /**
     * Both callbacks do nothing by default, so subclasses override only the side they need.
     */
    public void onLeftClicked(int position) {
    }

    public void onRightClicked(int position) {

    }
}
