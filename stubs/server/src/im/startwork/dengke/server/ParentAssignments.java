/*
 * Part of the stand-in for the app's learning service (the real service can't be had here, and no
 * registry serves it). Practice the parent sets a child in one course (布置练习):
 * courses/ID/parent-assignments/preview picks the questions of the learnt course by the request's
 * selection and the child's own answers, courses/ID/parent-assignments makes the kept preview into
 * supplemental rounds of portionSize questions, and courses/ID/parent-assignments/cancel takes the
 * unfinished ones away. 加学 (modes extraNew, extraReview) picks words instead, in rounds of words,
 * and so does practice on a vocabulary course.
 */
package im.startwork.dengke.server;

import im.startwork.dengke.server.LearningServiceStandIn.Account;
import im.startwork.dengke.server.LearningServiceStandIn.Call;
import im.startwork.dengke.server.LearningServiceStandIn.Reply;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ParentAssignments {
    private final Family family;
    private final LearningServiceStandIn service;
    private final Account account;

    ParentAssignments(Family family, LearningServiceStandIn service, Account account) {
        this.family = family;
        this.service = service;
        this.account = account;
    }

    Reply route(Call call, CourseLibrary.Course course, String action) {
        String childID = family.childOf(call);
        CourseLibrary.Course learnt = family.enrolledCourse(childID, course.id);
        if (learnt == null) return Reply.error(404, "course_not_enrolled", "这门课程还没有加入。");
        if (action.equals("cancel")) return cancel(call, childID, learnt);
        if (!family.proofValid(Json.str(call.body, "authorization"))) {
            return Reply.error(403, "parent_verification_required", "请重新验证家长身份后继续。");
        }
        if (action.equals("preview")) return preview(call, childID, learnt);
        return action.isEmpty() ? create(call, childID, learnt) : Reply.error(404, "not_found", "没有找到这项内容。");
    }

    /**
     * The questions of the course, in course order, that the selection picks: mistakes (answered
     * wrong) or recent (answered) within its days (0 all time, 1 today), those of its lessons and
     * of its units' lessons, or without a selection the request's own questionIDs; at most its limit.
     * On a vocabulary course it picks words instead (see practiceWords), and the limit and the count
     * answered are in words.
     */
    private Reply preview(Call call, String childID, CourseLibrary.Course course) {
        String mode = Json.str(call.body, "mode");
        if (mode.equals("extraNew") || mode.equals("extraReview")) return wordPreview(call, childID, course, mode);
        Map<String, Object> selection = Json.obj(call.body, "selection");
        String source = selection == null ? "manual" : Json.str(selection, "source");
        long days = Json.num(selection, "days");
        String since = days > 0 ? LocalDate.parse(LearningServiceStandIn.today()).minusDays(days - 1).toString() : "";
        Set<String> answered = new LinkedHashSet<>(), wrong = new LinkedHashSet<>();
        for (TaskRound round : family.childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(course.id)) continue;
            for (Map<String, Object> result : round.results()) {
                note(answered, wrong, since, Json.str(result, "questionID"), Json.str(result, "answeredAt").substring(0, 10), Json.bool(result, "firstCorrect"));
                if (result.containsKey("makeupCorrect")) {
                    note(answered, wrong, since, Json.str(result, "questionID"), Json.str(result, "makeupAnsweredAt").substring(0, 10), Json.bool(result, "makeupCorrect"));
                }
            }
        }
        for (Map<String, Object> event : account.events.getOrDefault(childID, List.of())) {
            if (Json.str(event, "courseID").equals(course.id)) {
                note(answered, wrong, since, Json.str(event, "questionID"), Family.shanghaiDay(Json.str(event, "occurredAt")), Json.bool(event, "correct"));
            }
        }
        List<String> lessons = new ArrayList<>(Json.strings(selection, "lessonIDs"));
        List<String> titles = new ArrayList<>();
        for (Map<String, Object> unit : Json.objects(course.source, "units")) {
            if (!Json.strings(selection, "unitIDs").contains(Json.str(unit, "id"))) continue;
            lessons.addAll(Json.strings(unit, "lessonIDs"));
            titles.add(Json.str(unit, "title"));
        }
        for (String lessonID : Json.strings(selection, "lessonIDs")) if (course.lesson(lessonID) != null) titles.add(Json.str(course.lesson(lessonID), "title"));
        Object limit = selection == null ? null : selection.get("limit");
        long most = limit instanceof Number ? ((Number) limit).longValue() : Long.MAX_VALUE;
        List<Object> picked = new ArrayList<>();
        for (String lessonID : course.orderedLessonIDs()) {
            for (Map<String, Object> question : Json.objects(course.lesson(lessonID), "questions")) {
                String id = Json.str(question, "id");
                boolean chosen = source.equals("mistakes") ? wrong.contains(id) : source.equals("recent") ? answered.contains(id)
                    : source.equals("lessons") ? lessons.contains(lessonID) : source.equals("manual") && Json.strings(call.body, "questionIDs").contains(id);
                if (chosen) picked.add(id);
            }
        }
        boolean inWords = Vocabulary.of(course);
        if (inWords) picked = practiceWords(call, course, source, Json.str(selection, "skill"), picked);
        picked = picked.subList(0, (int) Math.max(0, Math.min(most, picked.size())));
        if (picked.isEmpty()) return Reply.error(409, "assignment_empty", "这个范围里没有可以布置的题。");
        String unit = inWords ? "词" : "题";
        String title = source.equals("mistakes") ? "容易错的" + unit : source.equals("recent") ? "最近学过的" + unit
            : source.equals("lessons") ? String.join("、", titles) : "自己选" + unit;
        return keep(childID, course, title, "practice", inWords ? "words" : "questionIDs", picked);
    }

    /**
     * Practice on a vocabulary course, in course order: the words of the request's wordIDs (自己选词),
     * else those with a question the selection picked, each kept with its questions of the request's
     * skills; for mistakes its picked (wrong) ones instead, only of the selection's skill where given.
     * A word left with no questions drops out.
     */
    private List<Object> practiceWords(Call call, CourseLibrary.Course course, String source, String skill, List<Object> picked) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> word : Vocabulary.words(course)) {
            List<Map<String, Object>> questions = family.vocabulary.wordQuestions(course, List.of(word));
            List<Object> ids = new ArrayList<>();
            if (source.equals("mistakes")) {
                for (Map<String, Object> question : questions) {
                    String id = Json.str(question, "id");
                    if (picked.contains(id) && (skill.isEmpty() || skill.equals(Json.str(question, "skill")))) ids.add(id);
                }
            } else if (source.equals("manual") ? Json.strings(call.body, "wordIDs").contains(Json.str(word, "id"))
                : questions.stream().anyMatch(question -> picked.contains(Json.str(question, "id")))) {
                ids = skillQuestions(call, course, word);
            }
            if (!ids.isEmpty()) out.add(ids);
        }
        return out;
    }

    /** The ids of the word's questions of the request's skills (all of them where it names none). */
    private List<Object> skillQuestions(Call call, CourseLibrary.Course course, Map<String, Object> word) {
        List<String> skills = Json.strings(call.body, "skills");
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> question : family.vocabulary.wordQuestions(course, List.of(word))) {
            if (skills.isEmpty() || skills.contains(Json.str(question, "skill"))) ids.add(Json.str(question, "id"));
        }
        return ids;
    }

    /** Keeps what was picked (questionIDs, or words) as a preview and answers its previewID and count. */
    private Reply keep(String childID, CourseLibrary.Course course, String title, String mode, String key, List<Object> picked) {
        String previewID = CourseLibrary.sha256((childID + "|" + course.id + "|" + title + "|" + picked).getBytes(StandardCharsets.UTF_8));
        account.assignmentPreviews.put(previewID, Json.of("childID", childID, "courseID", course.id, "title", title, "mode", mode, key, picked));
        return Reply.ok(Json.of("childID", childID, "courseID", course.id, "previewID", previewID, "questionCount", (long) picked.size()));
    }

    /**
     * 加学: at most count of the child's new words (extraNew) or learnt words (extraReview), in course
     * order, kept word by word with its questions of the request's skills; the count answered is in words, as the app shows it.
     */
    private Reply wordPreview(Call call, String childID, CourseLibrary.Course course, String mode) {
        List<Map<String, Object>> words = mode.equals("extraNew") ? family.vocabulary.newWords(childID, course) : family.vocabulary.learntWords(childID, course);
        List<Object> picked = new ArrayList<>();
        for (Map<String, Object> word : words.subList(0, (int) Math.max(0, Math.min(words.size(), Json.num(call.body, "count"))))) {
            picked.add(skillQuestions(call, course, word));
        }
        if (picked.isEmpty()) return Reply.error(409, "assignment_empty", mode.equals("extraNew") ? "没有还没学的新词了。" : "还没有学过的词可以复习。");
        return keep(childID, course, mode.equals("extraNew") ? "多学新词" : "多复习学过的词", mode, "words", picked);
    }

    private static void note(Set<String> answered, Set<String> wrong, String since, String questionID, String day, boolean correct) {
        if (day.compareTo(since) < 0) return;
        answered.add(questionID);
        if (!correct) wrong.add(questionID);
    }

    /** The kept preview's questions (or words) as supplemental rounds of portionSize questions (words) each, numbered in order. */
    private Reply create(Call call, String childID, CourseLibrary.Course course) {
        String operationID = Json.str(call.body, "operationID");
        if (account.assignmentOperations.containsKey(operationID)) return Reply.json(201, account.assignmentOperations.get(operationID));
        if (operationID.isEmpty()) return Reply.error(400, "operation_required", "请重试布置。");
        Map<String, Object> preview = account.assignmentPreviews.get(Json.str(call.body, "previewID"));
        if (preview == null || !Json.str(preview, "childID").equals(childID) || !Json.str(preview, "courseID").equals(course.id)) {
            return Reply.error(409, "assignment_changed", "练习内容已变化，请重新预览。");
        }
        boolean inWords = preview.containsKey("words");
        List<Object> ids = inWords ? Json.arr(preview, "words") : new ArrayList<>(Json.strings(preview, "questionIDs"));
        int portion = Json.num(call.body, "portionSize") > 0 ? (int) Json.num(call.body, "portionSize") : ids.size();
        String assignmentID = "assignment-" + service.token(8);
        String title = Json.str(preview, "title");
        List<Object> tasks = new ArrayList<>(), taskIDs = new ArrayList<>();
        for (int from = 0; from < ids.size(); from += portion) {
            List<Map<String, Object>> grading = new ArrayList<>();
            // A preview in words (加学, practice on a vocabulary course): a round holds portionSize words with their questions.
            for (Object id : ids.subList(from, Math.min(from + portion, ids.size()))) {
                for (Object one : inWords ? (List<?>) id : List.of(id)) grading.add(Json.copy(course.question((String) one)));
            }
            TaskRound round = family.newRound(childID, course, "supplemental", "", title, grading, false);
            round.task.put("parentAssignment", Json.of("id", assignmentID, "title", title, "number", (long) from / portion + 1,
                "mode", inWords ? Json.str(preview, "mode") : "practice", inWords ? "totalWordCount" : "totalQuestionCount", (long) ids.size()));
            if (inWords) Json.obj(round.task, "parentAssignment").put("wordCount", (long) Math.min(portion, ids.size() - from));
            tasks.add(family.view(round));
            taskIDs.add(Json.str(round.task, "id"));
        }
        Map<String, Object> reply = Json.of("childID", childID, "courseID", course.id, "assignmentID", assignmentID, "tasks", tasks, "taskIDs", taskIDs);
        account.assignmentOperations.put(operationID, reply);
        return Reply.json(201, reply);
    }

    /** Takes the assignment's rounds not yet complete away, with the points they had settled. */
    private Reply cancel(Call call, String childID, CourseLibrary.Course course) {
        String assignmentID = Json.str(call.body, "assignmentID");
        List<TaskRound> open = new ArrayList<>();
        String title = "";
        for (TaskRound round : family.childTasks(childID)) {
            Map<String, Object> assignment = Json.obj(round.task, "parentAssignment");
            if (!Json.str(round.task, "courseID").equals(course.id) || assignment == null || !Json.str(assignment, "id").equals(assignmentID)
                || "complete".equals(Json.str(round.task, "phase"))) continue;
            open.add(round);
            title = Json.str(assignment, "title");
        }
        List<String> taken = family.withdraw(childID, course, open, title);
        account.withdrawnTasks.computeIfAbsent(childID, k -> new ArrayList<>()).addAll(taken);
        return Reply.ok(Json.of("childID", childID, "courseID", course.id, "assignmentID", assignmentID, "rebuiltTaskIDs", taken));
    }
}
