/*
 * Tests FoldableCardLayout inside the example activity under Robolectric, reading its
 * package-visible fields rlFold, llUnfold and vBack directly. Each test starts from a freshly set
 * up activity whose layout supplies the card's attributes. It then drives fold and unfold in one
 * of three ways: instantly, by idling the main looper past the animation durations, or by stepping
 * the llUnfold animation to chosen times. Shared helpers read the back colour, lay the three
 * sections out once and sample llUnfold's height partway through an animation.
 */
package com.miraren.android.cardfoldanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.miraren.android.cardfoldanimation.example.ExampleActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FoldableCardLayoutTest {
    private ExampleActivity activity;
    private FoldableCardLayout card;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        card = activity.findViewById(R.id.card);
    }

    /**
     * Two seconds of looper time outlast both the 1200 ms unfold and the 800 ms fold that the
     * layout sets, so any running animation completes.
     */
    private static void finishAnimations() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static int backColor(FoldableCardLayout card) {
        // The colour comes from the background of vBack's first child, and the cast fails if that
        // background is not a ColorDrawable.
        return ((ColorDrawable) card.vBack.getChildAt(0).getBackground()).getColor();
    }

    /** Drives the view animation that fold or unfold started on llUnfold to the given time. */
    private int heightAt(long millis) {
        Animation animation = card.llUnfold.getAnimation();
        // The first call at time 0 starts the animation clock, so the second call's millis counts
        // as elapsed time, and the height it applies to llUnfold's layout params is what gets read
        // back.
        animation.getTransformation(0, new Transformation());
        animation.getTransformation(millis, new Transformation());
        return card.llUnfold.getLayoutParams().height;
    }

    /** Lays out the three sections at 100, 80 and 60 by showing the card unfolded once. */
    private void layOutSections() {
        card.unfold(true);
        ShadowLooper.idleMainLooper();
        // 240 is the sum of the section heights 100, 80 and 60, which the timed height assertions
        // in the fold and unfold tests rely on.
        assertEquals(240, card.llUnfold.getMeasuredHeight());
    }

    @Test
    public void inflatesWithTheLayoutsAttributes() {
        assertSame(activity.findViewById(R.id.rl_fold), card.rlFold);
        assertSame(activity.findViewById(R.id.ll_unfold), card.llUnfold);
        assertSame(card, card.vBack.getParent());
        assertEquals(View.GONE, card.vBack.getVisibility());
        assertEquals(Color.parseColor("#FF455A64"), backColor(card));
        for (View view : new View[] {card.rlFold, card.llUnfold, card.llUnfold.getChildAt(0),
                card.llUnfold.getChildAt(1), card.llUnfold.getChildAt(2), card.vBack}) {
            // Every face and section, including each of the three llUnfold children, is expected
            // to carry the same distance within a tolerance of 1.
            assertEquals(12000f, view.getCameraDistance(), 1f);
        }
        assertTrue(card.isFolded());
    }

    @Test
    public void absentAttributesFallBackToDefaults() {
        FoldableCardLayout plain = new FoldableCardLayout(activity);
        RelativeLayout fold = new RelativeLayout(activity);
        fold.setId(R.id.rl_fold);
        LinearLayout unfold = new LinearLayout(activity);
        unfold.setId(R.id.ll_unfold);
        for (int i = 0; i < 3; i++) {
            unfold.addView(new View(activity));
        }
        plain.addView(fold);
        plain.addView(unfold);
        // Nothing is inflated here, so onFinishInflate is called by hand after the children with
        // the expected ids have been added.
        plain.onFinishInflate();

        assertEquals(Color.WHITE, backColor(plain));
        assertEquals(activity.getResources().getDimension(R.dimen.default_camera_distance),
                unfold.getChildAt(2).getCameraDistance(), 1f);
        // Both directions are checked because each has its own duration, and each falls back to
        // 1000 when unset.
        plain.unfold(false);
        assertEquals(1000, unfold.getAnimation().getDuration());
        plain.fold(false);
        assertEquals(1000, unfold.getAnimation().getDuration());
    }

    @Test
    public void tapUnfoldsThenFolds() {
        card.performClick();
        assertTrue("the folded face shows while unfolding", card.isFolded());
        finishAnimations();
        assertFalse(card.isFolded());
        assertEquals(View.GONE, card.rlFold.getVisibility());
        assertEquals(View.VISIBLE, card.llUnfold.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, card.llUnfold.getLayoutParams().height);

        card.performClick();
        // Fold reports folded as soon as it starts, whereas during unfold isFolded stays true
        // until the animation ends.
        assertTrue(card.isFolded());
        finishAnimations();
        assertTrue(card.isFolded());
        assertEquals(View.INVISIBLE, card.llUnfold.getVisibility());
        assertEquals(View.GONE, card.vBack.getVisibility());
        // After the animated fold, llUnfold keeps the 100 height of its first section instead of
        // collapsing to zero.
        assertEquals(100, card.llUnfold.getLayoutParams().height);
    }

    @Test
    public void instantFoldAndUnfold() {
        card.unfold(true);
        assertFalse(card.isFolded());
        assertEquals(View.VISIBLE, card.llUnfold.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, card.llUnfold.getLayoutParams().height);

        card.fold(true);
        assertTrue(card.isFolded());
        assertEquals("unlike the animated fold", View.GONE, card.llUnfold.getVisibility());
        assertEquals(View.GONE, card.vBack.getVisibility());
    }

    @Test
    public void unfoldGrowsInItsTimeBands() {
        layOutSections();
        card.fold(true);
        card.unfold(false);
        // unfoldDuration is 1200 in the layout.
        assertEquals(100, heightAt(150));
        // Over 1200 ms, 450 ms gives 100 plus half of the 80 section, and 1050 ms gives 180 plus
        // half of the 60 section. At the end the height returns to WRAP_CONTENT.
        assertEquals(140, heightAt(450));
        assertEquals(210, heightAt(1050));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, heightAt(1200));
        assertFalse(card.isFolded());
    }

    @Test
    public void foldShrinksByTheBottomSectionFirst() {
        layOutSections();
        card.fold(false);
        // foldDuration is 800 in the layout.
        assertEquals(240, heightAt(0));
        // The 60 section goes first: at 100 of 800 ms half of it is gone, leaving 210. By 500 ms
        // only the 100 top section remains, and the end of the animation keeps it.
        assertEquals(210, heightAt(100));
        assertEquals(100, heightAt(500));
        assertEquals(100, heightAt(800));
        assertEquals(View.INVISIBLE, card.llUnfold.getVisibility());
    }

    @Test
    public void tapsDuringAnAnimationAreDropped() {
        final int[] taps = {0};
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taps[0]++;
            }
        });
        card.unfold(false);
        // A click made while the unfold runs never reaches the listener, and after
        // finishAnimations the same click is delivered.
        card.performClick();
        assertEquals(0, taps[0]);
        finishAnimations();
        card.performClick();
        assertEquals(1, taps[0]);
    }
}
