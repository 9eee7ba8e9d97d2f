/*
 * Stand-in for ML Kit digital ink recognition (com.google.mlkit:digital-ink-recognition), because no
 * package registry serves it. Written from the app's calls alone; the model classes around it
 * (RemoteModel, RemoteModelManager, DownloadConditions, MlKitException) are ML Kit's own, served in
 * com.google.mlkit:common. No digital ink model is ever available here, so the app's own fallback runs.
 */
package com.google.mlkit.vision.digitalink.recognition;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;

public final class DigitalInkRecognition {
    private DigitalInkRecognition() {}

    /**
     * A recognizer for the options' model. With no model on this device, each recognition fails:
     * INVALID_ARGUMENT for ink without points, NOT_FOUND (model not downloaded) otherwise.
     */
    public static DigitalInkRecognizer getClient(DigitalInkRecognizerOptions options) {
        final DigitalInkRecognitionModel model = options.getModel();
        return new DigitalInkRecognizer() {
            @Override
            public Task<RecognitionResult> recognize(Ink ink) {
                int points = 0;
                for (Ink.Stroke stroke : ink.getStrokes()) points += stroke.getPoints().size();
                if (points == 0) {
                    return Tasks.forException(new MlKitException("The ink has no points", MlKitException.INVALID_ARGUMENT));
                }
                return Tasks.forException(new MlKitException(
                    "The model " + model.getModelIdentifier() + " is not downloaded", MlKitException.NOT_FOUND));
            }
        };
    }
}
