/*
 * Turns ItemTouchHelper's swipe into a gesture that reveals a button, by making swipes impossible
 * to complete and tracking one open row itself. onChildDraw uses how far the finger pulls to
 * decide which side's button is open, and keeps the row pushed aside while the helper animates it
 * back; clearView pins it there once the row is at rest. The list's ItemDecoration must call
 * onDraw to paint the button. A touch listener, added to the list on the first draw, handles taps
 * and closes the button through hideButton. All state lives in the fields below and covers one row
 * at a time.
 */
package com.valtevia.healthsnaps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Swiping a row never removes it: pulled far enough, the row stays pushed aside and a button shows
 * beside it ("Delete" on the right after a swipe to the left, "Edit" on the left after a swipe to
 * the right). While a button shows, the list takes the next gesture: a tap on the button reports
 * the row's adapter position, and any gesture closes the button.
 */
public class SwipeController extends ItemTouchHelper.Callback {
  /**
   * In pixels, like dX and the row's translation. It is at once the pull needed to open a button,
   * the offset the open row rests at and the painted button's width.
   */
  private static final float BUTTON_WIDTH = 300;

  private final SwipeControllerActions buttonsActions;
  /**
   * Read by onDraw, handleTouch and clearView. GONE means no row is open, and then the touch
   * listener lets every event through.
   */
  private ButtonsState buttonShowedState = ButtonsState.GONE;
  /**
   * The row whose button is open or being pulled. hideButton sets it back to null, so code reached
   * while the state is GONE must not use it.
   */
  private RecyclerView.ViewHolder currentItemViewHolder;
  /**
   * Set on the first onChildDraw. hideButton needs it to redraw the list, and it can only be
   * called after a swipe has drawn.
   */
  private RecyclerView recyclerView;
  /**
   * Whether the current gesture's ACTION_DOWN landed inside the button; a tap counts only if
   * ACTION_UP lands inside too.
   */
  private boolean pressedOnButton;

  private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
      // Returning true while a button is open takes the gesture away from the rows and from
      // ItemTouchHelper, so the later events arrive in onTouchEvent.
      return handleTouch(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
      handleTouch(e);
    }
  };

  public SwipeController(SwipeControllerActions buttonsActions) {
    this.buttonsActions = buttonsActions;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                        RecyclerView.ViewHolder target) {
    return false;
  }

  /**
   * Never reached, since the thresholds below keep any swipe from completing.
   */
  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
  }

  /**
   * No distance completes a swipe, so the helper always brings the row back.
   */
  @Override
  public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
    return Float.MAX_VALUE;
  }

  /**
   * No fling completes a swipe either.
   */
  @Override
  public float getSwipeEscapeVelocity(float defaultValue) {
    return Float.MAX_VALUE;
  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          float dX, float dY, int actionState, boolean isCurrentlyActive) {
    // Adds the touch listener once per list; the reference check stops a second registration on
    // later draws.
    if (this.recyclerView != recyclerView) {
      this.recyclerView = recyclerView;
      recyclerView.addOnItemTouchListener(touchListener);
    }
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
      if (isCurrentlyActive) {
        // While the finger is down, the side follows how far the row is pulled.
        currentItemViewHolder = viewHolder;
        // With dX -350 the row has passed -300, so the Delete button on the right opens. At -200
        // nothing is open, and letting go closes the row.
        if (dX <= -BUTTON_WIDTH) {
          buttonShowedState = ButtonsState.RIGHT_VISIBLE;
        } else if (dX >= BUTTON_WIDTH) {
          buttonShowedState = ButtonsState.LEFT_VISIBLE;
        } else {
          buttonShowedState = ButtonsState.GONE;
        }
      } else if (viewHolder == currentItemViewHolder) {
        // After release the row slides back only as far as its button.
        if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
          // As the helper animates dX back toward 0, the row stops at the button's edge: dX -120
          // becomes min(-120, -300) = -300.
          dX = Math.min(dX, -BUTTON_WIDTH);
        } else if (buttonShowedState == ButtonsState.LEFT_VISIBLE) {
          dX = Math.max(dX, BUTTON_WIDTH);
        }
      }
    }
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }

  /**
   * Called when the row is back; it stays pushed aside while its button shows.
   */
  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // super resets the translation, so the offset has to be set after it.
    super.clearView(recyclerView, viewHolder);
    if (viewHolder == currentItemViewHolder && buttonShowedState != ButtonsState.GONE) {
      viewHolder.itemView.setTranslationX(
              buttonShowedState == ButtonsState.RIGHT_VISIBLE ? -BUTTON_WIDTH : BUTTON_WIDTH);
    }
  }

  /**
   * Draws the visible button, if any, under its row. Called from the list's ItemDecoration.
   */
  public void onDraw(Canvas c) {
    if (buttonShowedState == ButtonsState.GONE || currentItemViewHolder == null) {
      return;
    }
    RectF button = buttonRect();
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(buttonShowedState == ButtonsState.RIGHT_VISIBLE ? Color.RED : Color.BLUE);
    c.drawRoundRect(button, 16, 16, paint);
    paint.setColor(Color.WHITE);
    paint.setTextSize(40);
    paint.setTextAlign(Paint.Align.CENTER);
    String text = buttonShowedState == ButtonsState.RIGHT_VISIBLE ? "Delete" : "Edit";
    // ascent is negative and larger in size than descent. Subtracting half their sum moves the
    // baseline down until the text is centred on the button.
    c.drawText(text, button.centerX(), button.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
  }

  /**
   * The visible button's area, beside the row's laid-out bounds, in list coordinates.
   */
  private RectF buttonRect() {
    View itemView = currentItemViewHolder.itemView;
    if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
      return new RectF(itemView.getRight() - BUTTON_WIDTH, itemView.getTop(),
              itemView.getRight(), itemView.getBottom());
    }
    return new RectF(itemView.getLeft(), itemView.getTop(),
            itemView.getLeft() + BUTTON_WIDTH, itemView.getBottom());
  }

  /**
   * Takes every event of a gesture that starts while a button shows. On its end the button closes,
   * and if the gesture both started and ended on the button, its action runs.
   */
  private boolean handleTouch(MotionEvent e) {
    if (buttonShowedState == ButtonsState.GONE) {
      return false;
    }
    int action = e.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // Recorded now because the up event alone cannot tell a tap on the button from a drag that
      // only ends there.
      pressedOnButton = buttonRect().contains(e.getX(), e.getY());
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      boolean clicked = action == MotionEvent.ACTION_UP && pressedOnButton
              && buttonRect().contains(e.getX(), e.getY());
      ButtonsState shown = buttonShowedState;
      // Read before hideButton, which clears both the state and the view holder.
      int position = currentItemViewHolder.getAdapterPosition();
      hideButton();
      // NO_POSITION means the row has left the adapter, so no action runs for it.
      if (clicked && position != RecyclerView.NO_POSITION) {
        if (shown == ButtonsState.RIGHT_VISIBLE) {
          buttonsActions.onRightClicked(position);
        } else {
          buttonsActions.onLeftClicked(position);
        }
      }
    }
    return true;
  }

  private void hideButton() {
    currentItemViewHolder.itemView.setTranslationX(0);
    buttonShowedState = ButtonsState.GONE;
    currentItemViewHolder = null;
    // Makes the list redraw, so its decoration's next onDraw paints no button.
    recyclerView.invalidate();
  }
}
