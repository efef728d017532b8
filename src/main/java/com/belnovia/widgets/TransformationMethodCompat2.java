package com.belnovia.widgets;

/**
 * Extended interface for {@link TransformationMethodCompat} that lets callers
 * control whether the transformation may change the length of the text.
 */
public interface TransformationMethodCompat2 extends TransformationMethodCompat {
    /**
     * Controls whether getTransformation may return text whose length differs from the source.
     */
    public void setLengthChangesAllowed(boolean allowLengthChanges);
}
