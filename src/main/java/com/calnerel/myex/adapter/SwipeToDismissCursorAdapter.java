/*
 * Extends a cursor-backed list adapter so that each row can be slid left to uncover a back layout
 * of buttons, then slid right or tapped to cover it again. getView binds the row through the
 * parent adapter. setSwipeElementAction then resets the row to closed and installs touch listeners
 * on its front and back layouts. Those listeners tell a tap from a swipe by the horizontal
 * distance from the press, call showButtons or hideButtons to animate the front layout's
 * translationX, and report taps to an OnSwipeItemClickListener. The open/closed state lives in the
 * front view's tag, which the animations update when they end. The setters take effect only on
 * rows bound after they are called.
 */
package com.calnerel.myex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calnerel.myex.R;
import com.calnerel.myex.utils.AndroidMetrics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Адаптер для отображения списка в режиме удаления путем сваишвания элемента по списку.
 * Передняя разметка (swipeFrontLayoutId) - в ней находится разметка для обычного вывода и обработка событий по нажатиям, сваиваниям и т.д.
 * Задняя разметка (swipeBackLayoutId) - в ней находится разметка для кнопки/кнопок удаления.
 */

public class SwipeToDismissCursorAdapter extends SimpleCursorAdapter {

    /**
     * Length in milliseconds of both the opening and the closing slide; the reset on bind uses 0
     * instead, so a recycled row snaps closed.
     */
    private final int DURATION = 250;

    /**
     * Tag values stored on the front view and compared with equals; showButtons sets TAG_START and
     * its animation end sets TAG_END.
     */
    private final String TAG_START = "START";
    private final String TAG_END = "END";

    /**
     * Off by default, so rows behave as a plain SimpleCursorAdapter until this is set along with
     * both layout ids.
     */
    private boolean useSwipeElement = false;

    /**
     * When set, getView rewrites the top padding of every row, not only the first, so recycled
     * views do not keep padding from another position.
     */
    private boolean useFirstElementActionBarOffset = false;

    /**
     * -1 means unset; setSwipeElementAction requires both ids to be greater than 0 before it wires
     * anything.
     */
    private int swipeFrontLayoutId = -1;
    private int swipeBackLayoutId = -1;

    private int deleteViewResourceId = -1;

    /**
     * Used to convert the swipe threshold and to load the show/hide animations; a null context
     * disables swipe wiring entirely.
     */
    private Context context;

    /**
     * May be null; the touch listeners still consume every event, but taps are then reported to no
     * one.
     */
    private OnSwipeItemClickListener onSwipeItemClickListener;

