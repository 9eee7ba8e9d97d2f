/*
 * Part of the stand-in for the app's learning service (the real service can't be had here, and no
 * registry serves it). The words of a vocabulary course (mode vocabulary) for one child: a word is
 * a vocabulary study item, its questions are the course's questions of its knowledge points (认词
 * first, then 拼写), and its state comes from the child's answers to them in any round of the
 * course (背单词, 复习单词, 加学 and the rest): learnt once any of its questions was answered, due
 * for review on a later day. vocabulary-tasks makes the day's 背单词 (activity new) and 复习单词
 * (review) of the words picked by the family's settings (recommendedNewWords, dailyReviewWords),
 * in rounds of a few words; a round carries its activity's activityAssignment, summed over the
 * activity's rounds, and the snapshot's vocabularyStatus tells the course page what each activity
 * holds today.
 */
package im.startwork.dengke.server;

import im.startwork.dengke.server.LearningServiceStandIn.Call;
import im.startwork.dengke.server.LearningServiceStandIn.Reply;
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

    /** One word's answers: for each day answered whether every answer was right. */
    private static final class Answers {
        final TreeMap<String, Boolean> days = new TreeMap<>();

        void add(String day, boolean correct) {
            if (day.isEmpty()) return;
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
    static List<Map<String, Object>> words(CourseLibrary.Course course) {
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
                word.add(Family.shanghaiDay(Json.str(result, "answeredAt")), Json.bool(result, "firstCorrect"));
                if (result.containsKey("makeupCorrect")) {
                    word.add(Family.shanghaiDay(Json.str(result, "makeupAnsweredAt")), Json.bool(result, "makeupCorrect"));
                }
            }
        }
        return out;
    }

    /** A word is learnt once any of its questions was answered: its answers hold only its own questions'. */
    private static boolean learnt(Answers answers) { return !answers.days.isEmpty(); }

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
        for (Map<String, Object> word : words(course)) if (!learnt(answers.get(Json.str(word, "id")))) out.add(Json.copy(word));
        return out;
    }

    /** The vocabulary study items the child has learnt, in course order. */
    List<Map<String, Object>> learntWords(String childID, CourseLibrary.Course course) {
        Map<String, Answers> answers = answers(childID, course);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> word : words(course)) if (learnt(answers.get(Json.str(word, "id")))) out.add(Json.copy(word));
        return out;
    }

    /** The learnt words due for review today, the longest due first (course order among equals). */
    private List<Map<String, Object>> dueWords(String childID, CourseLibrary.Course course) {
        Map<String, Answers> answers = answers(childID, course);
        String today = LearningServiceStandIn.today();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> word : words(course)) {
            Answers own = answers.get(Json.str(word, "id"));
            if (learnt(own) && due(own).compareTo(today) <= 0) out.add(Json.copy(word));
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

    // ---------------------------------------------------------------- the day's activities

    /** The words a round holds at most. */
    private static final int ROUND_WORDS = 5;

    /** The family's number for a word setting of the course (recommendedNewWords, dailyReviewWords), else the app's default. */
    private long setting(String childID, CourseLibrary.Course course, String key, long fallback) {
        Map<String, Object> learning = Json.obj(family.settings(childID, course.id), "learningSettings");
        return learning != null && learning.get(key) instanceof Number ? Json.num(learning, key) : fallback;
    }

    /**
     * The words the activity would take today, as the app tells the parent: at most dailyReviewWords
     * (20) of the due words to review; recommendedNewWords (5) new words, half of them (rounded up)
     * while more words are due than dailyReviewWords, none while more than twice as many are.
     */
    private List<Map<String, Object>> planned(String childID, CourseLibrary.Course course, String activity) {
        List<Map<String, Object>> due = dueWords(childID, course);
        long reviews = setting(childID, course, "dailyReviewWords", 20);
        if (activity.equals("review")) return due.subList(0, (int) Math.min(Math.max(reviews, 0), due.size()));
        long count = setting(childID, course, "recommendedNewWords", 5);
        if (due.size() > 2 * reviews) count = 0;
        else if (due.size() > reviews) count = (count + 1) / 2;
        List<Map<String, Object>> fresh = newWords(childID, course);
        return fresh.subList(0, (int) Math.min(Math.max(count, 0), fresh.size()));
    }

    /** The child's rounds of the course's activity, in sequence: all of them, or those of one assignment. */
    private List<TaskRound> rounds(String childID, String courseID, String activity, String assignmentID) {
        List<TaskRound> out = new ArrayList<>();
        for (TaskRound round : family.childTasks(childID)) {
            if (Json.str(round.task, "courseID").equals(courseID) && "vocabulary".equals(Json.str(round.task, "kind"))
                && Json.str(round.task, "vocabularyActivity").equals(activity)
                && (assignmentID == null || Json.str(Json.obj(round.task, "activityAssignment"), "id").equals(assignmentID))) out.add(round);
        }
        out.sort(java.util.Comparator.comparingLong(round -> Json.num(round.task, "vocabularySequence")));
        return out;
    }

    /** Today's rounds of the activity: those of the assignment its first round today began. */
    private List<TaskRound> today(String childID, String courseID, String activity) {
        for (TaskRound round : rounds(childID, courseID, activity, null)) {
            if (Json.str(round.task, "day").equals(LearningServiceStandIn.today())) {
                return rounds(childID, courseID, activity, Json.str(Json.obj(round.task, "activityAssignment"), "id"));
            }
        }
        return new ArrayList<>();
    }

    /** The words of a course by their ids, in that order. */
    private static List<Map<String, Object>> words(CourseLibrary.Course course, List<String> ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : ids) for (Map<String, Object> word : words(course)) if (Json.str(word, "id").equals(id)) out.add(word);
        return out;
    }

    /**
     * The activity's assignment over its rounds: its words and questions, how many are answered,
     * whether every round is made and finished (complete) or one is still to come (hasNext), and
     * once complete the points the rounds settled.
     */
    private Map<String, Object> assignment(String childID, Map<String, Object> kept, List<TaskRound> rounds) {
        Map<String, Object> assignment = Json.copy(kept);
        CourseLibrary.Course course = family.enrolledCourse(childID, Json.str(kept, "currentCourseID"));
        List<String> ids = Json.strings(kept, "studyItemIDs");
        if (course != null) {
            List<Map<String, Object>> questions = wordQuestions(course, words(course, ids));
            assignment.put("questionCount", (long) questions.size());
            assignment.put("maximum", Family.total(family.scoring(childID, course.id, questions)));
        }
        long answered = 0, points = 0;
        boolean finished = true;
        String current = "";
        for (TaskRound round : rounds) {
            boolean first = "first".equals(Json.str(round.task, "phase"));
            answered += first ? Json.num(round.task, "submittedCount") : Json.strings(round.task, "questionIDs").size();
            points += Json.num(round.task, "points");
            if (!"complete".equals(Json.str(round.task, "phase"))) {
                finished = false;
                if (current.isEmpty()) current = Json.str(round.task, "id");
            }
        }
        boolean hasNext = rounds.size() < (ids.size() + ROUND_WORDS - 1) / ROUND_WORDS;
        boolean complete = finished && !hasNext && !rounds.isEmpty();
        assignment.put("answeredCount", answered);
        assignment.put("complete", complete);
        assignment.put("hasNext", hasNext);
        assignment.put("points", complete ? points : 0L);
        assignment.put("currentTaskID", current.isEmpty() && !rounds.isEmpty() ? Json.str(rounds.get(rounds.size() - 1).task, "id") : current);
        return assignment;
    }

    /** A vocabulary round as the app reads it: its activity's assignment, and the activity's rounds with it. */
    void decorate(Map<String, Object> view) {
        Map<String, Object> kept = Json.obj(view, "activityAssignment");
        if (kept == null) return;
        List<TaskRound> rounds = rounds(Json.str(view, "childID"), Json.str(view, "courseID"), Json.str(view, "vocabularyActivity"), Json.str(kept, "id"));
        Map<String, Object> assignment = assignment(Json.str(view, "childID"), kept, rounds);
        view.put("activityAssignment", assignment);
        List<Object> tasks = new ArrayList<>();
        for (TaskRound round : rounds) {
            Map<String, Object> task = Json.copy(round.task);
            if (!Json.bool(task, "bufferedAnswers")) task.put("gradingQuestions", new ArrayList<>());
            task.put("activityAssignment", Json.copy(assignment));
            tasks.add(task);
        }
        view.put("activityTasks", tasks);
    }

    /**
     * vocabulary-tasks: today's round of the activity after afterTaskID, else its first unfinished
     * one, else the next one made from the day's words (the first makes the day's assignment),
     * else its last.
     */
    Reply task(Call call, String childID, CourseLibrary.Course course) {
        if (!of(course)) return Reply.error(409, "vocabulary_unavailable", "这门课没有单词活动。");
        String activity = Json.str(call.body, "activity");
        if (!activity.equals("new") && !activity.equals("review")) return Reply.error(400, "invalid_activity", "请选择背单词或复习单词。");
        List<TaskRound> rounds = today(childID, course.id, activity);
        Map<String, Object> kept;
        if (rounds.isEmpty()) {
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> word : planned(childID, course, activity)) ids.add(Json.str(word, "id"));
            if (ids.isEmpty()) return Reply.error(409, "vocabulary_empty", activity.equals("new") ? "今天没有待学新词。" : "暂无需要复习的单词。");
            kept = Json.of("id", "", "day", LearningServiceStandIn.today(), "currentCourseID", course.id, "activity", activity, "studyItemIDs", ids,
                "newWordCount", activity.equals("new") ? (long) ids.size() : 0L, "reviewWordCount", activity.equals("review") ? (long) ids.size() : 0L);
        } else {
            kept = Json.obj(rounds.get(0).task, "activityAssignment");
        }
        int after = -1;
        for (int i = 0; i < rounds.size(); i++) if (Json.str(rounds.get(i).task, "id").equals(Json.str(call.body, "afterTaskID"))) after = i;
        TaskRound round = after >= 0 && after + 1 < rounds.size() ? rounds.get(after + 1) : null;
        for (TaskRound open : rounds) if (round == null && after < 0 && !"complete".equals(Json.str(open.task, "phase"))) round = open;
        List<String> ids = Json.strings(kept, "studyItemIDs");
        if (round == null && rounds.size() * ROUND_WORDS < ids.size()) {
            List<Map<String, Object>> words = words(course, ids.subList(rounds.size() * ROUND_WORDS, Math.min(ids.size(), (rounds.size() + 1) * ROUND_WORDS)));
            round = family.newRound(childID, course, "vocabulary", "", activity.equals("new") ? "背单词" : "复习单词",
                wordQuestions(course, words), Json.bool(call.body, "localGrading"));
            if (rounds.isEmpty()) kept.put("id", "words-" + Json.str(round.task, "id"));
            round.task.put("vocabularyActivity", activity);
            round.task.put("vocabularySequence", (long) rounds(childID, course.id, activity, null).size());
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> word : words) items.add(Json.copy(word));
            round.task.put("studyItems", items);
            round.task.put("activityAssignment", Json.copy(kept));
        }
        if (round == null) round = rounds.get(rounds.size() - 1);
        if (Json.bool(call.body, "localGrading")) round.task.put("bufferedAnswers", true);
        return Reply.ok(family.view(round));
    }

    /**
     * vocabularyStatus of a vocabulary course: for each activity its latest round, today's
     * assignment once begun, and the words it holds today (availableWordCount, studyItemIDs) with
     * their points (maximum).
     */
    Map<String, Object> status(String childID, CourseLibrary.Course course) {
        Map<String, Object> activities = Json.of();
        for (String activity : new String[] {"new", "review"}) {
            List<TaskRound> all = rounds(childID, course.id, activity, null);
            List<TaskRound> rounds = today(childID, course.id, activity);
            Map<String, Object> status = Json.of("latestTaskID", all.isEmpty() ? "" : Json.str(all.get(all.size() - 1).task, "id"));
            List<Map<String, Object>> words;
            if (rounds.isEmpty()) {
                words = planned(childID, course, activity);
                status.put("maximum", Family.total(family.scoring(childID, course.id, wordQuestions(course, words))));
            } else {
                Map<String, Object> assignment = assignment(childID, Json.obj(rounds.get(0).task, "activityAssignment"), rounds);
                words = words(course, Json.strings(assignment, "studyItemIDs"));
                status.put("dailyAssignment", assignment);
                status.put("questionCount", Json.num(assignment, "questionCount"));
                status.put("maximum", Json.num(assignment, "maximum"));
            }
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> word : words) ids.add(Json.str(word, "id"));
            status.put("availableWordCount", (long) ids.size());
            status.put("studyItemIDs", ids);
            activities.put(activity, status);
        }
        return Json.of("activities", activities);
    }
}
