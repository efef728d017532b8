package com.belnovia.widgets;

import android.graphics.Rect;
import android.view.View;

/**
 * Transformations turn CharSequences into CharSequences. A
 * TransformationMethodCompat can be associated with a view to cause the text that
 * it displays to be transformed instead of using the actual text contents.
 */
public interface TransformationMethodCompat {
    /**
     * Returns a transformed version of the source CharSequence.
     */
    public CharSequence getTransformation(CharSequence source, View view);

    /**
     * Called when the view using this TransformationMethodCompat gains or
     * loses focus.
     */
    public void onFocusChanged(View view, CharSequence sourceText,
            boolean focused, int direction, Rect previouslyFocusedRect);
}
