/*
 * Three button visibility states: none, left shown, right shown.
 */
package com.obbetec.snapchat;

enum ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
