/*
 * Holds a MainActivity together with a tone key, its option list and two flags. When a
 * PremiumChoiceHandler choice arrives, it passes all of them plus the chosen index to
 * MainActivity.applyToneChoice.
 */
package com.zenrolin.app;

import com.android.tools.r8.annotations.LambdaMethod;
import com.android.tools.r8.annotations.SynthesizedClassV2;

@LambdaMethod(holder = "Lcom/zenrolin/app/MainActivity;", method = "lambda$showTonePicker$238", proto = "(Ljava/lang/String;[Ljava/lang/String;ZZI)V")
@SynthesizedClassV2(apiLevel = -2, kind = 28, versionHash = "3b119036505a817327d30bbe4a430e8676906c2ab0a3363856806bcd3b289007")
public final class MainActivity$$ExternalSyntheticLambda305 implements MainActivity.PremiumChoiceHandler {
    public final MainActivity activity;
    public final String key;
    public final String[] options;
    public final boolean call;
    public final boolean preview;

    /**
     * Stores the captured values as given; every field is final, so they stay fixed for the
     * handler's lifetime.
     */
    public MainActivity$$ExternalSyntheticLambda305(MainActivity activity, String key, String[] options, boolean call, boolean preview) {
        this.activity = activity;
        this.key = key;
        this.options = options;
        this.call = call;
        this.preview = preview;
    }

    @Override
    public final void onChoose(int index) {
        MainActivity.applyToneChoice(this.activity, this.key, this.options, this.call, this.preview, index);
    }
}