    public SwipeToDismissCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.context = context;
    }

    public SwipeToDismissCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
    }

    public void setUseSwipeElement(boolean useSwipeElement) {
        this.useSwipeElement = useSwipeElement;
    }

    public void setUseFirstElementActionBarOffset(boolean useFirstElementActionBarOffset) {
        this.useFirstElementActionBarOffset = useFirstElementActionBarOffset;
    }

    public void setSwipeFrontLayoutId(int swipeFrontLayoutId) {
        this.swipeFrontLayoutId = swipeFrontLayoutId;
    }

    public void setSwipeBackLayoutId(int swipeBackLayoutId) {
        this.swipeBackLayoutId = swipeBackLayoutId;
    }

    public OnSwipeItemClickListener getOnSwipeItemClickListener() {
        return onSwipeItemClickListener;
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener onSwipeItemClickListener) {
        this.onSwipeItemClickListener = onSwipeItemClickListener;
    }

    public int getDeleteViewResourceId() {
        return deleteViewResourceId;
    }

    public void setDeleteViewResourceId(int deleteViewResourceId) {
        this.deleteViewResourceId = deleteViewResourceId;
    }

    /**
     * Runs on every bind, including a recycled convertView, so the swipe reset and new listeners
     * are applied each time a row is shown.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootLayout = super.getView(position, convertView, parent);
        setSwipeElementAction(rootLayout, position);
        if(useFirstElementActionBarOffset) {
            if (position == 0 && context != null && context instanceof ActionBarActivity) {
                int actionBarHeight = 0;
                rootLayout.setPadding(0, actionBarHeight, 0, 0);
            } else {
                // Clears padding a recycled view may carry from being shown at position 0.
                rootLayout.setPadding(0, 0, 0, 0);
            }
        }
        return rootLayout;
    }

    private void setSwipeElementAction(final View rootLayout, final int position) {
        if(useSwipeElement && context != null && swipeFrontLayoutId > 0 && swipeBackLayoutId > 0 && rootLayout != null) {

            final View llFrontLayout = rootLayout.findViewById(swipeFrontLayoutId);
            final View llBackLayout = rootLayout.findViewById(swipeBackLayoutId);
            final View deleteView = rootLayout.findViewById(deleteViewResourceId);

            // Starting guess for the slide distance: the laid-out width, or the measured width if
            // the back layout has not been laid out yet.
            float backLayoutChildrenWidth = llBackLayout.getWidth();
            if (backLayoutChildrenWidth <= 0.0f)
                backLayoutChildrenWidth = llBackLayout.getMeasuredWidth();
            // For a LinearLayout with children, the distance is taken from the children instead,
            // so the front slides only as far as the buttons need.
            if (llBackLayout instanceof LinearLayout) {
                int count = ((LinearLayout) llBackLayout).getChildCount();
                if (count > 0) {
                    int tmpWidth = 0;
                    // Horizontal children are summed. For example, two buttons of 80 px and 60 px
                    // give 140, and showButtons slides the front to -140. A child with no width
                    // yet is measured with unspecified specs (0, 0) to get its natural width.
                    if (((LinearLayout) llBackLayout).getOrientation() == LinearLayout.HORIZONTAL) {
                        backLayoutChildrenWidth = 0.0f;
                        for (int c = 0; c < count; c++) {
                            tmpWidth = ((LinearLayout) llBackLayout).getChildAt(c).getWidth();
                            if (tmpWidth <= 0) {
                                ((LinearLayout) llBackLayout).getChildAt(c).measure(0, 0);
                                tmpWidth = ((LinearLayout) llBackLayout).getChildAt(c).getMeasuredWidth();
                            }
                            backLayoutChildrenWidth += tmpWidth;
                        }
                    } else {
                        // In a vertical layout the children stack, so the first child's width
                        // alone is used.
                        tmpWidth = ((LinearLayout) llBackLayout).getChildAt(0).getWidth();
                        if (tmpWidth <= 0) {
                            ((LinearLayout) llBackLayout).getChildAt(0).measure(0, 0);
                            tmpWidth = ((LinearLayout) llBackLayout).getChildAt(0).getMeasuredWidth();
                        }
                        backLayoutChildrenWidth = tmpWidth;
                    }
                }
            }

            if (llFrontLayout == null || llBackLayout == null)
                return;

            // Every bind starts closed: front shown, buttons hidden, tag cleared below. Otherwise
            // a recycled view could appear already open on another row.
            llFrontLayout.setVisibility(View.VISIBLE);
            llBackLayout.setVisibility(View.GONE);

            // Hide list items with buttons
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Below Honeycomb, the nineoldandroids backport animates translationX; the
                // platform ObjectAnimator is used on later versions. Duration 0 moves the front
                // back to 0 at once.
                ObjectAnimator animator = ObjectAnimator.ofFloat(llFrontLayout, "translationX", 0);
                animator.setDuration(0);
                animator.start();
            } else {
                android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofFloat(llFrontLayout, "translationX", 0);
                animator.setDuration(0);
                animator.start();
            }

            // A null tag marks the row as at rest, which is what the move handler checks before
            // opening.
            llFrontLayout.setTag(null);

            // Captured once per bind for both listeners; a width measured later is not picked up
            // until the row is bound again.
            final float finalBackLayoutChildrenWidth = backLayoutChildrenWidth;
            // A fresh listener is installed on every bind, so oldX belongs to this row only. The
            // front view's tag holds the swipe state: null means the row is at rest, TAG_START
            // that it is sliding open, TAG_END that it is slid open over the buttons.
            llFrontLayout.setOnTouchListener(new View.OnTouchListener() {

                // Minimum horizontal travel, in dp, that separates a swipe from a tap.
                private static final int SWIPE_MIN_OFFSET_DP = 20;

                // X of the last ACTION_DOWN. Moves do not update it, so every distance is measured
                // from the press point.
                float oldX = -1;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        oldX = event.getX();

                        // The front listener consumes the event, so the row's pressed highlight is
                        // driven by hand here and cleared on ACTION_UP.
                        rootLayout.setPressed(true);

                    } else if(event.getAction() == MotionEvent.ACTION_UP) {

                        rootLayout.setPressed(false);

                        // Recomputed on each event from SWIPE_MIN_OFFSET_DP. If it comes out as 40
                        // px, a press at x=100 released at x=130 travels 30 and counts as a click.
                        float minOffset = AndroidMetrics.DpToPix(SWIPE_MIN_OFFSET_DP, context);

                        float posX = event.getX();

                        // Less than 20 dp of horizontal travel, however long the touch, makes this
                        // a click; a swipe is none, however quick.
                        if (Math.abs(posX - oldX) < minOffset) {

                            //click event has occurred
                            if (onSwipeItemClickListener != null) {
                                // An open row treats a tap differently from a closed one. A row
                                // whose tag is TAG_START, mid-slide, falls to the else branch and
                                // reports onItemClick.
                                if (TAG_END.equals(llFrontLayout.getTag())) {
                                    // Below Honeycomb, the tap point is tested against
                                    // deleteView's hit rectangle. A tap inside it reports
                                    // onDismiss; any other tap closes the row. On later versions,
                                    // any tap on an open front view just closes it.
                                    if (deleteView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                        Rect rect = new Rect();
                                        deleteView.getHitRect(rect);
                                        if (rect.contains((int) event.getX(), (int) event.getY())) {
                                            onSwipeItemClickListener.onDismiss(getCursor(), position);
                                        } else {
                                            hideButtons(llFrontLayout, llBackLayout, finalBackLayoutChildrenWidth);
                                        }
                                    } else
                                        hideButtons(llFrontLayout, llBackLayout, finalBackLayoutChildrenWidth);
                                } else {
                                    // A tap on a closed row is reported with the adapter's current
                                    // cursor and the position captured when this listener was
                                    // installed at bind.
                                    onSwipeItemClickListener.onItemClick(getCursor(), position);
                                }
                            }
                        }
                    } else if(event.getAction() == MotionEvent.ACTION_MOVE) {

                        float minOffset = AndroidMetrics.DpToPix(SWIPE_MIN_OFFSET_DP, context);

                        float posX = event.getX();
                        // Swiping right by more than 20 dp closes an open row. Swiping left opens
                        // only a row at rest, so repeated move events do not restart the slide
                        // while it runs or once it has finished.
                        if ((posX > oldX) && (posX - oldX > minOffset)) {
                            // The getTag() null test is redundant with equals but harmless; only a
                            // fully open row (TAG_END) is closed.
                            if (llFrontLayout.getTag() != null && TAG_END.equals(llFrontLayout.getTag())) {
                                hideButtons(llFrontLayout, llBackLayout, finalBackLayoutChildrenWidth);
                            }
                        } else if (oldX > posX && oldX - posX > minOffset && llFrontLayout.getTag() == null) {
                            showButtons(llFrontLayout, llBackLayout, finalBackLayoutChildrenWidth);
                        }
                    }

                    // Returning true consumes every event, so the view's own click handling never
                    // runs. That is why taps are detected and reported inside this listener.
                    return true;
                }
            });

            // The back layout only closes the row; taps on it are consumed here and report
            // nothing.
            llBackLayout.setOnTouchListener(new View.OnTouchListener() {

                float oldX = -1;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        oldX = event.getX();
                    } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Same 20 dp threshold as the front listener, written as a literal.
                        float minOffset = AndroidMetrics.DpToPix(20, context);

                        float posX = event.getX();
                        FrameLayout.LayoutParams mainLayoutParam = (FrameLayout.LayoutParams) llFrontLayout.getLayoutParams();
                        if (mainLayoutParam == null) {
                            mainLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            mainLayoutParam.setMargins(0, 0, 0, 0);
                        }

                        // Only a rightward swipe beyond the threshold on a fully open row closes
                        // it; leftward moves are ignored here.
                        if ((posX > oldX) && (posX - oldX > minOffset)) {
                            if (llFrontLayout.getTag() != null && llFrontLayout.getTag().equals(TAG_END)) {
                                hideButtons(llFrontLayout, llBackLayout, finalBackLayoutChildrenWidth);
                            }
                        }
                    }
                    // Consumes the whole gesture so it does not reach views behind the back
                    // layout.
                    return true;
                }
            });
        }
    }

    private void showButtons(final View showView, final View buttonsLayout, final float buttonsLayoutWidth) {
        // Set before the animation starts, so further ACTION_MOVE events see a non-null tag and do
        // not start a second slide.
        showView.setTag(TAG_START);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Slides the front left by exactly the measured button width, so its right edge ends
            // at the buttons' left edge.
            ObjectAnimator animator = ObjectAnimator.ofFloat(showView, "translationX", -buttonsLayoutWidth);
            animator.setDuration(DURATION);
            animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The row counts as open only when the slide ends. Moves during the 250 ms
                    // animation see TAG_START.
                    showView.setTag(TAG_END);
                    showView.setClickable(false);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        } else {
            android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofFloat(showView, "translationX", -buttonsLayoutWidth);
            animator.setDuration(DURATION);
            animator.addListener(new android.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(android.animation.Animator animator) {

                }

                @Override
                public void onAnimationEnd(android.animation.Animator animator) {
                    showView.setTag(TAG_END);
                    showView.setClickable(false);
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animator) {

                }

                @Override
                public void onAnimationRepeat(android.animation.Animator animator) {

                }
            });
            animator.start();
        }

        // The back layout fades in with a view animation from R.anim.show while the front slides.
        Animation animHide = AnimationUtils.loadAnimation(context, R.anim.show);
        buttonsLayout.startAnimation(animHide);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors showButtons, but the tag is cleared only when the slide ends. Until then it stays
     * TAG_END, so another rightward swipe during the 250 ms restarts the slide to 0 from the
     * current position.
     */
    private void hideButtons(final View showView, final View buttonsLayout, final float buttonsLayoutWidth) {
        // Hide list items with buttons
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Returns the front to its resting translationX of 0, whatever distance it was opened
            // by.
            ObjectAnimator animator = ObjectAnimator.ofFloat(showView, "translationX", 0);
            animator.setDuration(DURATION);
            animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Back at rest, the row can be opened again by a leftward swipe.
                    showView.setTag(null);
                    showView.setClickable(true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        } else {
            android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofFloat(showView, "translationX", 0);
            animator.setDuration(DURATION);
            animator.addListener(new android.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(android.animation.Animator animator) {

                }

                @Override
                public void onAnimationEnd(android.animation.Animator animator) {
                    showView.setTag(null);
                    showView.setClickable(true);
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animator) {

                }

                @Override
                public void onAnimationRepeat(android.animation.Animator animator) {

                }
            });
            animator.start();
        }

        // The back layout runs R.anim.hide and is set to GONE in the same step, not at the end of
        // the front's slide.
        Animation animHide = AnimationUtils.loadAnimation(context, R.anim.hide);
        buttonsLayout.startAnimation(animHide);
        buttonsLayout.setVisibility(View.GONE);
    }

    /**
     * Callback interface for item clicks and delete clicks in the listview.
     */
    public interface OnSwipeItemClickListener {
        /**
         * listener on item click.
         *
         * @param cursor the cursor of the data set
         * @param position The position of the item whose data we want within the adapter's
         * data set.
         */
        void onItemClick(Cursor cursor, int position);

        /**
         * listener on swipe click.
         *
         * @param cursor the cursor of the data set
         * @param position The position of the item whose data we want within the adapter's
         * data set.
         */
        void onDismiss(Cursor cursor, int position);
    }
}
