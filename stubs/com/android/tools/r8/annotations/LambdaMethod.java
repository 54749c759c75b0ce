package com.android.tools.r8.annotations;

/**
 * Stand-in for R8's marker of a synthesized lambda class, which no served jar holds: only the
 * elements that MainActivity$$ExternalSyntheticLambda305 sets.
 */
public @interface LambdaMethod {
    String holder();

    String method();

    String proto();
}
