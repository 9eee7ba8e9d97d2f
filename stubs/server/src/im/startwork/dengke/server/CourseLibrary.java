/*
 * Part of the stand-in for the app's learning service (the real service can't be had here, and no
 * registry serves it). Loads the courses shipped as data beside it (stubs/server/data/*.json, with
 * media as base64 text files) and serves them in the forms the app reads: the catalog entry, the
 * course package (units naming their lessons in order, lessons with their questions without the
 * answers and practice questions with them, study items, materials), the install manifest in the
 * courseInstall@1 format (one part holding every asset of the cover, the materials and the study
 * items' media back to back, with real SHA-256 digests and lengths), the part bytes and the single
 * assets.
 */
package im.startwork.dengke.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CourseLibrary {
    static final class Course {
        final String id;
        final long version;
        /** The course as shipped, answers included. */
        final Map<String, Object> source;
        /** What courses/ID/package returns. */
        final Map<String, Object> publicPackage;
        /** Asset bytes by SHA-256. */
        final Map<String, byte[]> assets = new LinkedHashMap<>();
        final Map<String, String> assetTypes = new LinkedHashMap<>();
        /** The one install part and its digest, or null when the course has no media. */
        byte[] part;
        String partSHA256;
        Map<String, Object> manifest;
        /** The version of this course shipped before this one (a file of the same id and a lower version), or null. */
        Course previous;

        Course(String id, long version, Map<String, Object> source, Map<String, Object> publicPackage) {
            this.id = id;
            this.version = version;
            this.source = source;
            this.publicPackage = publicPackage;
        }

        /** The shipped version [version] of this course, or null. */
        Course shipped(long version) {
            for (Course course = this; course != null; course = course.previous) if (course.version == version) return course;
            return null;
        }

        /** The first version shipped: the one a new family starts on, the later ones having come out since. */
        long firstVersion() {
            Course course = this;
            while (course.previous != null) course = course.previous;
            return course.version;
        }

        List<Map<String, Object>> lessons() { return Json.objects(source, "lessons"); }

        /** The lessons in the units' order (the lessons' own order when no unit lists any). */
        List<String> orderedLessonIDs() {
            List<String> out = new ArrayList<>();
            for (Map<String, Object> unit : Json.objects(source, "units")) {
                for (String id : Json.strings(unit, "lessonIDs")) if (lesson(id) != null && !out.contains(id)) out.add(id);
            }
            if (out.isEmpty()) for (Map<String, Object> lesson : lessons()) out.add(Json.str(lesson, "id"));
            return out;
        }

        Map<String, Object> lesson(String id) {
            for (Map<String, Object> lesson : lessons()) if (Json.str(lesson, "id").equals(id)) return lesson;
            return null;
        }

        /** The question with its answer, found in any lesson. */
        Map<String, Object> question(String id) {
            for (Map<String, Object> lesson : lessons()) {
                for (Map<String, Object> q : Json.objects(lesson, "questions")) if (Json.str(q, "id").equals(id)) return q;
            }
            return null;
        }

        Map<String, Object> catalogEntry(long enrolledVersion) {
            Map<String, Object> entry = Json.of(
                "id", id,
                "version", version,
                "enrolledVersion", enrolledVersion,
                "title", Json.str(source, "title"),
                "subject", Json.str(source, "subject"),
                "description", Json.str(source, "description"),
                "grades", Json.arr(source, "grades"),
                "capabilities", Json.arr(source, "capabilities"),
                "lessonCount", (long) lessons().size(),
                "mode", Json.str(source, "mode"),
                "studyItemCount", (long) Json.objects(source, "studyItems").stream().filter(item -> Json.str(item, "kind").equals("vocabulary")).count());
            Object cover = publicPackage.get("cover");
            if (cover != null) entry.put("cover", cover);
            return entry;
        }
    }

    final Map<String, Course> courses = new LinkedHashMap<>();

    CourseLibrary(Path data) throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(data, "*.json")) {
            for (Path file : stream) files.add(file);
        }
        files.sort(null);
        List<Course> loaded = new ArrayList<>();
        for (Path file : files) {
            Map<String, Object> source = Json.cast(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
            if (Json.objects(source, "lessons").isEmpty()) continue;
            loaded.add(load(data, source));
        }
        // A course shipped in several versions: the catalog offers the newest, which keeps the older ones.
        loaded.sort((a, b) -> Long.compare(a.version, b.version));
        for (Course course : loaded) course.previous = courses.put(course.id, course);
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Course load(Path data, Map<String, Object> source) throws IOException {
        String id = Json.str(source, "id");
        long version = Json.num(source, "version");
        Map<String, Object> pack = Json.copy(source);
        pack.remove("coverFile");
        pack.remove("coverMimeType");
        pack.remove("catalogOnly");
        Map<String, byte[]> assets = new LinkedHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        if (!Json.str(source, "coverFile").isEmpty()) {
            pack.put("cover", asset(data, Json.of("file", Json.str(source, "coverFile"), "mimeType", Json.str(source, "coverMimeType")), assets, types));
        }
        // A material's asset and a study item's media name a base64 file beside the course; the
        // package carries its digest, length and type instead, as the app reads them.
        for (Map<String, Object> material : Json.objects(pack, "materials")) {
            if (Json.obj(material, "asset") != null) material.put("asset", asset(data, Json.obj(material, "asset"), assets, types));
        }
        for (Map<String, Object> item : Json.objects(pack, "studyItems")) {
            Map<String, Object> media = Json.obj(item, "media");
            for (String key : List.of("image", "pronunciationUK", "pronunciationUS", "exampleAudio")) {
                if (Json.obj(media, key) != null) media.put(key, asset(data, Json.obj(media, key), assets, types));
            }
        }
        // The package shows questions without answers; practice questions keep them, since the
        // app checks practice on the device.
        List<Object> lessons = new ArrayList<>();
        for (Map<String, Object> lesson : Json.objects(pack, "lessons")) {
            List<Object> questions = new ArrayList<>();
            List<Object> practice = new ArrayList<>();
            for (Map<String, Object> q : Json.objects(lesson, "questions")) {
                practice.add(Json.copy(q));
                Map<String, Object> shown = Json.copy(q);
                shown.remove("answer");
                shown.remove("explanation");
                questions.add(shown);
            }
            lesson.put("questions", questions);
            lesson.put("practiceQuestions", practice);
            lessons.add(lesson);
        }
        pack.put("lessons", lessons);
        pack.put("units", Json.arr(pack, "units"));
        pack.put("studyItems", Json.arr(pack, "studyItems"));
        pack.put("materials", Json.arr(pack, "materials"));
        Course course = new Course(id, version, source, pack);
        course.assets.putAll(assets);
        course.assetTypes.putAll(types);
        buildManifest(course);
        return course;
    }

    /** Reads one media file ({file, mimeType}) and keeps its bytes; returns the asset the app reads. */
    private static Map<String, Object> asset(Path data, Map<String, Object> file, Map<String, byte[]> assets, Map<String, String> types) throws IOException {
        String text = Files.readString(data.resolve(Json.str(file, "file")), StandardCharsets.US_ASCII);
        byte[] bytes = Base64.getMimeDecoder().decode(text.trim());
        String hash = sha256(bytes);
        assets.put(hash, bytes);
        types.put(hash, Json.str(file, "mimeType"));
        return Json.of("sha256", hash, "byteLength", (long) bytes.length, "mimeType", Json.str(file, "mimeType"));
    }

    /** courseInstall@1: each asset lies whole in the part, back to back from offset 0. */
    private static void buildManifest(Course course) {
        List<Object> parts = new ArrayList<>();
        long total = 0;
        if (!course.assets.isEmpty()) {
            int length = 0;
            for (byte[] bytes : course.assets.values()) length += bytes.length;
            byte[] part = new byte[length];
            List<Object> uses = new ArrayList<>();
            // The app sorts assets by hash; the part keeps that order too.
            List<String> hashes = new ArrayList<>(course.assets.keySet());
            hashes.sort(null);
            int offset = 0;
            for (String hash : hashes) {
                byte[] bytes = course.assets.get(hash);
                System.arraycopy(bytes, 0, part, offset, bytes.length);
                uses.add(Json.of("sha256", hash, "byteLength", (long) bytes.length,
                    "mimeType", course.assetTypes.get(hash), "offset", (long) offset));
                offset += bytes.length;
            }
            course.part = part;
            course.partSHA256 = sha256(part);
            parts.add(Json.of("sha256", course.partSHA256, "byteLength", (long) part.length, "assets", uses));
            total = part.length;
        }
        course.manifest = Json.of(
            "format", "courseInstall@1",
            "course", course.publicPackage,
            "courseDigest", sha256(Json.write(course.publicPackage).getBytes(StandardCharsets.UTF_8)),
            "byteLength", total,
            "parts", parts);
    }
}
