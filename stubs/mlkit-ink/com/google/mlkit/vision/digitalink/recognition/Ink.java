/*
 * Stand-in for ML Kit digital ink recognition (com.google.mlkit:digital-ink-recognition), because no
 * package registry serves it. Written from the app's calls alone; the model classes around it
 * (RemoteModel, RemoteModelManager, DownloadConditions, MlKitException) are ML Kit's own, served in
 * com.google.mlkit:common. No digital ink model is ever available here, so the app's own fallback runs.
 */
package com.google.mlkit.vision.digitalink.recognition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Handwriting: strokes of timed points. */
public class Ink {
    private final List<Stroke> strokes;

    private Ink(List<Stroke> strokes) {
        this.strokes = Collections.unmodifiableList(new ArrayList<>(strokes));
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Stroke> getStrokes() {
        return strokes;
    }

    public static class Builder {
        private final List<Stroke> strokes = new ArrayList<>();

        public Builder addStroke(Stroke stroke) {
            strokes.add(stroke);
            return this;
        }

        public Ink build() {
            return new Ink(strokes);
        }
    }

    public static class Stroke {
        private final List<Point> points;

        private Stroke(List<Point> points) {
            this.points = Collections.unmodifiableList(new ArrayList<>(points));
        }

        public static Builder builder() {
            return new Builder();
        }

        public List<Point> getPoints() {
            return points;
        }

        public static class Builder {
            private final List<Point> points = new ArrayList<>();

            public Builder addPoint(Point point) {
                points.add(point);
                return this;
            }

            public Stroke build() {
                return new Stroke(points);
            }
        }
    }

    public static class Point {
        private Point() {}

        /** A timed point; with no model here, nothing reads its place or time. */
        public static Point create(float x, float y, long timestamp) {
            return new Point();
        }
    }
}
