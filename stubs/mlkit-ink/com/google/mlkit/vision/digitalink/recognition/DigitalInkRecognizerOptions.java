/*
 * Stand-in for ML Kit digital ink recognition (com.google.mlkit:digital-ink-recognition), because no
 * package registry serves it. Written from the app's calls alone; the model classes around it
 * (RemoteModel, RemoteModelManager, DownloadConditions, MlKitException) are ML Kit's own, served in
 * com.google.mlkit:common. No digital ink model is ever available here, so the app's own fallback runs.
 */
package com.google.mlkit.vision.digitalink.recognition;

public class DigitalInkRecognizerOptions {
    private final DigitalInkRecognitionModel model;

    private DigitalInkRecognizerOptions(DigitalInkRecognitionModel model) {
        this.model = model;
    }

    public static Builder builder(DigitalInkRecognitionModel model) {
        return new Builder(model);
    }

    public DigitalInkRecognitionModel getModel() {
        return model;
    }

    public static class Builder {
        private final DigitalInkRecognitionModel model;

        private Builder(DigitalInkRecognitionModel model) {
            this.model = model;
        }

        public DigitalInkRecognizerOptions build() {
            return new DigitalInkRecognizerOptions(model);
        }
    }
}
