/*
 * Stand-in for ML Kit digital ink recognition (com.google.mlkit:digital-ink-recognition), because no
 * package registry serves it. Written from the app's calls alone; the model classes around it
 * (RemoteModel, RemoteModelManager, DownloadConditions, MlKitException) are ML Kit's own, served in
 * com.google.mlkit:common. No digital ink model is ever available here, so the app's own fallback runs.
 */
package com.google.mlkit.vision.digitalink.recognition;

import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.common.sdkinternal.ModelType;

/** The downloadable model for one language, a RemoteModel of ML Kit's model manager. */
public class DigitalInkRecognitionModel extends RemoteModel {
    private final DigitalInkRecognitionModelIdentifier identifier;

    private DigitalInkRecognitionModel(DigitalInkRecognitionModelIdentifier identifier) {
        super("digital_ink_" + identifier.getLanguageTag(), null, ModelType.DIGITAL_INK);
        this.identifier = identifier;
    }

    public static Builder builder(DigitalInkRecognitionModelIdentifier identifier) {
        return new Builder(identifier);
    }

    public DigitalInkRecognitionModelIdentifier getModelIdentifier() {
        return identifier;
    }

    public static class Builder {
        private final DigitalInkRecognitionModelIdentifier identifier;

        private Builder(DigitalInkRecognitionModelIdentifier identifier) {
            this.identifier = identifier;
        }

        public DigitalInkRecognitionModel build() {
            return new DigitalInkRecognitionModel(identifier);
        }
    }
}
