/*
 * Shows the card from the activity_example layout and toggles it on each tap, unfolding a folded
 * card and folding an unfolded one, with false passed to both calls.
 */
package com.miraren.android.cardfoldanimation.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.miraren.android.cardfoldanimation.FoldableCardLayout;
import com.miraren.android.cardfoldanimation.R;

public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);

        final FoldableCardLayout card = findViewById(R.id.card);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card's state is read afresh on every click, so taps alternate between
                // unfolding and folding.
                if (card.isFolded()) {
                    card.unfold(false);
                } else {
                    card.fold(false);
                }
            }
        });
    }
}
