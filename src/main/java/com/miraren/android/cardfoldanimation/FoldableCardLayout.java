/*
 * Implements a card that folds and unfolds in three sections by rotating views about the X axis.
 * init reads durations, back color and camera distance from XML attributes, and onFinishInflate
 * finds the folded view and the unfolded layout, then adds a colored back panel for the middle
 * section's reverse side. fold and unfold each run two timelines of the same length side by side:
 * a view Animation that resizes the unfolded layout and moves pivots in quarter-time phases, and
 * an AnimatorSet of four quarter-length rotations that those phases match. While the Animation
 * runs, clicks are not passed on to the listener.
 */
package com.miraren.android.cardfoldanimation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class FoldableCardLayout extends RelativeLayout implements View.OnClickListener {
    private static final int DEFAULT_BACK_COLOR = Color.WHITE;
    /**
     * In milliseconds, as passed to setDuration.
     */
    private static final int DEFAULT_ANIMATION_DURATION = 1000;


    RelativeLayout rlFold;
    LinearLayout llUnfold;
    /**
     * Built in onFinishInflate rather than inflated: a colored panel sized to the middle section,
     * shown only during an animation.
     */
    RelativeLayout vBack;

    private int mBackColor;
    private int mFoldDuration;
    private int mUnFoldDuration;
    /**
     * Applied to every rotated view so their rotationX is drawn with the same perspective.
     */
    private float mCameraDistance;

    /**
     * The caller's listener; the view itself stays registered with the superclass so onClick can
     * filter clicks.
     */
    private OnClickListener mOnClickListener;

    public FoldableCardLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public FoldableCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FoldableCardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Missing attributes fall back to 1000 ms, white and the default_camera_distance dimension
     * resource; the TypedArray is recycled once read.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FoldableCardLayout, defStyle, 0);

        mFoldDuration = a.getInteger(R.styleable.FoldableCardLayout_foldDuration, DEFAULT_ANIMATION_DURATION);
        mUnFoldDuration = a.getInteger(R.styleable.FoldableCardLayout_unfoldDuration, DEFAULT_ANIMATION_DURATION);
        mBackColor = a.getColor(R.styleable.FoldableCardLayout_backColor, DEFAULT_BACK_COLOR);
        mCameraDistance = a.getDimension(R.styleable.FoldableCardLayout_cameraDistance,
                getResources().getDimension(R.dimen.default_camera_distance));

        a.recycle();

        // Goes through super because the overridden setOnClickListener only stores the listener
        // and would never attach this view.
        super.setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both views are looked up from the root view, so the ids resolve anywhere in the window.
        // Both must exist with these types, or the assignments and later calls fail.
        rlFold = getRootView().findViewById(R.id.rl_fold);
        llUnfold = getRootView().findViewById(R.id.ll_unfold);

        // Added last, so vBack draws above the other children; it stays GONE until an animation
        // shows it.
        vBack = new RelativeLayout(getContext());
        View background = new View(getContext());
        background.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        background.setBackgroundColor(mBackColor);
        vBack.addView(background);
        vBack.setVisibility(GONE);
        addView(vBack);

        rlFold.setCameraDistance(mCameraDistance);
        llUnfold.setCameraDistance(mCameraDistance);
        for (int i = 0; i < llUnfold.getChildCount(); i++) {
            llUnfold.getChildAt(i).setCameraDistance(mCameraDistance);
        }
        vBack.setCameraDistance(mCameraDistance);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    public void onClick(View v) {
        // isShowingAnimation is true from the start of an animated fold or unfold until its view
        // Animation reaches time 1, so clicks in that span are dropped.
        if(!isShowingAnimation) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(v);
            }
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * rlFold is also VISIBLE throughout either animation, so this returns true mid-animation.
     */
    public boolean isFolded() {
        return rlFold.getVisibility() == VISIBLE;
    }

    // ------------------------------------ Unfold the card
    private boolean isShowingAnimation = false;

    /**
     * Children 0, 1 and 2 of llUnfold act as top, middle and bottom sections, so it needs at least
     * three children.
     */
    public void unfold(boolean ignoreAnimation) {
        if(ignoreAnimation) {
            rlFold.setVisibility(GONE);
            vBack.setVisibility(GONE);
            llUnfold.setVisibility(VISIBLE);
            // Clears the 90 degree tilt an animated fold leaves on the bottom section.
            llUnfold.getChildAt(2).setRotationX(0);

            // Restores natural height, replacing the fixed heights the animations write.
            llUnfold.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            return;
        }

        isShowingAnimation = true;

        llUnfold.setVisibility(VISIBLE);

        final LinearLayout unfoldLayout = llUnfold;
        vBack.setPadding(rlFold.getPaddingLeft(), 0, rlFold.getPaddingRight(), 0);

        for (int i = 0; i < llUnfold.getChildCount(); i++) {
            llUnfold.getChildAt(i).setPivotX(llUnfold.getWidth() / 2);
            llUnfold.getChildAt(i).measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        // The layout starts as tall as the top section only.
        unfoldLayout.getLayoutParams().height = llUnfold.getChildAt(0).getHeight();
        Animation an = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    unfoldLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    isShowingAnimation = false;
                    rlFold.setVisibility(GONE);
                    vBack.setVisibility(GONE);

                } else if (interpolatedTime > 0.25 && interpolatedTime < 0.5) {
                    // Second quarter grows the height linearly by the middle section: with a 100
                    // px top, 200 px middle and t 0.375, height is 100 + (0.375 - 0.25) * 4 * 200
                    // = 200.
                    unfoldLayout.getLayoutParams().height = llUnfold.getChildAt(0).getHeight() + (int) (-(0.25 - interpolatedTime) * 4 * llUnfold.getChildAt(1).getHeight());

                } else if (interpolatedTime > 0.75) {
                    // Last quarter adds the bottom section the same way; between 0.5 and 0.75 no
                    // branch here runs, so the height stays where the second quarter left it.
                    unfoldLayout.getLayoutParams().height = llUnfold.getChildAt(0).getHeight() + llUnfold.getChildAt(1).getHeight() +
                            (int) (-(0.75 - interpolatedTime) * 4 * llUnfold.getChildAt(2).getHeight());
                }

                // Each frame moves pivots for the rotation running in the same quarter of the
                // AnimatorSet; branches test from the latest phase down, so only one applies.
                if (interpolatedTime > 0.75) {
                    llUnfold.getChildAt(2).setPivotX(llUnfold.getWidth() / 2);
                } else if (interpolatedTime > 0.5) {
                    // Third quarter: vBack turns away about its bottom edge.
                    vBack.setPivotY(vBack.getHeight());
                    vBack.setPivotX(vBack.getWidth() / 2);
                } else if (interpolatedTime > 0.25) {
                    // Sizes vBack to the middle section and pushes it down by the top section's
                    // height so it covers the middle section, hinged at its top edge while it
                    // swings in.
                    vBack.getLayoutParams().height = llUnfold.getChildAt(1).getHeight();

                    RelativeLayout.LayoutParams paramsBack = (RelativeLayout.LayoutParams) vBack.getLayoutParams();
                    paramsBack.setMargins(0, llUnfold.getChildAt(0).getHeight(), 0, 0);
                    vBack.setLayoutParams(paramsBack);

                    vBack.setPivotY(0);
                    vBack.setPivotX(vBack.getWidth() / 2);
                } else {
                    // First quarter: rlFold hinges about its bottom edge while it turns away.
                    unfoldLayout.getLayoutParams().height = llUnfold.getChildAt(0).getHeight();
                    rlFold.setPivotY(rlFold.getHeight());
                    rlFold.setPivotX(llUnfold.getWidth() / 2);
                }

                // Applies the height written into the layout params.
                unfoldLayout.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // framework interpolator resource
        an.setInterpolator(getContext(), android.R.interpolator.linear);
        // Same total as the AnimatorSet below, so the 0.25 phase boundaries line up with its four
        // rotations.
        an.setDuration(mUnFoldDuration);
        unfoldLayout.startAnimation(an);

        rlFold.setVisibility(VISIBLE);
        vBack.setVisibility(VISIBLE);
        // Both start edge-on; unfold1 takes rlFold to 0 once the set starts, while vBack stays
        // edge-on until unfold2.
        vBack.setRotationX(90);
        rlFold.setRotationX(90);
        View bottomSection = llUnfold.getChildAt(2);
        bottomSection.setPivotY(0);
        bottomSection.setPivotX(llUnfold.getWidth() / 2);
        bottomSection.setRotationX(0);

        // Sequence: the folded face turns away to -90, vBack swings in from 90 to 0 and out to
        // -90, then the bottom section swings in from 90 to 0.
        ObjectAnimator unfold1 = ObjectAnimator.ofFloat(rlFold, "rotationX", 0, -90);
        // Integer quarters: with 1000 ms each rotation gets 250 ms; with 1002 ms the four still
        // total 1000.
        unfold1.setDuration(mUnFoldDuration / 4);

        ObjectAnimator unfold2 = ObjectAnimator.ofFloat(vBack, "rotationX", 90, 0);
        unfold2.setDuration(mUnFoldDuration / 4);

        ObjectAnimator unfold3 = ObjectAnimator.ofFloat(vBack, "rotationX", 0, -90);
        unfold3.setDuration(mUnFoldDuration / 4);

        ObjectAnimator unfold4 = ObjectAnimator.ofFloat(bottomSection, "rotationX", 90, 0);
        unfold4.setDuration(mUnFoldDuration / 4);

        AnimatorSet unfoldSet = new AnimatorSet();
        unfoldSet.setInterpolator(new LinearInterpolator());
        unfoldSet.playSequentially(unfold1, unfold2, unfold3, unfold4);
        unfoldSet.start();
    }

    /**
     * The instant path leaves rlFold unrotated and shown, with llUnfold and vBack GONE.
     */
    public void fold(boolean ignoreAnimation) {

        if(ignoreAnimation) {
            llUnfold.setVisibility(GONE);
            rlFold.setVisibility(VISIBLE);
            rlFold.setRotationX(0);
            vBack.setVisibility(GONE);
            return;
        }

        isShowingAnimation = true;
        final LinearLayout unfoldLayout = llUnfold;

        // vBack gets the middle section's height here; its top margin is set just before the
        // AnimatorSet starts.
        vBack.getLayoutParams().height = llUnfold.getChildAt(1).getHeight();
        vBack.setPadding(rlFold.getPaddingLeft(), 0, rlFold.getPaddingRight(), 0);

        for (int i = 0; i < llUnfold.getChildCount(); i++) {
            llUnfold.getChildAt(i).setPivotX(llUnfold.getWidth() / 2);
        }

        // Captured once so the first-quarter shrink counts down from the full height measured
        // before folding.
        final int unfoldedHeight = unfoldLayout.getMeasuredHeight();

        Animation an = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // Ends at the folded view's height with llUnfold INVISIBLE, which keeps it in
                    // layout while rlFold shows.
                    unfoldLayout.getLayoutParams().height = rlFold.getHeight();
                    llUnfold.setVisibility(INVISIBLE);
                    rlFold.setVisibility(VISIBLE);
                    vBack.setVisibility(GONE);
                    isShowingAnimation = false;
                } else if (interpolatedTime < 0.25) {
                    // With unfoldedHeight 500 and a 200 px bottom section, t 0.125 gives shrink
                    // 0.125 * 4 * 200 = 100 and height 400.
                    int shrink = (int) (interpolatedTime * 4 * llUnfold.getChildAt(2).getHeight());
                    unfoldLayout.getLayoutParams().height = unfoldedHeight - shrink;
                } else if (interpolatedTime > 0.5 && interpolatedTime < 0.75) {
                    // Third quarter snaps to the folded view's height; in the second quarter the
                    // height stays as the first quarter left it.
                    unfoldLayout.getLayoutParams().height = rlFold.getHeight();
                }

                // Pivots mirror unfold's: vBack hinges on its bottom edge, then its top edge, then
                // rlFold on its bottom edge.
                if (interpolatedTime > 0.75) {
                    rlFold.setPivotY(rlFold.getHeight());
                    rlFold.setPivotX(rlFold.getWidth() / 2);
                } else if (interpolatedTime > 0.5) {
                    vBack.setPivotY(0);
                    vBack.setPivotX(vBack.getWidth() / 2);
                } else if (interpolatedTime > 0.25) {
                    vBack.setPivotY(vBack.getHeight());
                    vBack.setPivotX(vBack.getWidth() / 2);
                }

                unfoldLayout.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // framework interpolator resource
        an.setInterpolator(getContext(), android.R.interpolator.linear);
        an.setDuration(mFoldDuration);
        unfoldLayout.startAnimation(an);

        rlFold.setVisibility(VISIBLE);
        vBack.setVisibility(VISIBLE);
        // Both start edge-on; vBack waits for fold_2 and rlFold for fold_4.
        vBack.setRotationX(90);
        rlFold.setRotationX(90);
        rlFold.setPivotX(rlFold.getWidth() / 2);
        View bottomSection = llUnfold.getChildAt(2);
        bottomSection.setPivotY(0);
        bottomSection.setPivotX(llUnfold.getWidth() / 2);
        bottomSection.setRotationX(0);

        // Sequence: the bottom section folds up to 90 about its top edge, vBack swings from -90 to
        // 0 and on to 90, then rlFold turns from -90 to 0.
        ObjectAnimator fold_1 = ObjectAnimator.ofFloat(bottomSection, "rotationX", 0, 90);
        fold_1.setDuration(mFoldDuration / 4);

        // Places vBack directly below the top section, over the middle one.
        RelativeLayout.LayoutParams paramsBack = (RelativeLayout.LayoutParams) vBack.getLayoutParams();
        paramsBack.setMargins(0, llUnfold.getChildAt(0).getHeight(), 0, 0);
        vBack.setLayoutParams(paramsBack);

        ObjectAnimator fold_2 = ObjectAnimator.ofFloat(vBack, "rotationX", -90, 0);
        fold_2.setDuration(mFoldDuration / 4);

        ObjectAnimator fold_3 = ObjectAnimator.ofFloat(vBack, "rotationX", 0, 90);
        fold_3.setDuration(mFoldDuration / 4);

        ObjectAnimator fold_4 = ObjectAnimator.ofFloat(rlFold, "rotationX", -90, 0);
        fold_4.setDuration(mFoldDuration / 4);

        AnimatorSet foldSet = new AnimatorSet();
        foldSet.setInterpolator(new LinearInterpolator());
        foldSet.playSequentially(fold_1, fold_2, fold_3, fold_4);
        foldSet.start();

    }
}
