/*
 * Extends SimpleCursorAdapter so that each row can be swiped when enabled. Dragging the front view
 * more than 20 dp either way animates it out and shows the back view, and dragging the back view
 * restores the front. A touch on the front that ends within 20 dp of where it began counts as a
 * tap and reports the cursor and row position to the listener. It can also set padding on the
 * first row when the context is an ActionBarActivity.
 */
package com.calnerel.myex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calnerel.myex.R;
import com.calnerel.myex.utils.AndroidMetrics;

public class SwipeCursorAdapter extends SimpleCursorAdapter {
    /**
     * Swiping is wired only when this flag is set, a context exists and both layout ids are
     * positive.
     */
    private boolean useSwipeElement = false;
    private boolean useFirstElementActionBarOffset = false;
    private Context context;
    /**
     * -1 means unset; any id of 0 or below disables swiping.
     */
    private int swipeFrontLayoutId = -1;
    private int swipeBackLayoutId = -1;

    @SuppressWarnings("deprecation")
    public SwipeCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public SwipeCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
    }

    public void setUseSwipeElement(boolean useSwipeElement) {
        this.useSwipeElement = useSwipeElement;
    }

    public void setUseFirstElementActionBarOffset(boolean useFirstElementActionBarOffset) {
        this.useFirstElementActionBarOffset = useFirstElementActionBarOffset;
    }

    public void setSwipeFrontLayoutId(int id) {
        swipeFrontLayoutId = id;
    }

    public void setSwipeBackLayoutId(int id) {
        swipeBackLayoutId = id;
    }

    /**
     * Optional; when null, taps are detected but not reported.
     */
    private OnSwipeItemClickListener onSwipeItemClickListener;
    public OnSwipeItemClickListener getOnSwipeItemClickListener() {
        return onSwipeItemClickListener;
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener l) {
        onSwipeItemClickListener = l;
    }

    /**
     * Receives the adapter's current cursor as is; the cursor is not moved to the position here.
     */
    public interface OnSwipeItemClickListener {
        void onItemClick(Cursor cursor, int position);

        void onDismiss(Cursor cursor, int position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows may be recycled, so each call resets front/back visibility and installs new touch
        // listeners bound to this position, replacing those from the row's earlier use.
        final View rootLayout = super.getView(position, convertView, parent);

        setSwipeElementAction(rootLayout, position);

        if (useFirstElementActionBarOffset) {
            if (position == 0 && context != null && context instanceof ActionBarActivity) {
                int actionBarHeight = 0;
                rootLayout.setPadding(0, actionBarHeight, 0, 0);
            } else {
                // Clearing padding on every other row keeps a recycled view that was once row 0
                // from keeping that row's padding.
                rootLayout.setPadding(0, 0, 0, 0);
            }
        }

        return rootLayout;
    }

    private void setSwipeElementAction(final View rootLayout, final int position) {
        if (useSwipeElement && context != null && swipeFrontLayoutId > 0 && swipeBackLayoutId > 0) {
            if (rootLayout != null) {
                final View llFrontLayout = rootLayout.findViewById(swipeFrontLayoutId);
                final View llBackLayout = rootLayout.findViewById(swipeBackLayoutId);
                if (llFrontLayout != null && llBackLayout != null) {
                    // Every bound row starts with the front shown and the back removed from
                    // layout.
                    llFrontLayout.setVisibility(View.VISIBLE);
                    llBackLayout.setVisibility(View.GONE);

                    llFrontLayout.setOnTouchListener(new View.OnTouchListener() {
                        private static final int SWIPE_MIN_OFFSET_DP = 20;
                        // X of the last ACTION_DOWN; distances are measured from it, not from the
                        // previous move event.
                        float oldX = -1;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Pressed state is set on the whole row so the row shows touch
                            // feedback while the front view handles the events.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                oldX = event.getX();

                                rootLayout.setPressed(true);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                rootLayout.setPressed(false);

                                // Tap rule: if minOffset is 40 px, a down at x = 100 and an up at
                                // x = 110 differ by 10 < 40, so onItemClick fires.
                                float minOffset = AndroidMetrics.DpToPix(SWIPE_MIN_OFFSET_DP, context);

                                float newX = event.getX();

                                if (Math.abs(newX - oldX) < minOffset) {
                                    if (onSwipeItemClickListener != null) {
                                        onSwipeItemClickListener.onItemClick(getCursor(), position);
                                    }
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                float minOffset = AndroidMetrics.DpToPix(SWIPE_MIN_OFFSET_DP, context);

                                float newX = event.getX();

                                // A right drag past minOffset slides the front out and fades the
                                // back in. INVISIBLE keeps the front's space in the layout. The
                                // visibility check makes this fire once even though more move
                                // events keep arriving.
                                if (newX > oldX && newX - oldX > minOffset) {
                                    if (llFrontLayout.getVisibility() == View.VISIBLE) {
                                        Animation animationMoveRight = AnimationUtils.loadAnimation(context, R.anim.move_right);
                                        llFrontLayout.startAnimation(animationMoveRight);
                                        llFrontLayout.setVisibility(View.INVISIBLE);

                                        Animation animationShowRight = AnimationUtils.loadAnimation(context, R.anim.show);
                                        llBackLayout.startAnimation(animationShowRight);
                                        llBackLayout.setVisibility(View.VISIBLE);
                                    }
                                } else if (oldX > newX && oldX - newX > minOffset) {
                                    if (llFrontLayout.getVisibility() == View.VISIBLE) {
                                        Animation animationMoveLeft = AnimationUtils.loadAnimation(context, R.anim.move_left);
                                        llFrontLayout.startAnimation(animationMoveLeft);
                                        llFrontLayout.setVisibility(View.INVISIBLE);

                                        Animation animationShowLeft = AnimationUtils.loadAnimation(context, R.anim.show);
                                        llBackLayout.startAnimation(animationShowLeft);
                                        llBackLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // Returning true consumes every event, so this listener keeps
                            // receiving the rest of the gesture after ACTION_DOWN.
                            return true;
                        }
                    });

                    // The back view has no ACTION_UP handling, so tapping it never reports a
                    // click; only a drag past the threshold in either direction restores the
                    // front.
                    llBackLayout.setOnTouchListener(new View.OnTouchListener() {
                        float oldX = -1;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                oldX = event.getX();
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                float minOffset = AndroidMetrics.DpToPix(20, context);

                                float newX = event.getX();

                                if (newX > oldX && newX - oldX > minOffset) {
                                    // Runs only while the front is hidden. It slides the front
                                    // back in from the left and sets the back to GONE so it leaves
                                    // the layout.
                                    if (llFrontLayout.getVisibility() != View.VISIBLE) {
                                        Animation animationShowRight = AnimationUtils.loadAnimation(context, R.anim.move_from_left);
                                        llFrontLayout.startAnimation(animationShowRight);
                                        llFrontLayout.setVisibility(View.VISIBLE);

                                        Animation animationHideRight = AnimationUtils.loadAnimation(context, R.anim.hide);
                                        llBackLayout.startAnimation(animationHideRight);
                                        llBackLayout.setVisibility(View.GONE);
                                    }
                                } else if (oldX > newX && oldX - newX > minOffset) {
                                    if (llFrontLayout.getVisibility() != View.VISIBLE) {
                                        Animation animationShowLeft = AnimationUtils.loadAnimation(context, R.anim.move_from_right);
                                        llFrontLayout.startAnimation(animationShowLeft);
                                        llFrontLayout.setVisibility(View.VISIBLE);

                                        Animation animationHideLeft = AnimationUtils.loadAnimation(context, R.anim.hide);
                                        llBackLayout.startAnimation(animationHideLeft);
                                        llBackLayout.setVisibility(View.GONE);
                                    }
                                }
                            }

                            return true;
                        }
                    });
                }
            }
        }
    }
}
