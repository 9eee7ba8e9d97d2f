/*
 * Part of the stand-in for the app's learning service (the real service can't be had here, and no
 * registry serves it). The words of a vocabulary course (mode vocabulary) for one child: a word is
 * a vocabulary study item, its questions are the course's questions of its knowledge points (认词
 * first, then 拼写), and its state comes from the child's answers to them in any round of the
 * course (背单词, 复习单词, 加学 and the rest): learnt once each of its questions was answered, due
 * for review on a later day.
 */
package im.startwork.dengke.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Vocabulary {
    private final Family family;

    Vocabulary(Family family) {
        this.family = family;
    }

    static boolean of(CourseLibrary.Course course) { return "vocabulary".equals(Json.str(course.source, "mode")); }

    /** One word's answers: the questions answered, and for each day answered whether every answer was right. */
    private static final class Answers {
        final Map<String, String> firstDays = new LinkedHashMap<>();
        final TreeMap<String, Boolean> days = new TreeMap<>();

        void add(String questionID, String day, boolean correct) {
            if (day.isEmpty()) return;
            firstDays.merge(questionID, day, (a, b) -> a.compareTo(b) <= 0 ? a : b);
            days.merge(day, correct, Boolean::logicalAnd);
        }
    }

    /** The word's questions with their answers, in course order: meaning first, then spelling, then any other skill. */
    private static List<Map<String, Object>> questions(CourseLibrary.Course course, Map<String, Object> word) {
        List<String> points = Json.strings(word, "knowledgePointIDs");
        List<Map<String, Object>> out = new ArrayList<>();
        for (String skill : new String[] {"meaning", "spelling", ""}) {
            for (String lessonID : course.orderedLessonIDs()) {
                for (Map<String, Object> q : Json.objects(course.lesson(lessonID), "questions")) {
                    String own = Json.str(q, "skill");
                    boolean match = skill.isEmpty() ? !own.equals("meaning") && !own.equals("spelling") : own.equals(skill);
                    if (match && points.contains(Json.str(q, "knowledgePointID")) && !out.contains(q)) out.add(q);
                }
            }
        }
        return out;
    }

    /** The course's words: its vocabulary study items that have questions, in course order. */
    private static List<Map<String, Object>> words(CourseLibrary.Course course) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> item : Json.objects(course.publicPackage, "studyItems")) {
            if ("vocabulary".equals(Json.str(item, "kind")) && !questions(course, item).isEmpty()) out.add(item);
        }
        return out;
    }

    /** Each word's answers (by word id) from the child's first and makeup answers in the course's rounds. */
    private Map<String, Answers> answers(String childID, CourseLibrary.Course course) {
        Map<String, String> wordOf = new LinkedHashMap<>();
        Map<String, Answers> out = new LinkedHashMap<>();
        for (Map<String, Object> word : words(course)) {
            out.put(Json.str(word, "id"), new Answers());
            for (Map<String, Object> q : questions(course, word)) wordOf.put(Json.str(q, "id"), Json.str(word, "id"));
        }
        for (TaskRound round : family.childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(course.id)) continue;
            for (Map<String, Object> result : round.results()) {
                Answers word = out.get(wordOf.get(Json.str(result, "questionID")));
                if (word == null) continue;
                word.add(Json.str(result, "questionID"), Family.shanghaiDay(Json.str(result, "answeredAt")), Json.bool(result, "firstCorrect"));
                if (result.containsKey("makeupCorrect")) {
                    word.add(Json.str(result, "questionID"), Family.shanghaiDay(Json.str(result, "makeupAnsweredAt")), Json.bool(result, "makeupCorrect"));
                }
            }
        }
        return out;
    }

    private static boolean learnt(CourseLibrary.Course course, Map<String, Object> word, Answers answers) {
        for (Map<String, Object> q : questions(course, word)) if (!answers.firstDays.containsKey(Json.str(q, "id"))) return false;
        return true;
    }

    /**
     * The day a learnt word is due for review: a day after its last day answered when an answer
     * that day was wrong, else 1, 2, 4, 8 or 16 days after it by the days it has been answered.
     */
    private static String due(Answers answers) {
        String last = answers.days.lastKey();
        int interval = answers.days.get(last) ? 1 << Math.min(answers.days.size() - 1, 4) : 1;
        return LocalDate.parse(last).plusDays(interval).toString();
    }

    /** The vocabulary study items the child has not learnt yet, in course order. */
    List<Map<String, Object>> newWords(String childID, CourseLibrary.Course course) {
        Map<String, Answers> answers = answers(childID, course);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> word : words(course)) if (!learnt(course, word, answers.get(Json.str(word, "id")))) out.add(Json.copy(word));
        return out;
    }

    /** The vocabulary study items the child has learnt, in course order. */
    List<Map<String, Object>> learntWords(String childID, CourseLibrary.Course course) {
        Map<String, Answers> answers = answers(childID, course);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> word : words(course)) if (learnt(course, word, answers.get(Json.str(word, "id")))) out.add(Json.copy(word));
        return out;
    }

    /** The learnt words due for review today, the longest due first (course order among equals). */
    private List<Map<String, Object>> dueWords(String childID, CourseLibrary.Course course) {
        Map<String, Answers> answers = answers(childID, course);
        String today = LearningServiceStandIn.today();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> word : words(course)) {
            Answers own = answers.get(Json.str(word, "id"));
            if (learnt(course, word, own) && due(own).compareTo(today) <= 0) out.add(Json.copy(word));
        }
        out.sort(java.util.Comparator.comparing(word -> due(answers.get(Json.str(word, "id")))));
        return out;
    }

    /** The words' questions with their answers (meaning, then spelling), in word order. */
    List<Map<String, Object>> wordQuestions(CourseLibrary.Course course, List<Map<String, Object>> words) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> word : words) for (Map<String, Object> q : questions(course, word)) out.add(Json.copy(q));
        return out;
    }
}
