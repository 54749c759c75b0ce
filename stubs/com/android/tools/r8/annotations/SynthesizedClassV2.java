package com.android.tools.r8.annotations;

/**
 * Stand-in for R8's marker of a synthesized class, which no served jar holds: only the elements
 * that MainActivity$$ExternalSyntheticLambda305 sets.
 */
public @interface SynthesizedClassV2 {
    int apiLevel();

    int kind();

    String versionHash();
}
