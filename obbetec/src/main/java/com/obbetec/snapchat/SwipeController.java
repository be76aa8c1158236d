/*
 * Lets this app's swipe-button callbacks drive the other app's controller. An inline listener of
 * the other app's interface forwards each left or right button tap, with its row position, to the
 * given actions.
 */
package com.obbetec.snapchat;

/**
 * The other app's SwipeController, driven by this app's SwipeControllerActions.
 */
public class SwipeController extends com.valtevia.healthsnaps.SwipeController {

    public SwipeController(final SwipeControllerActions buttonsActions) {
        // The listener captures buttonsActions, so a null there fails on the first tap rather than
        // here.
        super(new com.valtevia.healthsnaps.SwipeControllerActions() {
            @Override
            public void onLeftClicked(int position) {
                buttonsActions.onLeftClicked(position);
            }

            @Override
            public void onRightClicked(int position) {
                buttonsActions.onRightClicked(position);
            }
        });
    }
}
