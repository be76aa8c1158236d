/*
 * Names three button states: gone, left visible, or right visible.
 */
package com.valtevia.healthsnaps;

enum ButtonsState {
  GONE,
  LEFT_VISIBLE,
  RIGHT_VISIBLE,
}
