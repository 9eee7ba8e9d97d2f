/*
 * Stand-in for ML Kit digital ink recognition (com.google.mlkit:digital-ink-recognition), because no
 * package registry serves it. Written from the app's calls alone; the model classes around it
 * (RemoteModel, RemoteModelManager, DownloadConditions, MlKitException) are ML Kit's own, served in
 * com.google.mlkit:common. No digital ink model is ever available here, so the app's own fallback runs.
 */
package com.google.mlkit.vision.digitalink.recognition;

import java.util.IllformedLocaleException;
import java.util.Locale;

/** A BCP 47 language tag that names a recognition model. */
public final class DigitalInkRecognitionModelIdentifier {
    private final String languageTag;

    private DigitalInkRecognitionModelIdentifier(String languageTag) {
        this.languageTag = languageTag;
    }

    /** The identifier for a well-formed tag with a language, else null. */
    public static DigitalInkRecognitionModelIdentifier fromLanguageTag(String languageTag) {
        if (languageTag == null) return null;
        try {
            Locale locale = new Locale.Builder().setLanguageTag(languageTag).build();
            if (locale.getLanguage().isEmpty()) return null;
            return new DigitalInkRecognitionModelIdentifier(locale.toLanguageTag());
        } catch (IllformedLocaleException e) {
            return null;
        }
    }

    public String getLanguageTag() {
        return languageTag;
    }

    @Override
    public String toString() {
        return languageTag;
    }
}
