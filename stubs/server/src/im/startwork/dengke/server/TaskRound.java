/*
 * Part of the stand-in for the app's learning service (the real service can't be had here, and no
 * registry serves it). One task round for a child, graded on the server: the first phase takes one
 * answer per question, a makeup phase retakes the questions first answered wrong, and a round with
 * nothing pending is complete. A right answer earns its question's points under the family's
 * scoring (half of them in the makeup), and the task's maximum is their sum; a speed run pays its pay only when every answer is
 * right. The task fields are the ones the app reads (phase, revision, questionIDs, currentQuestionID,
 * submittedCount, roundCount, results, points, canMakeup, firstComplete, ...).
 */
package im.startwork.dengke.server;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TaskRound {
    final Map<String, Object> task;
    /** Questions with their answers, by the order of questionIDs. */
    private final List<Map<String, Object>> grading;
    private final List<Map<String, Object>> results = new ArrayList<>();
    /** Operation IDs already applied, so a resent batch is not scored twice. */
    private final Set<String> operations = new LinkedHashSet<>();
    /** Each question's points under the family's scoring, and what a passed speed run pays. */
    private Map<String, Long> points;
    private long pay;

    TaskRound(Map<String, Object> task, List<Map<String, Object>> grading, Map<String, Long> points, long pay) {
        this.task = task;
        this.grading = grading;
        score(points, pay);
    }

    /**
     * Scores the round by [points] and [pay]: the maximum, each answer's points and, once complete,
     * the settled points, so today's rounds follow a changed scoring.
     */
    void score(Map<String, Long> points, long pay) {
        this.points = points;
        this.pay = pay;
        boolean speedrun = "speedrun".equals(Json.str(task, "kind"));
        long maximum = 0;
        for (long value : points.values()) maximum += value;
        task.put("maximum", speedrun ? pay : maximum);
        for (Map<String, Object> r : results) {
            long full = speedrun ? 0 : points.getOrDefault(Json.str(r, "questionID"), 0L);
            r.put("points", Json.bool(r, "firstCorrect") ? full : Boolean.TRUE.equals(r.get("makeupCorrect")) ? full / 2 : 0L);
        }
        if ("review".equals(Json.str(task, "kind")) && !results.isEmpty()) task.put("points", sumPoints());
        if (Json.bool(task, "firstComplete")) settle();
    }

    List<Map<String, Object>> results() { return results; }

    boolean applied(String operationID) { return !operationID.isEmpty() && operations.contains(operationID); }

    private Map<String, Object> question(String id) {
        for (Map<String, Object> q : grading) if (Json.str(q, "id").equals(id)) return q;
        return null;
    }

    private Map<String, Object> result(String id) {
        for (Map<String, Object> r : results) if (Json.str(r, "questionID").equals(id)) return r;
        return null;
    }

    List<String> pendingIDs() {
        List<String> out = new ArrayList<>();
        if ("makeup".equals(Json.str(task, "phase"))) {
            for (Map<String, Object> r : results) {
                if (!Json.bool(r, "firstCorrect") && Json.obj(r, "makeupAnswer") == null) out.add(Json.str(r, "questionID"));
            }
        } else {
            for (String id : Json.strings(task, "questionIDs")) if (result(id) == null) out.add(id);
        }
        return out;
    }

    /**
     * Scores one answer. Returns null when it was taken, or an error code when the question is not
     * open in this phase.
     */
    String answer(String operationID, String questionID, Map<String, Object> response, boolean reveal, String day, String now) {
        String phase = Json.str(task, "phase");
        if (!phase.equals("first") && !phase.equals("makeup")) return "task_complete";
        List<String> ids = Json.strings(task, "questionIDs");
        int index = ids.indexOf(questionID);
        Map<String, Object> question = question(questionID);
        if (index < 0 || question == null) return "question_unknown";
        Map<String, Object> previous = result(questionID);
        if (phase.equals("first") && previous != null) return "question_answered";
        if (phase.equals("makeup") && (previous == null || Json.bool(previous, "firstCorrect")
            || Json.obj(previous, "makeupAnswer") != null)) return "question_answered";
        boolean correct = !reveal && correct(question, Json.str(response, "text"), Json.strings(response, "optionIDs"));
        // A make-up answer earns half the question's points, as the app tells the parent.
        long points = correct ? this.points.getOrDefault(questionID, 0L) / (phase.equals("makeup") ? 2 : 1) : 0;
        if (!operationID.isEmpty()) operations.add(operationID);
        if (phase.equals("makeup")) {
            previous.put("makeupAnswer", Json.copy(response));
            previous.put("makeupCorrect", correct);
            previous.put("points", Json.num(previous, "points") + points);
            previous.put("makeupAnsweredAt", now);
        } else {
            results.add(Json.of(
                "questionID", questionID,
                "firstAnswer", Json.copy(response),
                "firstCorrect", correct,
                "points", points,
                "answer", Json.obj(question, "answer"),
                "explanation", Json.str(question, "explanation"),
                "correctText", correctText(question),
                "answeredAt", now));
            results.sort((a, b) -> ids.indexOf(Json.str(a, "questionID")) - ids.indexOf(Json.str(b, "questionID")));
        }
        List<String> remaining = pendingIDs();
        task.put("submittedCount", Json.num(task, "submittedCount") + 1);
        task.put("revision", Json.num(task, "revision") + 1);
        String next = null;
        for (int i = index + 1; i < ids.size() && next == null; i++) if (remaining.contains(ids.get(i))) next = ids.get(i);
        if (next == null && !remaining.isEmpty()) next = remaining.get(0);
        task.put("currentQuestionID", next == null ? Json.NULL : next);
        boolean review = "review".equals(Json.str(task, "kind"));
        if (review) {
            task.put("results", new ArrayList<>(results));
            task.put("points", sumPoints());
        }
        if (remaining.isEmpty()) {
            task.put("phase", "complete");
            task.put("results", new ArrayList<>(results));
            boolean speedrun = "speedrun".equals(Json.str(task, "kind"));
            settle();
            task.put("firstComplete", true);
            boolean anyWrong = results.stream().anyMatch(r -> !Json.bool(r, "firstCorrect"));
            task.put("canMakeup", phase.equals("first") && !review && !speedrun && anyWrong);
            if (phase.equals("first")) task.put("firstCompletedAt", now);
            task.put("makeupDay", day);
        }
        String current = Json.str(task, "phase");
        if (current.equals("complete") || current.equals("makeup")) {
            task.put("firstCorrectCount", results.stream().filter(r -> Json.bool(r, "firstCorrect")).count());
            task.put("makeupQuestionCount", results.stream().filter(r -> !Json.bool(r, "firstCorrect")).count());
            task.put("makeupAnsweredCount", results.stream()
                .filter(r -> !Json.bool(r, "firstCorrect") && Json.obj(r, "makeupAnswer") != null).count());
        }
        return null;
    }

    /** A complete round's points: its answers' points, or a speed run's pay when every answer is right. */
    private void settle() {
        long settlement = sumPoints();
        if ("speedrun".equals(Json.str(task, "kind"))) {
            boolean passed = results.stream().allMatch(r -> Json.bool(r, "firstCorrect"));
            task.put("speedrunPassed", passed);
            settlement = passed ? pay : 0;
            for (Map<String, Object> r : results) r.put("points", 0L);
        }
        task.put("points", settlement);
        task.put("settledPoints", settlement);
    }

    private long sumPoints() {
        long sum = 0;
        for (Map<String, Object> r : results) sum += Json.num(r, "points");
        return sum;
    }

    /** Starts the makeup phase once, after a first phase that left wrong answers. */
    boolean makeup() {
        if (!"complete".equals(Json.str(task, "phase")) || !Json.bool(task, "canMakeup")) return false;
        task.put("phase", "makeup");
        task.put("canMakeup", false);
        task.put("makeupStarted", true);
        task.put("revision", Json.num(task, "revision") + 1);
        List<String> pending = pendingIDs();
        task.put("roundCount", (long) pending.size());
        task.put("submittedCount", 0L);
        task.put("currentQuestionID", pending.isEmpty() ? Json.NULL : pending.get(0));
        return true;
    }

    static String correctText(Map<String, Object> question) {
        Map<String, Object> answer = Json.obj(question, "answer");
        List<String> texts = Json.strings(answer, "acceptedTexts");
        if (!texts.isEmpty()) return texts.get(0);
        List<String> labels = new ArrayList<>();
        for (String id : Json.strings(answer, "optionIDs")) {
            for (Map<String, Object> option : Json.objects(question, "options")) {
                if (Json.str(option, "id").equals(id)) labels.add(Json.str(option, "text"));
            }
        }
        return String.join(" ", labels);
    }

    private static String form(String text) {
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC).trim().toLowerCase();
        return normalized.replaceAll("[\\s\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]+", "");
    }

    /**
     * Text answers compare normalised forms: a structured answer (interaction) slot by slot, a
     * number (math kind number) by its value; word order compares labels in order; choices compare
     * sets.
     */
    static boolean correct(Map<String, Object> question, String text, List<String> selected) {
        Map<String, Object> answer = Json.obj(question, "answer");
        if (answer == null) return false;
        String type = Json.str(question, "type");
        if (type.equals("text")) {
            Map<String, Object> interaction = Json.obj(question, "interaction");
            boolean number = "number".equals(Json.str(Json.obj(question, "math"), "kind"));
            for (String accepted : Json.strings(answer, "acceptedTexts")) {
                if (interaction != null ? sameSlots(interaction, text, accepted)
                    : number ? sameNumber(text, accepted) : form(accepted).equals(form(text))) return true;
            }
            return false;
        }
        List<String> expected = Json.strings(answer, "optionIDs");
        if (type.equals("wordOrder")) {
            if (expected.size() != selected.size()) return false;
            for (int i = 0; i < expected.size(); i++) {
                if (!form(label(question, expected.get(i))).equals(form(label(question, selected.get(i))))) return false;
            }
            return true;
        }
        return expected.size() == selected.size() && new LinkedHashSet<>(expected).equals(new LinkedHashSet<>(selected));
    }

    /** A number's value, so "17", "17.0" and "１７" are the same answer; null when it is none. */
    private static java.math.BigDecimal number(String text) {
        try { return new java.math.BigDecimal(form(text)); } catch (NumberFormatException e) { return null; }
    }

    private static boolean sameNumber(String text, String accepted) {
        java.math.BigDecimal given = number(text), expected = number(accepted);
        return given != null && expected != null && given.compareTo(expected) == 0;
    }

    /**
     * A structured answer is a JSON array with one string a label: free text for blanks, else the
     * 1-based number of a choice (matching and sequence use each choice once). Complete answers
     * compare slot by slot in normalised form.
     */
    private static boolean sameSlots(Map<String, Object> interaction, String text, String accepted) {
        List<String> given = slots(interaction, text), expected = slots(interaction, accepted);
        if (given == null || expected == null) return false;
        for (int i = 0; i < given.size(); i++) if (!form(given.get(i)).equals(form(expected.get(i)))) return false;
        return true;
    }

    private static List<String> slots(Map<String, Object> interaction, String text) {
        Object value;
        try { value = Json.parse(text); } catch (RuntimeException e) { return null; }
        if (!(value instanceof List)) return null;
        List<String> out = new ArrayList<>();
        for (Object item : (List<?>) value) if (item instanceof String) out.add((String) item); else return null;
        String kind = Json.str(interaction, "kind");
        if (out.size() != Json.arr(interaction, "labels").size()) return null;
        int choices = Json.arr(interaction, "choices").size();
        for (String slot : out) {
            if (kind.equals("blanks") ? form(slot).isEmpty() : !slot.matches("[1-9][0-9]*") || Integer.parseInt(slot) > choices) return null;
        }
        if ((kind.equals("matching") || kind.equals("sequence")) && new LinkedHashSet<>(out).size() != out.size()) return null;
        return out;
    }

    private static String label(Map<String, Object> question, String id) {
        for (Map<String, Object> option : Json.objects(question, "options")) {
            if (Json.str(option, "id").equals(id)) return Json.str(option, "text");
        }
        return "\u0000" + id;
    }
}
