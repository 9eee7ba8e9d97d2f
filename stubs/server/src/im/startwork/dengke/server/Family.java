/*
 * Part of the stand-in for the app's learning service (the real service can't be had here, and no
 * registry serves it). The signed-in endpoints of one family: profile and legal consent, the parent
 * password, the course catalog and the parent's changes of a course (name, enrollment, removal,
 * update, task rebuild, extra lesson), its download, the learning snapshot with each course's lesson
 * progress, task rounds and their answers, practice events, points and rewards, reports and
 * history, children, account deletion, and the paid parts, which answer unpaid / not entitled.
 * Every answer is computed from the state that earlier requests left.
 */
package im.startwork.dengke.server;

import im.startwork.dengke.server.LearningServiceStandIn.Account;
import im.startwork.dengke.server.LearningServiceStandIn.Call;
import im.startwork.dengke.server.LearningServiceStandIn.Reply;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Family {
    private final LearningServiceStandIn service;
    private final Account account;
    final Vocabulary vocabulary = new Vocabulary(this);

    Family(LearningServiceStandIn service, Account account) {
        this.service = service;
        this.account = account;
    }

    private static Reply notFound() { return Reply.error(404, "not_found", "没有找到这项内容。"); }

    private static Reply unpaid() {
        return Reply.error(402, "membership_required", "本地服务未开通会员和支付，这项功能暂不可用。");
    }

    Reply route(Call call) {
        String path = call.path;
        String[] parts = path.split("/");
        String head = parts[0];
        switch (path) {
            case "auth/codes": return service.sendCode(call, account);
            case "auth/logout": service.logout(call); return Reply.ok(Json.of("ok", true));
            case "me": return Reply.ok(profile());
            case "legal/basic": return legal(call, false, false);
            case "legal/guardian": return legal(call, true, false);
            case "legal/guardian/withdraw": return legal(call, true, true);
            case "sync/versions": return Reply.ok(versions());
            case "parent-password": return "GET".equals(call.method) ? Reply.ok(passwordState()) : setPassword(call);
            case "parent-password/verify": return verifyPassword(call);
            case "courses": return courses(call);
            case "sync": return snapshot(call);
            case "tasks": case "review-tasks": case "speedrun-tasks": case "vocabulary-tasks": return createTask(call);
            case "task-answers/batch": return answerBatch(call);
            case "learning-events": return learningEvents(List.of(call.body));
            case "learning-events/batch": return learningEvents(Json.objects(call.body, "events"));
            case "answer-activity/batch": return activity(call);
            case "learning-sync": return learningSync(call);
            case "learning-position": return position(call);
            case "challenge-access": return challengeAccess(call);
            case "challenge-choices": return choices(call);
            case "rewards": return rewards(call);
            case "rewards/ledger": return ledger(call);
            case "rewards/offers": return offers(call);
            case "rewards/redeem": return redeem(call);
            case "learning-reports": return dailyReport(call);
            case "learning-reports/history": return reportHistory(call);
            case "learning-reports/share": case "learning-period-reports/share": return share(call);
            case "learning-period-reports": return periodReport(call);
            case "learning-period-reports/shares": return shares(call);
            case "learning-period-reports/revoke-shares": return revokeShares(call);
            case "learning-statistics": return statistics(call);
            case "answer-activity/days": return activityDays(call);
            case "children": return addChild(call);
            case "account/delete": return deleteAccount(call);
            case "account/delete/cancel": return cancelDeletion(call);
            case "commerce/membership": return Reply.ok(membership());
            case "commerce/membership/seats": return unpaid();
            // The scan wallet of a family that bought nothing: no points, no free or bought pages left.
            case "commerce/wallet": return Reply.ok(Json.of("enabled", true, "balance", 0L, "monthlyPagesRemaining", 0L, "purchasedPagesRemaining", 0L));
            case "commerce/purchases": return Reply.ok(Json.of("purchases", new ArrayList<>(), "items", new ArrayList<>()));
            case "commerce/history": return Reply.ok(Json.of("wallet", Json.of("enabled", true, "balance", 0L), "entries", new ArrayList<>(), "nextCursor", ""));
            case "payments/catalog": return Reply.ok(Json.of("alipayApp", true, "alipayAppSandbox", false, "androidPagePay", false,
                "modes", new ArrayList<>(List.of("app")), "offers", new ArrayList<>(), "products", new ArrayList<>(List.of(Json.copy(YEAR)))));
            case "payments/orders": return "POST".equals(call.method) ? placeOrder(call) : unpaid();
            case "parent-trial/preview": return unpaid();
            case "course-upload-authorization": case "course-uploads": case "private-courses/generate":
            case "imports/recognize": case "imports/practice":
                return unpaid();
            case "imports/drafts": return "GET".equals(call.method)
                ? Reply.ok(Json.of("drafts", new ArrayList<>(account.importDrafts))) : unpaid();
            case "private-courses": case "private-courses/documents": return Reply.ok(Json.of("courses", new ArrayList<>(), "documents", new ArrayList<>()));
            default: break;
        }
        if (head.equals("courses") && parts.length >= 3) return course(call, parts);
        if (head.equals("course-shares")) return account.courseShares.answer(service, call);
        // Private courses come with membership, which this service does not sell.
        if (head.equals("private-courses") && parts.length == 5 && parts[2].equals("drafts") && parts[4].equals("publish")) return unpaid();
        if (head.equals("tasks") && parts.length >= 2) return task(call, parts);
        if (head.equals("children") && parts.length == 3 && parts[2].equals("name")) return renameChild(call, parts[1]);
        if (head.equals("payments") && parts.length == 4 && parts[1].equals("orders")) return order(parts[2], parts[3]);
        if (head.equals("payments") || head.equals("commerce")) return unpaid();
        if (head.equals("rewards") && parts.length >= 2) return rewardAction(call, parts);
        return notFound();
    }

    // ---------------------------------------------------------------- profile, legal, password

    private Reply legal(Call call, boolean guardian, boolean withdraw) {
        if (!Json.bool(call.body, "accepted")) return Reply.error(400, "consent_required", "请确认规则后继续。");
        if (guardian) {
            if (!Json.bool(call.body, "isGuardian")) return Reply.error(400, "guardian_required", "请由家长确认。");
            if (!proofValid(Json.str(call.body, "authorization"))) {
                return Reply.error(403, "parent_verification_required", "请重新验证家长身份后继续。");
            }
            account.legal.put("guardianAccepted", !withdraw);
        } else {
            account.legal.put("basicAccepted", true);
        }
        account.legal.put("version", Json.str(call.body, "version"));
        account.profileRevision++;
        return Reply.ok(profile());
    }

    /** Without a password any proof passes; with one, the proof must be one this server issued. */
    boolean proofValid(String proof) {
        if (account.passwordHash == null) return true;
        return !proof.isEmpty() && account.proofs.contains(proof);
    }

    private Map<String, Object> versions() {
        return Json.of("schemaVersion", 1L, "versions", Json.of(
            "parentPassword", account.passwordRevision,
            "profile", String.valueOf(account.profileRevision)));
    }

    /** The family's profile, with the parent password's state as parent-password answers it. */
    private Map<String, Object> profile() {
        Map<String, Object> profile = service.profile(account);
        profile.put("parentPassword", passwordState());
        return profile;
    }

    private Map<String, Object> passwordState() {
        Map<String, Object> state = Json.of("locked", false);
        if (account.passwordHash != null) {
            state.put("length", (long) account.passwordLength);
            state.put("revision", account.passwordRevision);
        }
        return state;
    }

    private String hash(String password) {
        return CourseLibrary.sha256((account.passwordSalt + "|" + password).getBytes(StandardCharsets.UTF_8));
    }

    private Reply setPassword(Call call) {
        String password = Json.str(call.body, "password");
        if (!password.matches("[0-9]{4,6}")) return Reply.error(400, "invalid_password", "家长密码为 4 到 6 位数字。");
        if (!proofValid(Json.str(call.body, "authorization"))) {
            return Reply.error(403, "parent_verification_required", "请重新验证家长身份后继续。");
        }
        account.passwordSalt = service.token(8);
        account.passwordHash = hash(password);
        account.passwordLength = password.length();
        account.passwordRevision = service.token(6);
        account.proofs.clear();
        String proof = service.token(16);
        account.proofs.add(proof);
        Map<String, Object> state = passwordState();
        state.put("verified", true);
        state.put("parentPasswordAuthorization", proof);
        return Reply.ok(state);
    }

    private Reply verifyPassword(Call call) {
        Map<String, Object> state = passwordState();
        if (account.passwordHash == null || !hash(Json.str(call.body, "password")).equals(account.passwordHash)) {
            state.put("verified", false);
            state.put("message", account.passwordHash == null ? "还没有设置家长密码。" : "密码不对，再试一次");
            return Reply.ok(state);
        }
        String proof = service.token(16);
        account.proofs.add(proof);
        if (account.proofs.size() > 20) account.proofs.remove(0);
        state.put("verified", true);
        state.put("parentPasswordAuthorization", proof);
        return Reply.ok(state);
    }

    /**
     * challenge-access: the parent's password, checked as parent-password/verify does, or a code
     * sent to the parent's phone, checked as task-rebuild does; nothing else verifies.
     */
    private Reply challengeAccess(Call call) {
        if (call.body.containsKey("password")) return verifyPassword(call);
        if (!call.body.containsKey("challengeID")) return Reply.ok(Json.of("required", false, "verified", false));
        Reply refused = refuseCode(call);
        return refused != null ? refused : Reply.ok(Json.of("required", false, "verified", true));
    }

    /** Null when the body's code is the one sent to this family's phone (used up then), else the refusal. */
    private Reply refuseCode(Call call) {
        LearningServiceStandIn.Challenge challenge = service.challenges.get(Json.str(call.body, "challengeID"));
        if (challenge == null || !"challenge".equals(challenge.purpose) || !account.familyID.equals(challenge.familyID)
            || challenge.expiresAt < LearningServiceStandIn.nowSeconds()) return Reply.error(400, "code_expired", "验证码已过期，请重新获取。");
        if (!challenge.code.equals(Json.str(call.body, "code").trim())) {
            if (++challenge.attempts >= 5) service.challenges.remove(challenge.id);
            return Reply.error(400, "code_invalid", "验证码不正确，请重新输入。");
        }
        service.challenges.remove(challenge.id);
        return null;
    }

    /**
     * No child holds a seat: this service sells no membership. It does not require one for its own
     * course either, so the shipped course stays usable.
     */
    private Map<String, Object> membership() {
        List<Object> children = new ArrayList<>();
        for (Map<String, Object> child : account.children) {
            children.add(Json.of("childID", Json.str(child, "id"), "name", Json.str(child, "name"), "access", "none"));
        }
        return Json.of("required", false, "active", false, "plan", Json.NULL, "expiresAt", Json.NULL,
            "children", children, "seats", Json.of("total", 0L, "used", 0L, "available", 0L));
    }

    /** The one plan on sale. An order for it stays pending: no payment ever reaches this service. */
    private static final Map<String, Object> YEAR = Json.of("id", "membership-365", "days", 365L, "amountFen", 19800L, "lifetime", false);

    private Reply placeOrder(Call call) {
        if (!Json.str(YEAR, "id").equals(Json.str(call.body, "product")) || Json.num(call.body, "expectedAmountFen") != Json.num(YEAR, "amountFen")
            || Json.num(call.body, "expectedDays") != Json.num(YEAR, "days")) {
            return Reply.error(409, "payment_product_changed", "方案已变化，请重新选择。");
        }
        if (child(Json.str(call.body, "childID")) == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        String operation = Json.str(call.body, "operation");
        Map<String, Object> order = null;
        for (Map<String, Object> placed : account.payments.values()) if (Json.str(placed, "operation").equals(operation)) order = placed;
        if (order == null) {
            order = Json.of("id", "DDT" + service.token(16), "status", "pending", "product", Json.str(YEAR, "id"),
                "amountFen", Json.num(YEAR, "amountFen"), "childID", Json.str(call.body, "childID"), "operation", operation);
            account.payments.put(Json.str(order, "id"), order);
        }
        return Reply.ok(payment(order));
    }

    private Reply order(String id, String action) {
        Map<String, Object> order = account.payments.get(id);
        if (order == null) return notFound();
        if (action.equals("refresh")) return Reply.ok(Json.of("order", Json.copy(order)));
        if (action.equals("pay")) return Reply.ok(payment(order));
        return notFound();
    }

    private static Map<String, Object> payment(Map<String, Object> order) {
        String orderString = "out_trade_no=" + Json.str(order, "id") + "&total_amount=" + Json.num(order, "amountFen") / 100 + "&subject=membership";
        return Json.of("order", Json.copy(order), "orderString", orderString, "sandbox", false);
    }

    // ---------------------------------------------------------------- children and account

    private Map<String, Object> child(String id) {
        for (Map<String, Object> child : account.children) if (Json.str(child, "id").equals(id)) return child;
        return null;
    }

    private Reply addChild(Call call) {
        if ("GET".equals(call.method)) return Reply.ok(Json.of("children", new ArrayList<>(account.children)));
        String name = Json.str(call.body, "name").trim();
        if (name.isEmpty() || name.length() > 8) return Reply.error(400, "invalid_name", "名字为 1 到 8 个字。");
        Map<String, Object> child = Json.of("id", "child-" + service.token(6), "name", name, "grade", Json.num(call.body, "grade"));
        account.children.add(child);
        Map<String, Long> enrolled = new LinkedHashMap<>();
        for (CourseLibrary.Course course : service.library.courses.values()) {
            if (!Json.bool(course.source, "catalogOnly")) enrolled.put(course.id, course.firstVersion());
        }
        account.enrolled.put(Json.str(child, "id"), enrolled);
        account.profileRevision++;
        return Reply.ok(profile());
    }

    private Reply renameChild(Call call, String id) {
        Map<String, Object> child = child(id);
        if (child == null) return notFound();
        String name = Json.str(call.body, "name").trim();
        if (name.isEmpty() || name.length() > 8) return Reply.error(400, "invalid_name", "名字为 1 到 8 个字。");
        child.put("name", name);
        account.profileRevision++;
        return Reply.ok(profile());
    }

    private Reply deleteAccount(Call call) {
        if (!Json.bool(call.body, "confirmed")) return Reply.error(400, "confirmation_required", "请确认注销。");
        if (!proofValid(Json.str(call.body, "authorization"))) {
            return Reply.error(403, "parent_verification_required", "请重新验证家长身份后继续。");
        }
        // The account goes seven days on, as the app tells the parent; signing in before then can cancel it.
        String due = java.time.OffsetDateTime.now(LearningServiceStandIn.SHANGHAI).plusDays(7).truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
            .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        account.accountDeletion = Json.of("dueAt", due);
        account.profileRevision++;
        service.logout(call);
        return Reply.ok(Json.of("scheduled", true, "deleted", false));
    }

    private Reply cancelDeletion(Call call) {
        account.accountDeletion = null;
        account.profileRevision++;
        return Reply.ok(profile());
    }

    // ---------------------------------------------------------------- courses and snapshot

    String childOf(Call call) {
        String id = call.q("childID");
        if (id.isEmpty()) id = Json.str(call.body, "childID");
        return child(id) == null ? null : id;
    }

    private Map<String, Long> enrolled(String childID) {
        return account.enrolled.computeIfAbsent(childID, key -> new LinkedHashMap<>());
    }

    private Reply courses(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        // Every course of the catalog, the ones this child has not added with enrolledVersion 0.
        List<Object> entries = new ArrayList<>();
        for (CourseLibrary.Course course : service.library.courses.values()) entries.add(entry(childID, course));
        return Reply.ok(Json.of("courses", entries));
    }

    /** The catalog entry of one course as this family sees it: its own title, versions, free access. */
    private Map<String, Object> entry(String childID, CourseLibrary.Course course) {
        Long enrolled = enrolled(childID).get(course.id);
        Map<String, Object> entry = course.catalogEntry(enrolled == null ? 0 : enrolled);
        long family = 0;
        for (Map<String, Long> versions : account.enrolled.values()) family = Math.max(family, versions.getOrDefault(course.id, 0L));
        entry.put("displayTitle", account.courseTitles.getOrDefault(course.id, ""));
        entry.put("isPrivate", account.courseShares.owned.contains(course.id));
        entry.put("access", "free");
        entry.put("pointPrice", 0L);
        entry.put("highlights", Json.arr(course.source, "highlights"));
        entry.put("familyVersion", family);
        entry.put("removedVersion", account.removedCourses.getOrDefault(course.id, 0L));
        // What the child learns: the enrolled version's content, when a newer one is offered.
        CourseLibrary.Course learnt = enrolled == null ? null : course.shipped(enrolled);
        if (learnt != null) entry.put("enrolledContent", learnt.catalogEntry(enrolled));
        return entry;
    }

    /**
     * courses/ID/task-rebuild/preview, /code and the request itself: today's answered rounds of the
     * course ("replay") or all its rounds with a new learning generation ("all") are taken back with
     * their points, after a code sent to the parent's phone.
     */
    private Reply taskRebuild(Call call, CourseLibrary.Course course, String step) {
        String childID = childOf(call);
        if (childID == null || enrolledCourse(childID, course.id) == null) return Reply.error(404, "course_not_enrolled", "这门课程还没有加入。");
        String range = Json.str(call.body, "range");
        if (!"course".equals(Json.str(call.body, "kind")) || !range.equals("replay") && !range.equals("all")) {
            return Reply.error(400, "invalid_range", "请选择重做范围。");
        }
        String today = LearningServiceStandIn.today();
        List<TaskRound> rounds = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (TaskRound round : childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(course.id)) continue;
            if (range.equals("replay") && (!Json.str(round.task, "day").equals(today) || round.results().isEmpty())) continue;
            rounds.add(round);
            ids.append(Json.str(round.task, "id")).append(',').append(Json.num(round.task, "revision")).append(';');
        }
        long withdrawn = 0;
        for (Map<String, Object> entry : account.ledger.getOrDefault(childID, List.of())) {
            for (TaskRound round : rounds) if (Json.str(entry, "taskID").equals(Json.str(round.task, "id"))) withdrawn += Json.num(entry, "points");
        }
        String previewID = CourseLibrary.sha256((childID + "|" + course.id + "|" + range + "|" + ids + "|" + generation(childID, course.id))
            .getBytes(StandardCharsets.UTF_8));
        if (step.equals("preview")) {
            return Reply.ok(Json.of("childID", childID, "courseID", course.id, "kind", "course", "range", range, "previewID", previewID,
                "day", today, "taskCount", (long) rounds.size(), "carriedOverTaskCount", 0L, "withdrawnPoints", withdrawn,
                "canRebuild", range.equals("all") || !rounds.isEmpty()));
        }
        if (!previewID.equals(Json.str(call.body, "previewID"))) return Reply.error(409, "preview_changed", "学习进度已变化，请重新查看影响范围。");
        if (step.equals("code")) {
            call.body.put("purpose", "challenge");
            return service.sendCode(call, account);
        }
        if (!step.isEmpty()) return notFound();
        if (range.equals("all") && !"重置本课程".equals(Json.str(call.body, "confirmation"))) return Reply.error(400, "confirmation_required", "请输入确认文字。");
        Reply refused = refuseCode(call);
        if (refused != null) return refused;
        List<String> rebuilt = withdraw(childID, course, rounds, Json.str(course.source, "title"));
        Map<String, Object> reply = Json.of("childID", childID, "courseID", course.id, "kind", "course", "range", range,
            "rebuiltTaskIDs", rebuilt, "withdrawnPoints", withdrawn, "generation", generation(childID, course.id));
        if (range.equals("all")) {
            Map<String, Object> reset = Json.of("courseID", course.id, "generation", generation(childID, course.id) + 1,
                "resetAt", LearningServiceStandIn.now());
            account.resets.put(childID + "|" + course.id, reset);
            account.extraLessons.keySet().removeIf(key -> key.startsWith(childID + "|" + course.id + "|"));
            reply.putAll(reset);
        }
        return Reply.ok(reply);
    }

    /** courses/ID/name, enrollment, removal, update-preview and update: the parent's changes of a course. */
    private Reply courseChange(Call call, CourseLibrary.Course course, String action) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        switch (action) {
            case "name": {
                String title = Json.str(call.body, "title").trim();
                if (title.length() > 30) return Reply.error(400, "invalid_title", "课程名称最多 30 个字。");
                if (title.isEmpty() || title.equals(Json.str(course.source, "title"))) account.courseTitles.remove(course.id);
                else account.courseTitles.put(course.id, title);
                break;
            }
            case "enrollment":
                if (Json.num(call.body, "version") != course.version) return Reply.error(409, "version_changed", "课程已更新，请刷新后再添加。");
                enrolled(childID).put(course.id, course.version);
                account.removedCourses.remove(course.id);
                break;
            case "removal": {
                // The course leaves every child of the family; rounds, records and points stay.
                long removed = 0;
                for (Map<String, Long> versions : account.enrolled.values()) {
                    Long version = versions.remove(course.id);
                    if (version != null) removed = Math.max(removed, version);
                }
                if (removed == 0) return Reply.error(404, "course_not_enrolled", "这门课程还没有加入。");
                account.removedCourses.put(course.id, removed);
                break;
            }
            case "update-preview": case "update": {
                Long current = enrolled(childID).get(course.id);
                if (current == null) return Reply.error(404, "course_not_enrolled", "这门课程还没有加入。");
                if (Json.num(call.body, "version") != course.version) return Reply.error(404, "version_not_found", "这个课程版本已不可用。");
                // Today's rounds of an older version are the ones the update replaces.
                List<TaskRound> replaced = new ArrayList<>();
                long submitted = 0, points = 0;
                for (TaskRound round : childTasks(childID)) {
                    if (!Json.str(round.task, "courseID").equals(course.id) || Json.num(round.task, "version") == course.version
                        || !Json.str(round.task, "day").equals(LearningServiceStandIn.today())) continue;
                    replaced.add(round);
                    submitted += round.results().size();
                    points += points(round);
                }
                String previewID = CourseLibrary.sha256((childID + "|" + course.id + "|" + current + "|" + course.version + "|"
                    + replaced.size() + "|" + submitted).getBytes(StandardCharsets.UTF_8));
                if (action.equals("update-preview")) {
                    return Reply.ok(Json.of("courseID", course.id, "childID", childID, "version", course.version, "previewID", previewID,
                        "taskCount", (long) replaced.size(), "submittedCount", submitted, "withdrawnPoints", points,
                        "requiresConfirmation", submitted > 0));
                }
                if (!previewID.equals(Json.str(call.body, "previewID"))) return Reply.error(409, "preview_changed", "更新范围已变化，请重新核对。");
                if (submitted > 0 && !Json.bool(call.body, "rebuildAnswered")) return Reply.error(409, "confirmation_required", "请确认今天的题重新做。");
                for (TaskRound round : replaced) {
                    service.tasks.remove(Json.str(round.task, "id"));
                    service.taskFamilies.remove(Json.str(round.task, "id"));
                }
                if (points > 0) account.ledger.computeIfAbsent(childID, k -> new ArrayList<>()).add(Json.of("id", "ledger-" + service.token(6),
                    "kind", "withdraw", "courseID", course.id, "title", Json.str(course.source, "title"), "points", -points,
                    "occurredAt", LearningServiceStandIn.now()));
                enrolled(childID).put(course.id, course.version);
                break;
            }
            default: return notFound();
        }
        return Reply.ok(Json.of("course", entry(childID, course)));
    }

    List<TaskRound> childTasks(String childID) {
        List<TaskRound> out = new ArrayList<>();
        for (TaskRound round : service.tasks.values()) {
            if (Json.str(round.task, "childID").equals(childID)) out.add(round);
        }
        return out;
    }

    private long points(TaskRound round) {
        Object settled = round.task.get("settledPoints");
        if ("review".equals(Json.str(round.task, "kind"))) return Json.num(round.task, "points");
        return settled instanceof Number ? ((Number) settled).longValue() : 0;
    }

    /** The day's score of one course: the settled points of its rounds answered that day. */
    private Map<String, Object> dailyScore(String childID, String courseID, String day) {
        long sum = 0;
        long sequence = 0;
        for (TaskRound round : childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(courseID) || !Json.str(round.task, "day").equals(day)) continue;
            sum += points(round);
            sequence += Json.num(round.task, "revision");
        }
        return Json.of("courseID", courseID, "day", day, "points", sum, "generation", generation(childID, courseID), "sequence", sequence);
    }

    /** The task as the app reads it; the answer key goes only to rounds graded on the device. */
    Map<String, Object> view(TaskRound round) {
        Map<String, Object> view = Json.copy(round.task);
        if (!Json.bool(view, "bufferedAnswers")) view.put("gradingQuestions", new ArrayList<>());
        view.put("dailyScore", dailyScore(Json.str(round.task, "childID"), Json.str(round.task, "courseID"), LearningServiceStandIn.today()));
        if ("vocabulary".equals(Json.str(view, "kind"))) vocabulary.decorate(view);
        return view;
    }

    private Reply snapshot(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        String day = LearningServiceStandIn.today();
        List<Object> courseIDs = new ArrayList<>();
        List<Object> courses = new ArrayList<>();
        List<Object> scores = new ArrayList<>();
        long today = 0;
        for (Map.Entry<String, Long> entry : enrolled(childID).entrySet()) {
            if (entry.getValue() <= 0 || !service.library.courses.containsKey(entry.getKey())) continue;
            courseIDs.add(entry.getKey());
            List<Object> completed = new ArrayList<>();
            for (TaskRound round : childTasks(childID)) {
                if (Json.str(round.task, "courseID").equals(entry.getKey()) && "formal".equals(Json.str(round.task, "kind"))
                    && Json.bool(round.task, "firstComplete") && !completed.contains(Json.str(round.task, "lessonID"))) {
                    completed.add(Json.str(round.task, "lessonID"));
                }
            }
            Map<String, Object> state = courseState(childID, entry.getKey());
            state.put("completedLessonIDs", completed);
            courses.add(state);
            Map<String, Object> score = dailyScore(childID, entry.getKey(), day);
            today += Json.num(score, "points");
            scores.add(score);
        }
        List<Object> tasks = new ArrayList<>();
        for (TaskRound round : childTasks(childID)) tasks.add(view(round));
        Map<String, Object> snapshot = Json.of(
            "childID", childID,
            "serverTime", LearningServiceStandIn.now(),
            "courses", courses,
            "tasks", tasks,
            "dailyScores", scores,
            "todayPoints", today,
            "learningResets", resets(childID),
            "rebuiltTaskIDs", new ArrayList<>(account.withdrawnTasks.getOrDefault(childID, List.of())));
        if ("localFirstSnapshot@1".equals(Json.str(call.body, "format"))) {
            snapshot.put("format", "localFirstSnapshot@1");
            snapshot.put("courseIDs", courseIDs);
            snapshot.put("taskStates", new ArrayList<>());
        }
        return Reply.ok(snapshot);
    }

    private List<Object> resets(String childID) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : account.resets.entrySet()) {
            if (entry.getKey().startsWith(childID + "|")) out.add(Json.copy(entry.getValue()));
        }
        return out;
    }

    private Map<String, Object> courseState(String childID, String courseID) {
        Map<String, Object> state = Json.of("courseID", courseID, "version", enrolled(childID).get(courseID),
            "mistakePractice", new ArrayList<>(), "learningGeneration", generation(childID, courseID));
        for (Map.Entry<String, Object> entry : settings(childID, courseID).entrySet()) {
            // The app reads the speedrun settings in speedrunStatus.settings, below.
            if (!entry.getKey().equals("speedrunSettings")) state.put(entry.getKey().equals("revision") ? "settingsRevision" : entry.getKey(), entry.getValue());
        }
        CourseLibrary.Course course = enrolledCourse(childID, courseID);
        if (course == null) return state;
        Map<String, Object> learning = Json.copy(Json.obj(state, "learningSettings"));
        List<String> ordered = startingLessons(course, learning);
        Map<String, Object> progress = lessonProgress(childID, course, ordered);
        learning.put("lessonProgress", progress);
        state.put("learningSettings", learning);
        // With the following lessons locked, the child reaches the lessons up to today's; else all.
        int current = ordered.indexOf(Json.str(progress, "currentLessonID"));
        boolean locked = !Boolean.FALSE.equals(learning.get("lockFollowingLessons")) && current >= 0;
        List<String> unlocked = locked ? ordered.subList(0, current + 1) : ordered;
        state.put("unlockedLessonIDs", new ArrayList<Object>(unlocked));
        Map<String, Object> maximums = Json.of();
        for (String lessonID : ordered) maximums.put(lessonID, total(scoring(childID, course.id, lessonQuestions(childID, course.id, course.lesson(lessonID)))));
        state.put("lessonMaximums", maximums);
        state.put("reviewStatus", reviewStatus(childID, course));
        state.put("speedrunStatus", speedrunStatus(childID, course, unlocked));
        if (Vocabulary.of(course)) state.put("vocabularyStatus", vocabulary.status(childID, course));
        return state;
    }

    /**
     * Each question's points under the family's scoring policy (as the app's scoring page sends
     * it): its skill's points, else the policy's defaultPoints, else 2.
     */
    Map<String, Long> scoring(String childID, String courseID, List<Map<String, Object>> questions) {
        Map<String, Object> policy = Json.obj(settings(childID, courseID), "scoringPolicy");
        Map<String, Object> skills = Json.obj(policy, "skillPoints");
        long base = policy != null && policy.containsKey("defaultPoints") ? Json.num(policy, "defaultPoints") : 2;
        Map<String, Long> points = new LinkedHashMap<>();
        for (Map<String, Object> q : questions) {
            String skill = Json.str(q, "skill");
            points.put(Json.str(q, "id"), skills != null && skills.containsKey(skill) ? Json.num(skills, skill) : base);
        }
        return points;
    }

    /** A new round's questions of a lesson: at most the family's lessonQuestionLimit (else 50). */
    private List<Map<String, Object>> lessonQuestions(String childID, String courseID, Map<String, Object> lesson) {
        long limit = Json.num(Json.obj(settings(childID, courseID), "learningSettings"), "lessonQuestionLimit");
        List<Map<String, Object>> questions = Json.objects(lesson, "questions");
        return questions.subList(0, (int) Math.min(limit > 0 ? limit : 50, questions.size()));
    }

    static long total(Map<String, Long> points) {
        long sum = 0;
        for (long value : points.values()) sum += value;
        return sum;
    }

    /** What a speed run over [questions] pays when it passes, by the family's scoringMode: their points, half of them, or the daily total. */
    private long speedrunPay(String childID, String courseID, List<Map<String, Object>> questions) {
        Map<String, Object> settings = Json.obj(settings(childID, courseID), "speedrunSettings");
        String mode = Json.str(settings, "scoringMode");
        if (mode.isEmpty() && Json.bool(settings, "halfPoints")) mode = "half";
        long points = total(scoring(childID, courseID, questions));
        return mode.equals("dailyTotal") ? Json.num(settings, "dailyTotalPoints") : mode.equals("half") ? points / 2 : points;
    }

    /** A round's questions from the course. */
    private static List<Map<String, Object>> questions(CourseLibrary.Course course, TaskRound round) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : Json.strings(round.task, "questionIDs")) if (course.question(id) != null) out.add(course.question(id));
        return out;
    }

    /** Takes back today's speed runs of the course and their points. */
    private void withdrawSpeedruns(String childID, CourseLibrary.Course course) {
        List<TaskRound> runs = new ArrayList<>();
        for (TaskRound round : childTasks(childID)) {
            if (Json.str(round.task, "courseID").equals(course.id) && "speedrun".equals(Json.str(round.task, "kind"))
                && Json.str(round.task, "day").equals(LearningServiceStandIn.today())) runs.add(round);
        }
        withdraw(childID, course, runs, "速通挑战");
    }

    /**
     * Takes [rounds] away with the points that the ledger holds for them, taken back in one withdraw
     * entry titled [title]; answers their IDs.
     */
    List<String> withdraw(String childID, CourseLibrary.Course course, List<TaskRound> rounds, String title) {
        long withdrawn = 0;
        List<String> ids = new ArrayList<>();
        for (TaskRound round : rounds) {
            String id = Json.str(round.task, "id");
            for (Map<String, Object> entry : account.ledger.getOrDefault(childID, List.of())) {
                if (Json.str(entry, "taskID").equals(id)) withdrawn += Json.num(entry, "points");
            }
            service.tasks.remove(id);
            service.taskFamilies.remove(id);
            ids.add(id);
        }
        if (withdrawn != 0) account.ledger.computeIfAbsent(childID, k -> new ArrayList<>()).add(Json.of("id", "ledger-" + service.token(6),
            "kind", "withdraw", "courseID", course.id, "title", title, "points", -withdrawn, "occurredAt", LearningServiceStandIn.now()));
        return ids;
    }

    /** Today's rounds of the course scored again by the family's settings, their points settled on the ledger. */
    private void rescoreToday(String childID, CourseLibrary.Course course) {
        for (TaskRound round : childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(course.id) || !Json.str(round.task, "day").equals(LearningServiceStandIn.today())) continue;
            List<Map<String, Object>> asked = questions(course, round);
            round.score(scoring(childID, course.id, asked), speedrunPay(childID, course.id, asked));
            if (Json.bool(round.task, "firstComplete")) settle(round);
        }
    }

    /**
     * Review takes the questions this child first answered wrong in the course once that is
     * delayDays ago (the family's review settings, else the course's reviewPolicy, else 1 day),
     * at most questionCount of them (else 10), the earliest first.
     */
    private List<Map<String, Object>> reviewQuestions(String childID, CourseLibrary.Course course) {
        Map<String, Object> review = Json.obj(Json.obj(settings(childID, course.id), "learningSettings"), "independentReview");
        Map<String, Object> policy = Json.obj(course.source, "reviewPolicy");
        long delay = Json.num(review, "delayDays") > 0 ? Json.num(review, "delayDays") : policy != null && policy.containsKey("delayDays") ? Json.num(policy, "delayDays") : 1;
        long count = review != null && review.containsKey("questionCount") ? Json.num(review, "questionCount") : 10;
        // Each question's first wrong answer, as its time.
        Map<String, Long> wrong = new LinkedHashMap<>();
        for (TaskRound round : childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(course.id)) continue;
            for (Map<String, Object> result : round.results()) {
                if (!Json.bool(result, "firstCorrect")) wrong.merge(Json.str(result, "questionID"), instant(Json.str(result, "answeredAt")), Math::min);
            }
        }
        String due = LocalDate.parse(LearningServiceStandIn.today()).minusDays(delay).toString();
        List<String> ids = new ArrayList<>(wrong.keySet());
        ids.sort(java.util.Comparator.comparing(wrong::get));
        List<Map<String, Object>> questions = new ArrayList<>();
        for (String id : ids) {
            String day = java.time.Instant.ofEpochMilli(wrong.get(id)).atZone(LearningServiceStandIn.SHANGHAI).toLocalDate().toString();
            if (questions.size() < count && day.compareTo(due) <= 0 && course.question(id) != null) questions.add(Json.copy(course.question(id)));
        }
        return questions;
    }

    /** reviewStatus: how many questions today's review takes, and today's review round if any. */
    private Map<String, Object> reviewStatus(String childID, CourseLibrary.Course course) {
        String day = LearningServiceStandIn.today();
        List<Map<String, Object>> questions = reviewQuestions(childID, course);
        Map<String, Object> status = Json.of("day", day, "questionCount", (long) questions.size(),
            "maximum", total(scoring(childID, course.id, questions)), "taskID", "", "complete", false);
        for (TaskRound round : childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(course.id) || !"review".equals(Json.str(round.task, "kind"))
                || !Json.str(round.task, "day").equals(day)) continue;
            status.put("taskID", Json.str(round.task, "id"));
            status.put("complete", "complete".equals(Json.str(round.task, "phase")));
        }
        return status;
    }

    /**
     * The questions a speed run may take, in course order: those of the lessons learnt before today
     * (a challenge answered on an earlier day) and the ones practised before today; with the
     * family's includeToday also today's and those of the lessons open now.
     */
    private List<Map<String, Object>> speedrunCandidates(String childID, CourseLibrary.Course course, List<String> unlocked) {
        boolean withToday = Json.bool(Json.obj(settings(childID, course.id), "speedrunSettings"), "includeToday");
        String today = LearningServiceStandIn.today();
        Set<String> lessons = new LinkedHashSet<>(withToday ? unlocked : List.of());
        for (TaskRound round : childTasks(childID)) {
            if (Json.str(round.task, "courseID").equals(course.id) && "formal".equals(Json.str(round.task, "kind")) && !round.results().isEmpty()
                && (withToday || Json.str(round.task, "day").compareTo(today) < 0)) lessons.add(Json.str(round.task, "lessonID"));
        }
        Set<String> practised = new LinkedHashSet<>();
        for (Map<String, Object> event : account.events.getOrDefault(childID, List.of())) {
            if (Json.str(event, "courseID").equals(course.id) && (withToday || shanghaiDay(Json.str(event, "receivedAt")).compareTo(today) < 0)) {
                practised.add(Json.str(event, "questionID"));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (String lessonID : course.orderedLessonIDs()) {
            for (Map<String, Object> q : Json.objects(course.lesson(lessonID), "questions")) {
                if (lessons.contains(lessonID) || practised.contains(Json.str(q, "id"))) out.add(q);
            }
        }
        return out;
    }

    /** A speed run's questions: the first questionLimit candidates (10 when unset). */
    private List<Map<String, Object>> speedrunQuestions(String childID, List<Map<String, Object>> candidates, String courseID) {
        Map<String, Object> settings = Json.obj(settings(childID, courseID), "speedrunSettings");
        long limit = settings != null && settings.containsKey("questionLimit") ? Json.num(settings, "questionLimit") : 10;
        return candidates.subList(0, (int) Math.min(limit, candidates.size()));
    }

    /**
     * speedrunStatus: open once more candidates are learnt than the family's threshold; a run takes
     * up to questionLimit of them and pays by the scoringMode only when all are answered right; runs
     * may be tried again until one passes that day.
     */
    private Map<String, Object> speedrunStatus(String childID, CourseLibrary.Course course, List<String> unlocked) {
        Map<String, Object> settings = Json.obj(settings(childID, course.id), "speedrunSettings");
        String day = LearningServiceStandIn.today();
        long attempts = 0;
        boolean passed = false;
        for (TaskRound round : childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(course.id) || !"speedrun".equals(Json.str(round.task, "kind"))
                || !Json.str(round.task, "day").equals(day) || !"complete".equals(Json.str(round.task, "phase"))) continue;
            attempts++;
            passed |= Json.bool(round.task, "speedrunPassed");
        }
        List<Map<String, Object>> candidates = speedrunCandidates(childID, course, unlocked);
        List<Map<String, Object>> questions = speedrunQuestions(childID, candidates, course.id);
        return Json.of("available", !passed && candidates.size() > Json.num(settings, "threshold"), "candidateCount", (long) candidates.size(),
            "questionCount", (long) questions.size(), "rewardPoints", speedrunPay(childID, course.id, questions), "supportsRetries", true,
            "attemptCount", attempts, "nextAttempt", attempts + 1, "passedToday", passed, "completedToday", attempts > 0,
            "settings", Json.copy(settings == null ? Json.of() : settings));
    }

    /** The course's lessons in unit order from the parent's start lesson on. */
    private static List<String> startingLessons(CourseLibrary.Course course, Map<String, Object> learning) {
        List<String> ordered = course.orderedLessonIDs();
        return new ArrayList<>(ordered.subList(Math.max(0, ordered.indexOf(Json.str(learning, "startLessonID"))), ordered.size()));
    }

    /**
     * learningSettings.lessonProgress: today's lesson is the first whose challenge was not finished
     * on an earlier day, or the last one the parent opened today as an extra lesson; the next one may
     * be opened once today's first round is finished.
     */
    private Map<String, Object> lessonProgress(String childID, CourseLibrary.Course course, List<String> ordered) {
        String day = LearningServiceStandIn.today();
        Set<String> finished = new LinkedHashSet<>();
        Set<String> finishedBefore = new LinkedHashSet<>();
        for (TaskRound round : childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(course.id) || !"formal".equals(Json.str(round.task, "kind"))
                || !Json.bool(round.task, "firstComplete")) continue;
            finished.add(Json.str(round.task, "lessonID"));
            if (Json.str(round.task, "day").compareTo(day) < 0) finishedBefore.add(Json.str(round.task, "lessonID"));
        }
        String current = "";
        for (String lessonID : ordered) {
            if (!finishedBefore.contains(lessonID)) { current = lessonID; break; }
        }
        List<String> extra = account.extraLessons.getOrDefault(childID + "|" + course.id + "|" + day, List.of());
        if (!extra.isEmpty() && ordered.contains(extra.get(extra.size() - 1))) current = extra.get(extra.size() - 1);
        int index = ordered.indexOf(current);
        String next = index >= 0 && index + 1 < ordered.size() ? ordered.get(index + 1) : "";
        return Json.of("day", day, "currentLessonID", current, "availableLessonID", current,
            "nextLessonID", next, "canAddLesson", !next.isEmpty() && finished.contains(current));
    }

    /** courses/ID/extra-lesson/preview names the lesson that would open today; /extra-lesson opens it. */
    private Reply extraLesson(Call call, CourseLibrary.Course course, boolean preview) {
        String childID = childOf(call);
        if (childID == null || enrolledCourse(childID, course.id) == null) return Reply.error(404, "course_not_enrolled", "这门课程还没有加入。");
        String operation = Json.str(call.body, "operationID");
        if (!preview && account.extraLessonOperations.containsKey(operation)) {
            Map<String, Object> state = courseState(childID, course.id);
            return Reply.ok(Json.of("childID", childID, "courseID", course.id, "lessonID", account.extraLessonOperations.get(operation), "course", state, "state", state));
        }
        Map<String, Object> settings = settings(childID, course.id);
        Map<String, Object> progress = lessonProgress(childID, course, startingLessons(course, Json.obj(settings, "learningSettings")));
        if (!Json.bool(progress, "canAddLesson")) return Reply.error(409, "lesson_not_finished", "当前课的挑战首轮还没答完。");
        String next = Json.str(progress, "nextLessonID");
        String previewID = CourseLibrary.sha256((childID + "|" + course.id + "|" + Json.str(progress, "day") + "|"
            + Json.str(progress, "currentLessonID") + "|" + next).getBytes(StandardCharsets.UTF_8));
        if (preview) {
            return Reply.ok(Json.of("childID", childID, "courseID", course.id, "previewID", previewID, "lessonID", next,
                "title", Json.str(course.lesson(next), "title")));
        }
        if (!previewID.equals(Json.str(call.body, "previewID"))) return Reply.error(409, "preview_changed", "学习进度已变化，请重新核对。");
        account.extraLessons.computeIfAbsent(childID + "|" + course.id + "|" + Json.str(progress, "day"), key -> new ArrayList<>()).add(next);
        if (!operation.isEmpty()) account.extraLessonOperations.put(operation, next);
        settings.put("revision", Json.num(settings, "revision") + 1);
        Map<String, Object> state = courseState(childID, course.id);
        return Reply.ok(Json.of("childID", childID, "courseID", course.id, "lessonID", next, "course", state, "state", state));
    }

    private long generation(String childID, String courseID) {
        Map<String, Object> reset = account.resets.get(childID + "|" + courseID);
        return reset == null ? 0L : Json.num(reset, "generation");
    }

    CourseLibrary.Course enrolledCourse(String childID, String courseID) {
        CourseLibrary.Course course = service.library.courses.get(courseID);
        if (course == null || childID == null || !enrolled(childID).containsKey(courseID)) return null;
        CourseLibrary.Course learnt = course.shipped(enrolled(childID).get(courseID));
        return learnt == null ? course : learnt;
    }

    /** courses/ID/package, courses/ID/install, courses/ID/install/PART and courses/ID/assets/HASH. */
    private Reply course(Call call, String[] parts) {
        CourseLibrary.Course course = service.library.courses.get(parts[1]);
        if (course == null) return Reply.error(404, "course_not_found", "课程不存在或已下架。");
        long version = call.q("version").isEmpty() ? course.version : parseLong(call.q("version"));
        switch (parts[2]) {
            case "package":
                // Any course of the catalog shows its package, added or not: it holds no answers.
                if (childOf(call) == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
                // An added course shows the version the child learns.
                CourseLibrary.Course learnt = enrolledCourse(childOf(call), course.id);
                return Reply.ok((learnt == null ? course : learnt).publicPackage);
            case "task-rebuild":
                return "POST".equals(call.method) && parts.length <= 4 ? taskRebuild(call, course, parts.length == 4 ? parts[3] : "") : notFound();
            case "extra-lesson":
                return "POST".equals(call.method) && (parts.length == 3 || parts.length == 4 && parts[3].equals("preview")) ? extraLesson(call, course, parts.length == 4) : notFound();
            case "parent-assignments":
                return "POST".equals(call.method) && parts.length <= 4 ? new ParentAssignments(this, service, account).route(call, course, parts.length == 4 ? parts[3] : "") : notFound();
            case "name": case "enrollment": case "removal": case "update-preview": case "update":
                return "POST".equals(call.method) ? courseChange(call, course, parts[2]) : notFound();
            case "install": {
                CourseLibrary.Course shipped = course.shipped(version);
                if (shipped == null) return Reply.error(404, "version_not_found", "这个课程版本已不可用。");
                if (parts.length == 3) return Reply.ok(shipped.manifest);
                if (parts.length == 4 && parts[3].equals(shipped.partSHA256)) return bytes(call, shipped.part, "application/octet-stream", shipped.partSHA256);
                return notFound();
            }
            case "assets": {
                CourseLibrary.Course shipped = course.shipped(version);
                if (parts.length == 4 && shipped != null && shipped.assets.containsKey(parts[3])) {
                    return bytes(call, shipped.assets.get(parts[3]), shipped.assetTypes.get(parts[3]), parts[3]);
                }
                return notFound();
            }
            case "scoring": case "review-settings": case "speedrun-settings": case "settings": case "input-settings":
                return courseSettings(call, course, parts[2]);
            default:
                return Reply.error(404, "not_supported", "本地服务没有这项课程功能。");
        }
    }

    /** The parent's settings of one course for one child, kept as sent and shown in the snapshot. */
    Map<String, Object> settings(String childID, String courseID) {
        return account.courseSettings.computeIfAbsent(childID + "|" + courseID, key -> Json.of(
            "scoringPolicy", Json.of("mode", "perQuestion", "skillPoints", Json.of()),
            "speedrunSettings", Json.of("threshold", 0L, "questionLimit", 10L, "scoringMode", "perQuestion"),
            // The review settings are where the app reads them: learningSettings.independentReview.
            "learningSettings", Json.of("startLessonID", "", "lockFollowingLessons", true, "independentReview", Json.of("questionCount", 10L)),
            "inputSettings", Json.of("rules", new ArrayList<>()),
            "revision", 0L));
    }

    private Reply courseSettings(Call call, CourseLibrary.Course course, String endpoint) {
        String childID = childOf(call);
        if (childID == null || enrolledCourse(childID, course.id) == null) return Reply.error(404, "course_not_enrolled", "这门课程还没有加入。");
        Map<String, Object> settings = settings(childID, course.id);
        if ("POST".equals(call.method)) {
            switch (endpoint) {
                case "scoring": settings.put("scoringPolicy", call.body.getOrDefault("policy", Json.of())); break;
                case "review-settings": Json.obj(settings, "learningSettings").put("independentReview", call.body.getOrDefault("settings", Json.of())); break;
                case "speedrun-settings": {
                    Map<String, Object> before = Json.obj(settings, "speedrunSettings");
                    settings.put("speedrunSettings", call.body.getOrDefault("settings", Json.of()));
                    Map<String, Object> after = Json.obj(settings, "speedrunSettings");
                    // New rules take back today's runs and their points, as the app tells the parent; a new scoring mode scores them again.
                    boolean rules = Json.num(before, "threshold") != Json.num(after, "threshold") || Json.num(before, "questionLimit") != Json.num(after, "questionLimit")
                        || Json.bool(before, "includeToday") != Json.bool(after, "includeToday");
                    if (rules && Json.bool(call.body, "applyToday")) withdrawSpeedruns(childID, course);
                    break;
                }
                case "input-settings": settings.put("inputSettings", call.body.getOrDefault("settings", Json.of())); break;
                default: {
                    Map<String, Object> learning = Json.copy(call.body);
                    learning.remove("childID");
                    learning.remove("applyToday");
                    if (!Json.str(learning, "startLessonID").isEmpty() && course.lesson(Json.str(learning, "startLessonID")) == null) {
                        return Reply.error(400, "lesson_not_found", "没有找到这节课。");
                    }
                    Json.obj(settings, "learningSettings").putAll(learning);
                }
            }
            settings.put("revision", Json.num(settings, "revision") + 1);
            // The app says today's points follow a changed scoring or speed run: they are scored again.
            if (Json.bool(call.body, "applyToday") && (endpoint.equals("scoring") || endpoint.equals("speedrun-settings"))) rescoreToday(childID, course);
        }
        Map<String, Object> state = courseState(childID, course.id);
        return Reply.ok(Json.of("childID", childID, "courseID", course.id, "course", state, "state", state));
    }

    private static long parseLong(String text) {
        try { return Long.parseLong(text); } catch (NumberFormatException bad) { return -1; }
    }

    /** Whole bytes, or one "bytes=A-B" range with 206, Content-Range and the quoted hash as ETag. */
    private static Reply bytes(Call call, byte[] data, String type, String hash) {
        String range = call.header("Range");
        if (range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            long start = parseLong(bounds[0]);
            long end = bounds.length > 1 && !bounds[1].isEmpty() ? parseLong(bounds[1]) : data.length - 1;
            if (start < 0 || end < start || start >= data.length) {
                return new Reply(416, new byte[0], type).header("Content-Range", "bytes */" + data.length);
            }
            end = Math.min(end, data.length - 1);
            byte[] slice = java.util.Arrays.copyOfRange(data, (int) start, (int) end + 1);
            return new Reply(206, slice, type).header("Content-Range", "bytes " + start + "-" + end + "/" + data.length)
                .header("ETag", "\"" + hash + "\"");
        }
        return new Reply(200, data, type).header("ETag", "\"" + hash + "\"");
    }

    // ---------------------------------------------------------------- tasks

    private Reply createTask(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        String courseID = Json.str(call.body, "courseID");
        CourseLibrary.Course course = enrolledCourse(childID, courseID);
        if (course == null) return Reply.error(404, "course_not_enrolled", "这门课程还没有加入。");
        String kind;
        switch (call.path) {
            case "review-tasks": kind = "review"; break;
            case "speedrun-tasks": kind = "speedrun"; break;
            case "vocabulary-tasks": return vocabulary.task(call, childID, course);
            default: kind = "formal";
        }
        String lessonID = Json.str(call.body, "lessonID");
        List<Map<String, Object>> grading = new ArrayList<>();
        String lessonTitle = "";
        if (kind.equals("formal")) {
            Map<String, Object> lesson = course.lesson(lessonID);
            if (lesson == null) return Reply.error(404, "lesson_not_found", "没有找到这节课。");
            lessonTitle = Json.str(lesson, "title");
            for (Map<String, Object> q : lessonQuestions(childID, courseID, lesson)) grading.add(Json.copy(q));
        } else if (kind.equals("review")) {
            grading.addAll(reviewQuestions(childID, course));
            if (grading.isEmpty()) return Reply.error(409, "review_empty", "还没有需要复习的错题。");
            lessonTitle = "错题复习";
        } else {
            Map<String, Object> status = Json.obj(courseState(childID, courseID), "speedrunStatus");
            if (!Json.bool(status, "available")) return Reply.error(409, "speedrun_unavailable", "速通挑战还没有开放。");
            List<String> unlocked = Json.strings(courseState(childID, courseID), "unlockedLessonIDs");
            for (Map<String, Object> q : speedrunQuestions(childID, speedrunCandidates(childID, course, unlocked), courseID)) grading.add(Json.copy(q));
            lessonTitle = "速通挑战";
        }
        String day = LearningServiceStandIn.today();
        // An open round of the same course, lesson and kind today is handed back instead of a new one.
        for (TaskRound round : childTasks(childID)) {
            Map<String, Object> task = round.task;
            if (Json.str(task, "courseID").equals(courseID) && Json.str(task, "kind").equals(kind)
                && (!kind.equals("formal") || Json.str(task, "lessonID").equals(lessonID))
                && Json.str(task, "day").equals(day) && !"complete".equals(Json.str(task, "phase"))) {
                if (Json.bool(call.body, "localGrading")) task.put("bufferedAnswers", true);
                return Reply.ok(view(round));
            }
        }
        TaskRound round = newRound(childID, course, kind, lessonID, lessonTitle, grading, Json.bool(call.body, "localGrading"));
        if (!Json.str(call.body, "challengeGroupID").isEmpty()) round.task.put("challengeGroupID", Json.str(call.body, "challengeGroupID"));
        if (kind.equals("speedrun")) round.task.put("speedrunAttempt", 1L);
        return Reply.ok(view(round));
    }

    /** A new round of [grading] for the child, kept with the family's other rounds. */
    TaskRound newRound(String childID, CourseLibrary.Course course, String kind, String lessonID, String lessonTitle,
                       List<Map<String, Object>> grading, boolean local) {
        String courseID = course.id;
        List<Object> ids = new ArrayList<>();
        List<Object> questions = new ArrayList<>();
        List<Object> gradingQuestions = new ArrayList<>();
        for (Map<String, Object> q : grading) {
            ids.add(Json.str(q, "id"));
            Map<String, Object> shown = Json.copy(q);
            shown.remove("answer");
            shown.remove("explanation");
            questions.add(shown);
            Map<String, Object> graded = Json.of("id", Json.str(q, "id"), "type", Json.str(q, "type"),
                "options", Json.arr(q, "options"), "answer", Json.obj(q, "answer"), "explanation", Json.str(q, "explanation"));
            // The app grades a buffered answer by these too: a structured answer, a math answer, an answer input's profile.
            for (String key : List.of("interaction", "math", "answerInput")) if (q.containsKey(key)) graded.put(key, Json.copy(Json.cast(q.get(key))));
            gradingQuestions.add(graded);
        }
        // The round carries the course materials its questions name.
        Set<String> materialIDs = new LinkedHashSet<>();
        for (Map<String, Object> q : grading) materialIDs.addAll(Json.strings(q, "materialIDs"));
        List<Object> materials = new ArrayList<>();
        for (Map<String, Object> material : Json.objects(course.publicPackage, "materials")) {
            if (materialIDs.contains(Json.str(material, "id"))) materials.add(Json.copy(material));
        }
        String id = "task-" + service.token(8);
        Map<String, Object> task = Json.of(
            "id", id, "childID", childID, "courseID", courseID, "version", course.version,
            "kind", kind, "lessonID", lessonID, "lessonTitle", lessonTitle, "day", LearningServiceStandIn.today(),
            "questionIDs", ids, "questions", questions,
            "gradingQuestions", gradingQuestions,
            "bufferedAnswers", local,
            "materials", materials, "revision", 0L, "phase", "first", "results", new ArrayList<>(),
            "points", Json.NULL, "settledPoints", Json.NULL, "submittedCount", 0L, "roundCount", (long) ids.size(),
            "currentQuestionID", ids.isEmpty() ? Json.NULL : ids.get(0), "canMakeup", false,
            "firstComplete", false, "makeupStarted", false, "createdAt", LearningServiceStandIn.now());
        TaskRound round = new TaskRound(task, grading, scoring(childID, courseID, grading), speedrunPay(childID, courseID, grading));
        service.tasks.put(id, round);
        service.taskFamilies.put(id, account.familyID);
        return round;
    }

    private TaskRound ownTask(String id) {
        TaskRound round = service.tasks.get(id);
        if (round == null || !account.familyID.equals(service.taskFamilies.get(id))) return null;
        return round;
    }

    private Reply task(Call call, String[] parts) {
        TaskRound round = ownTask(parts[1]);
        if (round == null) return Reply.error(404, "task_not_found", "没有找到这轮题目。");
        String action = parts.length > 2 ? parts[2] : "";
        switch (action) {
            case "": case "enter":
                // Entering with local grading switches the round to answers graded on the device.
                if (action.equals("enter") && Json.bool(call.body, "localGrading")) round.task.put("bufferedAnswers", true);
                return Reply.ok(view(round));
            case "answers": {
                long revision = call.body.containsKey("revision") ? Json.num(call.body, "revision") : -1;
                if (revision != Json.num(round.task, "revision")) {
                    return Reply.error(409, "revision_conflict", "进度已变化，请刷新后继续。");
                }
                String failure = answer(round, call.body);
                if (failure != null) return Reply.error(409, failure, "本题已作答或答案无效，请返回未答题。");
                return Reply.ok(view(round));
            }
            case "makeup":
                if (!round.makeup()) return Reply.error(409, "makeup_unavailable", "这轮没有可补答的错题。");
                return Reply.ok(view(round));
            default:
                return notFound();
        }
    }

    private String answer(TaskRound round, Map<String, Object> submission) {
        String operationID = Json.str(submission, "operationID");
        if (round.applied(operationID)) return null;
        Map<String, Object> answer = Json.obj(submission, "answer");
        String failure = round.answer(operationID, Json.str(submission, "questionID"), answer == null ? Json.of() : answer,
            Json.bool(submission, "reveal"), LearningServiceStandIn.today(), LearningServiceStandIn.now());
        if (failure == null && "complete".equals(Json.str(round.task, "phase"))) settle(round);
        if (failure == null) noteMistake(round, Json.str(submission, "questionID"));
        if (failure == null) noteKnowledge(Json.str(round.task, "childID"), Json.str(round.task, "courseID"), Json.str(submission, "questionID"));
        return failure;
    }

    /**
     * The child's progress on the knowledge point and skill of an answered question, put on the
     * learning feed: the days answered, the latest answer and whether it was right, and when it is
     * due again (at once after a wrong answer, a day later after a right one); from every challenge,
     * makeup and practice answer to them in this course.
     */
    private void noteKnowledge(String childID, String courseID, String questionID) {
        CourseLibrary.Course course = service.library.courses.get(courseID);
        Map<String, Object> asked = course == null ? null : course.question(questionID);
        if (asked == null) return;
        String point = Json.str(asked, "knowledgePointID") + "/" + Json.str(asked, "skill");
        java.util.TreeMap<Long, Boolean> answers = new java.util.TreeMap<>();
        for (TaskRound round : childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(courseID)) continue;
            for (Map<String, Object> result : round.results()) {
                Map<String, Object> question = course.question(Json.str(result, "questionID"));
                if (question == null || !point.equals(Json.str(question, "knowledgePointID") + "/" + Json.str(question, "skill"))) continue;
                answers.put(instant(Json.str(result, "answeredAt")), Json.bool(result, "firstCorrect"));
                if (result.containsKey("makeupCorrect")) answers.put(instant(Json.str(result, "makeupAnsweredAt")), Json.bool(result, "makeupCorrect"));
            }
        }
        for (Map<String, Object> event : account.events.getOrDefault(childID, List.of())) {
            Map<String, Object> question = Json.str(event, "courseID").equals(courseID) ? course.question(Json.str(event, "questionID")) : null;
            if (question == null || !point.equals(Json.str(question, "knowledgePointID") + "/" + Json.str(question, "skill"))) continue;
            answers.put(instant(Json.str(event, "occurredAt")), Json.bool(event, "correct"));
        }
        answers.remove(0L);
        if (answers.isEmpty()) return;
        Set<String> days = new java.util.TreeSet<>();
        // successfulDays: the days with a right answer since the latest wrong one (which resets it), as the app counts them.
        long successfulDays = 0;
        String lastSuccessfulDay = null;
        for (Map.Entry<Long, Boolean> at : answers.entrySet()) {
            String day = java.time.Instant.ofEpochMilli(at.getKey()).atZone(LearningServiceStandIn.SHANGHAI).toLocalDate().toString();
            days.add(day);
            if (!at.getValue()) { successfulDays = 0; lastSuccessfulDay = null; }
            else if (!day.equals(lastSuccessfulDay)) { successfulDays++; lastSuccessfulDay = day; }
        }
        java.time.Instant last = java.time.Instant.ofEpochMilli(answers.lastKey());
        boolean correct = answers.lastEntry().getValue();
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        account.feed.computeIfAbsent(childID, k -> new ArrayList<>()).add(Json.of("courseID", courseID,
            "key", "knowledge:" + courseID + ":" + point, "json", Json.write(Json.of("kind", "knowledge",
                "knowledgePointID", Json.str(asked, "knowledgePointID"), "skill", Json.str(asked, "skill"),
                "dueAt", (correct ? last.plus(java.time.Duration.ofDays(1)) : last).atZone(LearningServiceStandIn.SHANGHAI).format(format),
                "lastPracticedAt", last.atZone(LearningServiceStandIn.SHANGHAI).format(format), "lastCorrect", correct,
                "days", new ArrayList<Object>(days), "successfulDays", successfulDays,
                "lastSuccessfulDay", lastSuccessfulDay))));
    }

    /**
     * The mistake notebook's entry for the knowledge point and skill of an answered question, put on
     * the learning feed when any of the child's answers to them in this course was wrong: every
     * first and makeup answer to them in order, the latest wrong question, its status.
     */
    private void noteMistake(TaskRound answered, String questionID) {
        String childID = Json.str(answered.task, "childID");
        CourseLibrary.Course course = service.library.courses.get(Json.str(answered.task, "courseID"));
        Map<String, Object> asked = course == null ? null : course.question(questionID);
        if (asked == null) return;
        String point = Json.str(asked, "knowledgePointID") + "/" + Json.str(asked, "skill");
        List<Map<String, Object>> history = new ArrayList<>();
        Map<String, Object> wrong = null;
        TaskRound wrongRound = null;
        for (TaskRound round : childTasks(childID)) {
            if (!Json.str(round.task, "courseID").equals(course.id)) continue;
            for (Map<String, Object> result : round.results()) {
                Map<String, Object> question = course.question(Json.str(result, "questionID"));
                if (question == null || !point.equals(Json.str(question, "knowledgePointID") + "/" + Json.str(question, "skill"))) continue;
                String id = Json.str(round.task, "id") + ":" + Json.str(question, "id");
                history.add(attempt("first:" + id, Json.str(result, "answeredAt"), question, Json.obj(result, "firstAnswer"), Json.bool(result, "firstCorrect"), false));
                if (!Json.bool(result, "firstCorrect")) { wrong = question; wrongRound = round; }
                if (Json.obj(result, "makeupAnswer") != null) {
                    history.add(attempt("makeup:" + id, Json.str(result, "makeupAnsweredAt"), question, Json.obj(result, "makeupAnswer"), Json.bool(result, "makeupCorrect"), true));
                }
            }
        }
        if (wrong == null) return;
        history.sort((a, b) -> Json.str(a, "at").compareTo(Json.str(b, "at")));
        Map<String, Object> first = null, last = null, latest = history.get(history.size() - 1);
        long wrongCount = 0, streak = 0;
        for (Map<String, Object> item : history) {
            if (Json.bool(item, "correct")) { streak++; continue; }
            if (first == null) first = item;
            last = item;
            wrongCount++;
            streak = 0;
        }
        String status = latest == first ? "pending" : streak >= 3 ? "solid" : Json.bool(latest, "correct") ? "working" : "stuck";
        String at = Json.str(last, "at");
        Map<String, Object> mistake = Json.of("id", course.id + ":" + point, "courseID", course.id, "version", course.version,
            "question", Json.copy(wrong), "materials", new ArrayList<>(), "lessonID", Json.str(wrongRound.task, "lessonID"),
            "lessonTitle", Json.str(wrongRound.task, "lessonTitle"),
            "firstWrongAt", Json.str(first, "at"), "firstWrongDay", Json.str(first, "day"), "lastWrongAt", at, "lastWrongDay", Json.str(last, "day"),
            "notebook", Json.of("status", status, "correctStreak", Math.min(streak, 3), "firstWrongID", Json.str(first, "id"),
                "firstWrongAt", Json.str(first, "at"), "lastIndependentWrongAt", at, "attemptCount", (long) history.size(),
                "wrongCount", wrongCount, "countsComplete", true),
            "history", new ArrayList<Object>(history.subList(Math.max(0, history.size() - 5), history.size())));
        account.feed.computeIfAbsent(childID, k -> new ArrayList<>()).add(Json.of("courseID", course.id,
            "key", "mistake:" + course.id + ":" + point, "json", Json.write(Json.of("kind", "mistake", "mistake", mistake))));
    }

    /** One answer as the notebook lists it: what was answered, what was right. */
    private static Map<String, Object> attempt(String id, String at, Map<String, Object> question, Map<String, Object> answer, boolean correct, boolean makeup) {
        String response = Json.str(answer, "text");
        if (!"text".equals(Json.str(question, "type"))) {
            List<String> labels = new ArrayList<>();
            for (String option : Json.strings(answer, "optionIDs")) {
                for (Map<String, Object> item : Json.objects(question, "options")) if (Json.str(item, "id").equals(option)) labels.add(Json.str(item, "text"));
            }
            response = String.join("wordOrder".equals(Json.str(question, "type")) ? " " : "、", labels);
        }
        return Json.of("id", id, "at", at, "day", at.length() >= 10 ? at.substring(0, 10) : "", "correct", correct, "isMakeup", makeup,
            "kind", "challenge", "prompt", Json.str(question, "prompt"), "responseText", response.isEmpty() ? "未作答" : response,
            "correctText", TaskRound.correctText(question), "explanation", Json.str(question, "explanation"));
    }

    /** Puts a completed round's points on the child's reward ledger once per phase. */
    private void settle(TaskRound round) {
        String childID = Json.str(round.task, "childID");
        String key = Json.str(round.task, "id") + ":" + Json.num(round.task, "revision");
        List<Map<String, Object>> entries = account.ledger.computeIfAbsent(childID, k -> new ArrayList<>());
        long already = 0;
        for (Map<String, Object> entry : entries) {
            if (Json.str(entry, "taskID").equals(Json.str(round.task, "id"))) already += Json.num(entry, "points");
        }
        long delta = points(round) - already;
        if (delta == 0) return;
        entries.add(Json.of("id", "ledger-" + service.token(6), "kind", delta > 0 ? "earn" : "withdraw", "taskID", Json.str(round.task, "id"),
            "courseID", Json.str(round.task, "courseID"), "title", Json.str(round.task, "lessonTitle"),
            "points", delta, "occurredAt", LearningServiceStandIn.now(), "key", key));
    }

    private Reply answerBatch(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        Map<String, TaskRound> touched = new LinkedHashMap<>();
        List<Object> outcomes = new ArrayList<>();
        for (Map<String, Object> item : Json.objects(call.body, "answers")) {
            TaskRound round = ownTask(Json.str(item, "taskID"));
            if (round == null || !Json.str(round.task, "childID").equals(childID)) {
                return Reply.error(409, "task_retired", "这轮题目已不可用。");
            }
            Map<String, Object> submission = Json.obj(item, "submission");
            String failure = answer(round, submission == null ? Json.of() : submission);
            outcomes.add(Json.of("taskID", Json.str(item, "taskID"), "operationID", Json.str(submission, "operationID"),
                "accepted", failure == null, "code", failure == null ? Json.NULL : failure));
            touched.put(Json.str(item, "taskID"), round);
        }
        List<Object> views = new ArrayList<>();
        for (TaskRound round : touched.values()) views.add(view(round));
        return Reply.ok(Json.of("format", "answerResults@1", "tasks", views, "results", outcomes));
    }

    private Reply choices(Call call) {
        String childID = childOf(call);
        CourseLibrary.Course course = enrolledCourse(childID, Json.str(call.body, "courseID"));
        if (course == null) return Reply.error(404, "course_not_enrolled", "这门课程还没有加入。");
        Map<String, Object> lesson = course.lesson(Json.str(call.body, "lessonID"));
        if (lesson == null) return Reply.error(404, "lesson_not_found", "没有找到这节课。");
        String taskID = "";
        long version = course.version;
        for (TaskRound round : childTasks(childID)) {
            if (Json.str(round.task, "courseID").equals(course.id) && Json.str(round.task, "lessonID").equals(Json.str(lesson, "id"))
                && Json.str(round.task, "day").equals(LearningServiceStandIn.today())) { taskID = Json.str(round.task, "id"); version = Json.num(round.task, "version"); }
        }
        // The round's questions and points as a new round of the lesson takes them (the family's limit and scoring).
        List<Map<String, Object>> questions = lessonQuestions(childID, course.id, lesson);
        return Reply.ok(Json.of("courseID", course.id, "lessonID", Json.str(lesson, "id"), "version", version, "choices", List.of(Json.of(
            "id", "", "title", Json.str(lesson, "title"), "questionCount", (long) questions.size(),
            "maximum", total(scoring(childID, course.id, questions)), "taskID", taskID))));
    }

    // ---------------------------------------------------------------- practice events and sync

    private Reply learningEvents(List<Map<String, Object>> events) {
        for (Map<String, Object> event : events) {
            String childID = Json.str(event, "childID");
            if (child(childID) == null) return Reply.error(400, "child_not_found", "没有找到这个学员。");
            List<Map<String, Object>> stored = account.events.computeIfAbsent(childID, k -> new ArrayList<>());
            boolean seen = stored.stream().anyMatch(e -> Json.str(e, "operationID").equals(Json.str(event, "operationID")));
            if (seen) continue;
            Map<String, Object> copy = Json.copy(event);
            CourseLibrary.Course course = service.library.courses.get(Json.str(event, "courseID"));
            Map<String, Object> question = course == null ? null : course.question(Json.str(event, "questionID"));
            if (question != null) {
                Map<String, Object> answer = Json.obj(event, "answer");
                copy.put("correct", TaskRound.correct(question, Json.str(answer, "text"), Json.strings(answer, "optionIDs")));
                copy.put("knowledgePointID", Json.str(question, "knowledgePointID"));
            }
            copy.put("receivedAt", LearningServiceStandIn.now());
            stored.add(copy);
            account.feed.computeIfAbsent(childID, k -> new ArrayList<>()).add(Json.of("courseID", Json.str(copy, "courseID"),
                "key", "practice:" + Json.str(copy, "operationID"), "json", Json.write(Json.of(
                "kind", "practice", "questionID", Json.str(copy, "questionID"), "correct", Json.bool(copy, "correct"),
                "knowledgePointID", Json.str(copy, "knowledgePointID"), "occurredAt", Json.str(copy, "occurredAt")))));
            noteKnowledge(childID, Json.str(copy, "courseID"), Json.str(copy, "questionID"));
        }
        return Reply.ok(Json.of("saved", true, "count", (long) events.size()));
    }

    private Reply activity(Call call) {
        List<Map<String, Object>> records = Json.objects(call.body, "records");
        for (Map<String, Object> record : records) {
            account.activity.computeIfAbsent(Json.str(record, "childID"), k -> new ArrayList<>()).add(Json.copy(record));
        }
        return Reply.ok(Json.of("saved", true, "count", (long) records.size()));
    }

    private Reply learningSync(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        String courseID = Json.str(call.body, "courseID");
        CourseLibrary.Course course = enrolledCourse(childID, courseID);
        if (course == null) return Reply.error(404, "course_not_enrolled", "这门课程还没有加入。");
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> event : account.events.getOrDefault(childID, List.of())) {
            if (Json.str(event, "courseID").equals(courseID)) events.add(event);
        }
        List<Map<String, Object>> feed = new ArrayList<>();
        for (Map<String, Object> change : account.feed.getOrDefault(childID, List.of())) {
            if (Json.str(change, "courseID").equals(courseID)) feed.add(change);
        }
        long since = Json.num(call.body, "since");
        long cursor = Json.num(call.body, "cursor");
        List<Object> entries = new ArrayList<>();
        for (int i = (int) Math.max(since, 0) + (int) cursor; i < feed.size(); i++) {
            entries.add(Json.of("key", Json.str(feed.get(i), "key"), "json", Json.str(feed.get(i), "json")));
        }
        List<Object> receipts = new ArrayList<>();
        for (Map<String, Object> operation : Json.objects(call.body, "operations")) {
            String id = Json.str(operation, "id");
            boolean covered = events.stream().anyMatch(e -> Json.str(e, "operationID").equals(id));
            receipts.add(Json.of("id", id, "status", covered ? "covered" : "pending"));
        }
        return Reply.ok(Json.of(
            "format", "learningSync@1", "childID", childID, "courseID", courseID,
            "version", enrolled(childID).get(courseID), "generation", generation(childID, courseID), "revision", (long) feed.size(),
            "since", since, "cursor", cursor, "nextCursor", Json.NULL, "entries", entries, "receipts", receipts,
            "serverTime", LearningServiceStandIn.now()));
    }

    /**
     * learning-position: keeps the latest challenge position per context. A position sent at the
     * stored revision is taken and saved one revision higher; an older one is refused with the
     * stored position; a resent operation gets the position it saved.
     */
    private Reply position(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        Map<String, Object> position = Json.obj(call.body, "position");
        if (position == null || Json.str(position, "contextID").isEmpty()) return Reply.error(400, "invalid_position", "位置不完整。");
        String key = childID + "|" + Json.str(position, "contextID");
        Map<String, Object> stored = account.positions.get(key);
        String operationID = Json.str(call.body, "operationID");
        if (stored != null && !operationID.isEmpty() && operationID.equals(Json.str(stored, "operationID"))) {
            return Reply.ok(Json.of("accepted", true, "position", stored));
        }
        long revision = Json.num(position, "revision");
        if (stored != null && Json.num(stored, "revision") > revision) {
            return Reply.ok(Json.of("accepted", false, "position", stored));
        }
        Map<String, Object> saved = Json.copy(position);
        saved.put("revision", revision + 1);
        saved.put("operationID", operationID);
        saved.put("savedAt", LearningServiceStandIn.now());
        account.positions.put(key, saved);
        return Reply.ok(Json.of("accepted", true, "position", saved));
    }

    // ---------------------------------------------------------------- points and rewards

    private long balance(String childID) {
        long sum = 0;
        for (Map<String, Object> entry : account.ledger.getOrDefault(childID, List.of())) sum += Json.num(entry, "points");
        return sum;
    }

    /** The reward state the app reads: points, offers, orders and the connected device hooks. */
    private Map<String, Object> rewardState(String childID) {
        List<Object> devices = new ArrayList<>();
        for (Map<String, Object> hook : account.hooks.values()) if (!Json.str(hook, "deviceID").isEmpty()) devices.add(hook);
        Map<String, Object> board = account.hooks.get("");
        return Json.of("childID", childID, "availablePoints", balance(childID),
            "offers", new ArrayList<>(account.offers.getOrDefault(childID, List.of())),
            "orders", new ArrayList<>(account.orders.getOrDefault(childID, List.of())),
            "hook", board == null ? Json.NULL : board, "hookDevices", devices,
            "supportsHookRedemption", true, "supportsNetTimeRedemption", false,
            "supportsAppTimeRedemption", true, "supportsAppTimeSelectionUpdate", true, "supportsAppTimeRecovery", true,
            "serverTime", LearningServiceStandIn.now());
    }

    private Reply rewards(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        return Reply.ok(rewardState(childID));
    }

    private Reply ledger(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        List<Map<String, Object>> all = new ArrayList<>(account.ledger.getOrDefault(childID, List.of()));
        java.util.Collections.reverse(all);
        String kind = call.q("kind"), range = call.q("range");
        String since = "";
        LocalDate today = LocalDate.parse(LearningServiceStandIn.today());
        if (range.equals("week")) since = today.minusDays(today.getDayOfWeek().getValue() - 1).toString();
        if (range.equals("month")) since = today.withDayOfMonth(1).toString();
        if (range.equals("today")) since = LearningServiceStandIn.today();
        List<Object> entries = new ArrayList<>();
        // Earned and spent points in all and in the range (a refund takes back what was spent).
        long[] earned = new long[2], spent = new long[2];
        for (Map<String, Object> entry : all) {
            boolean kindMatches = kind.isEmpty() || kind.equals("all") || kind.equals(Json.str(entry, "kind"))
                || kind.equals("earn") && Json.num(entry, "points") > 0 || kind.equals("spend") && Json.num(entry, "points") < 0;
            boolean inRange = Json.str(entry, "occurredAt").compareTo(since) >= 0;
            long points = Json.num(entry, "points");
            boolean refund = "refund".equals(Json.str(entry, "kind"));
            for (int i = 0; i < (inRange ? 2 : 1); i++) {
                if (refund || points < 0) spent[i] -= points; else earned[i] += points;
            }
            if (kindMatches && inRange) {
                Map<String, Object> shown = Json.copy(entry);
                shown.put("day", shanghaiDay(Json.str(entry, "occurredAt")));
                // The app signs an entry by its kind ("+" earned, "−" otherwise) before the points.
                shown.put("points", Math.abs(points));
                // The order as it stands now, whose status (an App time's receipts among it) the app shows.
                Map<String, Object> order = rewardOrder(childID, Json.str(entry, "orderID"));
                if (order != null) shown.put("order", Json.copy(order));
                entries.add(shown);
            }
        }
        return Reply.ok(Json.of("childID", childID, "range", range, "kind", kind, "entries", entries,
            "earnedPoints", earned[0], "spentPoints", spent[0], "rangeEarnedPoints", earned[1], "rangeSpentPoints", spent[1],
            "nextCursor", Json.NULL, "availablePoints", balance(childID), "serverTime", LearningServiceStandIn.now()));
    }

    private Map<String, Object> offer(String childID, String id) {
        for (Map<String, Object> item : account.offers.getOrDefault(childID, List.of())) if (Json.str(item, "id").equals(id)) return item;
        return null;
    }

    private Map<String, Object> rewardOrder(String childID, String id) {
        for (Map<String, Object> item : account.orders.getOrDefault(childID, List.of())) if (Json.str(item, "id").equals(id)) return item;
        return null;
    }

    /**
     * Creates an offer (revision 0) or changes one at the revision it was read. An App time offer
     * keeps its appTime (the device and the control on it that the app prepared); a reconnect's
     * appTimeRecovery (the selection it replaces) is not kept.
     */
    private Reply offers(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        if (!"POST".equals(call.method)) return Reply.ok(rewardState(childID));
        String id = Json.str(call.body, "id");
        String title = Json.str(call.body, "title").trim();
        long cost = Json.num(call.body, "cost");
        if (!id.matches("[a-zA-Z0-9-]{1,64}") || title.isEmpty() || title.length() > 60 || cost <= 0) {
            return Reply.error(400, "invalid_offer", "请填写奖励名称和所需积分。");
        }
        Map<String, Object> existing = offer(childID, id);
        long revision = Json.num(call.body, "revision");
        if (existing == null && revision != 0 || existing != null && Json.num(existing, "revision") != revision) {
            return Reply.error(409, existing == null ? "reward_deleted" : "revision_conflict", "奖励已在别处修改，请更新后重试。");
        }
        Map<String, Object> offer = Json.copy(call.body);
        offer.remove("childID");
        offer.remove("appTimeRecovery");
        offer.put("title", title);
        offer.put("revision", revision + 1);
        offer.put("enabled", !call.body.containsKey("enabled") || Json.bool(call.body, "enabled"));
        offer.put("updatedAt", LearningServiceStandIn.now());
        List<Map<String, Object>> list = account.offers.computeIfAbsent(childID, k -> new ArrayList<>());
        if (existing == null) list.add(offer); else list.set(list.indexOf(existing), offer);
        return Reply.ok(rewardState(childID));
    }

    /** The order takes the operation ID as its id, so a resent redeem finds the same order. */
    private Reply redeem(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        String operationID = Json.str(call.body, "operationID");
        for (Map<String, Object> order : account.orders.getOrDefault(childID, List.of())) {
            if (Json.str(order, "id").equals(operationID)) return Reply.ok(rewardState(childID));
        }
        Map<String, Object> offer = offer(childID, Json.str(call.body, "offerID"));
        if (offer == null) return Reply.error(404, "reward_deleted", "这项奖励已删除。");
        if (Json.num(offer, "revision") != Json.num(call.body, "revision")) return Reply.error(409, "revision_conflict", "奖励已修改，请更新后重试。");
        if (!Json.bool(offer, "enabled")) return Reply.error(409, "reward_disabled", "这项奖励暂停兑换。");
        if (operationID.isEmpty()) return Reply.error(400, "operation_required", "请重试兑换。");
        long quantity = Math.max(1, Json.num(call.body, "quantity"));
        long cost = Json.num(offer, "cost") * quantity;
        if (balance(childID) < cost) return Reply.error(409, "insufficient_points", "积分不够。");
        Map<String, Object> appTime = Json.obj(offer, "appTime");
        if (appTime != null && (!Json.str(appTime, "deviceID").equals(Json.str(call.body, "deviceID"))
            || !Json.str(appTime, "controlID").equals(Json.str(call.body, "controlID")))) {
            return Reply.error(409, "app_time_device", "请在设置这项奖励的设备上兑换。");
        }
        Map<String, Object> order = Json.of("id", operationID, "offerID", Json.str(offer, "id"),
            "title", Json.str(offer, "title"), "symbol", Json.str(offer, "symbol"), "cost", cost, "quantity", quantity,
            "status", "pending", "createdAt", LearningServiceStandIn.now());
        if (appTime != null) {
            // The App time runs from now for its minutes; the device reports it with app-receipt.
            long minutes = Json.num(appTime, "minutes") * quantity;
            order.put("appTime", Json.copy(appTime));
            order.put("appDelivery", Json.of("deviceID", Json.str(appTime, "deviceID"), "controlID", Json.str(appTime, "controlID"),
                "deviceName", Json.str(appTime, "deviceName"), "minutes", minutes, "status", "pending",
                "startsAt", LearningServiceStandIn.now(), "endsAt", LearningServiceStandIn.nowPlus(minutes * 60)));
        }
        account.orders.computeIfAbsent(childID, k -> new ArrayList<>()).add(order);
        account.ledger.computeIfAbsent(childID, k -> new ArrayList<>()).add(Json.of("id", "ledger-" + service.token(6),
            "kind", "redeem", "orderID", operationID, "title", Json.str(offer, "title"), "points", -cost,
            "occurredAt", LearningServiceStandIn.now()));
        return Reply.ok(rewardState(childID));
    }

    /** rewards/offers/ID/delete, rewards/orders/ID/resolve and the device hook actions. */
    private Reply rewardAction(Call call, String[] parts) {
        String childID = childOf(call);
        if (parts.length == 3 && parts[1].equals("hook")) return hook(call, parts[2]);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        if (parts.length == 4 && parts[1].equals("offers") && parts[3].equals("delete")) {
            Map<String, Object> offer = offer(childID, parts[2]);
            if (offer == null) return Reply.error(404, "reward_deleted", "这项奖励已删除。");
            if (Json.num(offer, "revision") != Json.num(call.body, "revision")) return Reply.error(409, "revision_conflict", "奖励已修改，请更新后重试。");
            account.offers.get(childID).remove(offer);
            return Reply.ok(rewardState(childID));
        }
        if (parts.length == 4 && parts[1].equals("orders") && parts[3].equals("resolve")) {
            String status = Json.str(call.body, "status");
            if (!status.equals("fulfilled") && !status.equals("cancelled")) return Reply.error(400, "invalid_status", "请选择已兑现或取消。");
            for (Map<String, Object> order : account.orders.getOrDefault(childID, List.of())) {
                if (!Json.str(order, "id").equals(parts[2])) continue;
                if (!"pending".equals(Json.str(order, "status"))) return Reply.error(409, "order_resolved", "这笔兑换已处理。");
                order.put("status", status);
                order.put("resolvedAt", LearningServiceStandIn.now());
                if (status.equals("cancelled")) {
                    account.ledger.computeIfAbsent(childID, k -> new ArrayList<>()).add(Json.of("id", "ledger-" + service.token(6),
                        "kind", "refund", "orderID", parts[2], "title", Json.str(order, "title"), "points", Json.num(order, "cost"),
                        "occurredAt", LearningServiceStandIn.now()));
                }
                return Reply.ok(rewardState(childID));
            }
            return Reply.error(404, "order_not_found", "没有找到这笔兑换。");
        }
        if (parts.length == 4 && parts[1].equals("orders") && parts[3].equals("app-receipt")) return appReceipt(call, childID, parts[2]);
        return Reply.error(404, "not_supported", "本地服务没有这项奖励功能。");
    }

    /**
     * rewards/orders/ID/app-receipt: the device that holds the App time reports its lease's phase
     * (applied, expired, revoked, or notApplied: never opened, the points go back).
     */
    private Reply appReceipt(Call call, String childID, String orderID) {
        Map<String, Object> order = rewardOrder(childID, orderID);
        Map<String, Object> delivery = Json.obj(order, "appDelivery");
        if (delivery == null) return Reply.error(404, "order_not_found", "没有找到这笔兑换。");
        if (!Json.str(delivery, "deviceID").equals(Json.str(call.body, "deviceID"))
            || !Json.str(delivery, "controlID").equals(Json.str(call.body, "controlID"))) {
            return Reply.error(409, "app_time_device", "这笔 App 时间属于另一台设备。");
        }
        String phase = Json.str(call.body, "phase");
        String status = phase.equals("notApplied") ? "cancelled" : phase;
        if (!List.of("applied", "expired", "revoked", "cancelled").contains(status)) return Reply.error(400, "invalid_phase", "无法识别的回执。");
        String was = Json.str(delivery, "status");
        if (!was.equals(status)) {
            delivery.put("status", status);
            delivery.put("updatedAt", LearningServiceStandIn.now());
            order.put("status", status.equals("cancelled") ? "cancelled" : "fulfilled");
            if (status.equals("cancelled") && !was.equals("cancelled")) {
                account.ledger.computeIfAbsent(childID, k -> new ArrayList<>()).add(Json.of("id", "ledger-" + service.token(6),
                    "kind", "refund", "orderID", orderID, "title", Json.str(order, "title"), "points", Json.num(order, "cost"),
                    "occurredAt", LearningServiceStandIn.now()));
            }
        }
        return Reply.ok(rewardState(childID));
    }

    /** rewards/hook/instructions, endpoint and test for a self-connected device. */
    private Reply hook(Call call, String action) {
        String deviceID = Json.str(call.body, "deviceID");
        Map<String, Object> hook = account.hooks.computeIfAbsent(deviceID, key -> Json.of(
            "id", key.isEmpty() ? "" : key, "deviceID", key, "name", "", "protocol", "http", "url", "", "testedAt", "",
            "key", service.token(16), "items", new ArrayList<>()));
        switch (action) {
            case "instructions": {
                if (Json.bool(call.body, "rotate")) {
                    hook.put("key", service.token(16));
                    hook.put("testedAt", "");
                }
                if (!Json.str(call.body, "name").isEmpty()) hook.put("name", Json.str(call.body, "name"));
                String prompt = "接入说明：请让设备提供一个 http(s) 接口，接收 POST 的 JSON 兑换通知，"
                    + "请求头 Authorization: Bearer " + Json.str(hook, "key") + "，正文含 orderID、title、quantity，"
                    + "处理完成后回复 {\"ok\":true}。";
                return Reply.ok(Json.of("hook", hook, "prompt", prompt, "documentationURL", ""));
            }
            case "endpoint": {
                String url = Json.str(call.body, "url").trim();
                if (!url.isEmpty() && !url.matches("https?://[^/@#\\s]+(?::[0-9]+)?(?:/[^#\\s]*)?")) {
                    return Reply.error(400, "invalid_url", "请输入不带账号或 # 的 http／https 接口地址。");
                }
                hook.put("url", url);
                hook.put("name", Json.str(call.body, "name"));
                hook.put("testedAt", "");
                return Reply.ok(Json.of("hook", hook));
            }
            case "test":
                if (Json.str(hook, "url").isEmpty()) return Reply.ok(Json.of("ok", false, "message", "还没有保存接口地址", "hook", hook));
                // A test notice, as the instructions describe, sent to the address the parent gave.
                try {
                    java.net.http.HttpResponse<String> answer = java.net.http.HttpClient.newHttpClient().send(
                        java.net.http.HttpRequest.newBuilder(java.net.URI.create(Json.str(hook, "url")))
                            .timeout(java.time.Duration.ofSeconds(5))
                            .header("Authorization", "Bearer " + Json.str(hook, "key"))
                            .header("Content-Type", "application/json")
                            .POST(java.net.http.HttpRequest.BodyPublishers.ofString(Json.write(Json.of(
                                "orderID", "test-" + service.token(8), "title", "连接测试", "quantity", 1, "test", true))))
                            .build(),
                        java.net.http.HttpResponse.BodyHandlers.ofString());
                    if (answer.statusCode() / 100 != 2 || !Json.bool(Json.object(answer.body()), "ok")) {
                        return Reply.ok(Json.of("ok", false, "message", "设备回复 " + answer.statusCode() + "，不是 {\"ok\":true}", "hook", hook));
                    }
                } catch (Exception e) {
                    return Reply.ok(Json.of("ok", false, "message", "连不上这个地址", "hook", hook));
                }
                hook.put("testedAt", LearningServiceStandIn.now());
                return Reply.ok(Json.of("ok", true, "message", "", "hook", hook));
            default:
                return Reply.error(404, "not_supported", "本地服务没有这项设备接入功能。");
        }
    }

    // ---------------------------------------------------------------- reports

    /** The rounds and practice a child did on one day. */
    private Map<String, Object> dayMetrics(String childID, String day) {
        long tasks = 0, answered = 0, correct = 0, points = 0, practice = 0, practiceCorrect = 0;
        List<Object> timeline = new ArrayList<>();
        Set<String> courses = new LinkedHashSet<>();
        for (TaskRound round : childTasks(childID)) {
            if (!Json.str(round.task, "day").equals(day)) continue;
            List<Map<String, Object>> results = round.results();
            if (results.isEmpty()) continue;
            tasks++;
            answered += results.size();
            correct += results.stream().filter(r -> Json.bool(r, "firstCorrect")).count();
            points += points(round);
            courses.add(Json.str(round.task, "courseID"));
            timeline.add(Json.of("kind", "task", "taskID", Json.str(round.task, "id"), "courseID", Json.str(round.task, "courseID"),
                "title", Json.str(round.task, "lessonTitle"), "answeredCount", (long) results.size(),
                "correctCount", results.stream().filter(r -> Json.bool(r, "firstCorrect")).count(),
                "points", points(round), "at", Json.str(results.get(results.size() - 1), "answeredAt")));
        }
        for (Map<String, Object> event : account.events.getOrDefault(childID, List.of())) {
            if (!Json.str(event, "occurredAt").startsWith(day) && !Json.str(event, "receivedAt").startsWith(day)) continue;
            practice++;
            if (Json.bool(event, "correct")) practiceCorrect++;
            courses.add(Json.str(event, "courseID"));
        }
        return Json.of("taskCount", tasks, "answeredCount", answered, "correctCount", correct,
            "accuracy", answered == 0 ? 0L : correct * 100 / answered, "points", points,
            "practiceCount", practice, "practiceCorrectCount", practiceCorrect,
            "courseIDs", new ArrayList<>(courses), "timeline", timeline);
    }

    private boolean active(Map<String, Object> metrics) {
        return Json.num(metrics, "answeredCount") + Json.num(metrics, "practiceCount") > 0;
    }

    private Reply dailyReport(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        String day = call.q("day");
        if (!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return Reply.error(400, "invalid_day", "日期不对。");
        Map<String, Object> metrics = dayMetrics(childID, day);
        if (!active(metrics)) return Reply.ok(Json.of("childID", childID, "day", day, "state", "none"));
        List<Object> timeline = Json.arr(metrics, "timeline");
        metrics.remove("timeline");
        long answered = Json.num(metrics, "answeredCount");
        // The app reads the figures as answers, right and rate (a percentage).
        metrics.put("answers", answered);
        metrics.put("right", Json.num(metrics, "correctCount"));
        metrics.put("rate", answered == 0 ? 0.0 : Json.num(metrics, "correctCount") * 100.0 / answered);
        List<Object> insights = new ArrayList<>();
        if (answered > 0) insights.add(Json.of("kind", "accuracy", "title", headline(metrics), "text", headline(metrics)));
        List<Object> actions = new ArrayList<>();
        if (Json.num(metrics, "correctCount") < answered) actions.add(Json.of("kind", "review", "text", "把答错的题补答一遍。"));
        Map<String, Object> report = Json.of("formatVersion", 1L, "day", day, "revision", Json.num(metrics, "answeredCount") + Json.num(metrics, "practiceCount"),
            "metrics", metrics, "coverage", Json.of("courseIDs", Json.arr(metrics, "courseIDs"), "partial", false),
            "source", Json.of("kind", "answers", "generatedAt", LearningServiceStandIn.now()),
            "abilities", new ArrayList<>(), "insights", insights, "actions", actions, "timeline", timeline, "headline", headline(metrics));
        // The time on learning pages that day, from the usage the app reported.
        long stay = 0;
        Map<String, Object> summary = dailySummaries(childID, "").get(day);
        if (summary != null) for (Map<String, Object> group : Json.objects(summary, "groups")) {
            if (!"app".equals(Json.str(group, "activity"))) stay += Json.num(group, "usageMilliseconds");
        }
        report.put("staySeconds", stay / 1000);
        return Reply.ok(Json.of("childID", childID, "day", day, "state", "ready", "report", report));
    }

    /** The report's one-line summary, from the day's figures. */
    private String headline(Map<String, Object> metrics) {
        long answered = Json.num(metrics, "answeredCount");
        return answered == 0 ? "今天做了 " + Json.num(metrics, "practiceCount") + " 次练习。"
            : "今天答了 " + answered + " 道题，首答正确 " + Json.num(metrics, "correctCount") + " 道。";
    }

    private List<String> activeDays(String childID) {
        Set<String> days = new java.util.TreeSet<>(java.util.Comparator.reverseOrder());
        for (TaskRound round : childTasks(childID)) if (!round.results().isEmpty()) days.add(Json.str(round.task, "day"));
        for (Map<String, Object> event : account.events.getOrDefault(childID, List.of())) {
            String at = Json.str(event, "occurredAt");
            if (at.length() >= 10) days.add(at.substring(0, 10));
        }
        return new ArrayList<>(days);
    }

    private Reply reportHistory(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        String before = call.q("before");
        List<Object> items = new ArrayList<>();
        String next = "";
        for (String day : activeDays(childID)) {
            if (!before.isEmpty() && day.compareTo(before) >= 0) continue;
            if (items.size() == 30) { next = day; break; }
            Map<String, Object> metrics = dayMetrics(childID, day);
            metrics.remove("timeline");
            items.add(Json.of("day", day, "state", "ready", "metrics", metrics, "headline", headline(metrics),
                "revision", Json.num(metrics, "answeredCount") + Json.num(metrics, "practiceCount")));
        }
        return Reply.ok(Json.of("childID", childID, "items", items, "nextBefore", next));
    }

    /** The period report, flat as the app reads it: totals, days, and the sections asked for. */
    private Map<String, Object> period(String childID, String from, String until, boolean rewards, boolean courses, boolean points) {
        List<Object> days = new ArrayList<>();
        long answered = 0, correct = 0, earned = 0, activeDays = 0, tasks = 0;
        Map<String, long[]> perCourse = new LinkedHashMap<>();
        for (LocalDate day = LocalDate.parse(from); !day.isAfter(LocalDate.parse(until)); day = day.plusDays(1)) {
            Map<String, Object> metrics = dayMetrics(childID, day.toString());
            for (Object item : Json.arr(metrics, "timeline")) {
                Map<String, Object> entry = Json.cast(item);
                long[] sums = perCourse.computeIfAbsent(Json.str(entry, "courseID"), k -> new long[3]);
                sums[0] += Json.num(entry, "answeredCount");
                sums[1] += Json.num(entry, "correctCount");
                sums[2] += Json.num(entry, "points");
            }
            metrics.remove("timeline");
            if (active(metrics)) activeDays++;
            answered += Json.num(metrics, "answeredCount");
            correct += Json.num(metrics, "correctCount");
            earned += Json.num(metrics, "points");
            tasks += Json.num(metrics, "taskCount");
            metrics.put("day", day.toString());
            days.add(metrics);
        }
        Map<String, Object> report = Json.of("formatVersion", 1L, "childID", childID, "from", from, "until", until,
            "focus", points ? "points" : "learning",
            "totals", Json.of("activeDays", activeDays, "taskCount", tasks, "answeredCount", answered,
                "correctCount", correct, "accuracy", answered == 0 ? 0L : correct * 100 / answered, "points", earned),
            "days", days);
        if (courses) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, long[]> entry : perCourse.entrySet()) {
                CourseLibrary.Course course = service.library.courses.get(entry.getKey());
                list.add(Json.of("courseID", entry.getKey(), "title", course == null ? "" : Json.str(course.source, "title"),
                    "answeredCount", entry.getValue()[0], "correctCount", entry.getValue()[1], "points", entry.getValue()[2]));
            }
            report.put("courses", list);
        }
        if (rewards || points) {
            long spent = 0;
            List<Object> redeemed = new ArrayList<>();
            for (Map<String, Object> entry : account.ledger.getOrDefault(childID, List.of())) {
                String day = Json.str(entry, "occurredAt").length() >= 10 ? Json.str(entry, "occurredAt").substring(0, 10) : "";
                if (day.compareTo(from) < 0 || day.compareTo(until) > 0 || Json.num(entry, "points") >= 0) continue;
                spent -= Json.num(entry, "points");
                redeemed.add(Json.of("title", Json.str(entry, "title"), "points", -Json.num(entry, "points"), "day", day));
            }
            Map<String, Object> section = Json.of("earned", earned, "spent", spent, "redeemed", redeemed, "availablePoints", balance(childID));
            report.put(points ? "points" : "rewards", section);
        }
        return report;
    }

    private static boolean validRange(String from, String until) {
        return from.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && until.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && from.compareTo(until) <= 0
            && LocalDate.parse(from).plusDays(92).isAfter(LocalDate.parse(until));
    }

    private Reply periodReport(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        if (!validRange(call.q("from"), call.q("until"))) return Reply.error(400, "invalid_period", "时间段不对。");
        return Reply.ok(period(childID, call.q("from"), call.q("until"), "1".equals(call.q("rewards")),
            "1".equals(call.q("courses")), "points".equals(call.q("focus"))));
    }

    /** The Shanghai day of an ISO instant, or "" when it does not parse. */
    static String shanghaiDay(String instant) {
        try {
            return java.time.OffsetDateTime.parse(instant).atZoneSameInstant(LearningServiceStandIn.SHANGHAI).toLocalDate().toString();
        } catch (RuntimeException bad) {
            return "";
        }
    }

    /**
     * Day summaries built from the answer-activity records the app sent: answers count once per
     * operation, usage totals count only their growth between revisions.
     */
    private java.util.TreeMap<String, Map<String, Object>> dailySummaries(String childID, String course) {
        java.util.TreeMap<String, Map<String, Object>> days = new java.util.TreeMap<>();
        for (Map<String, Object> record : account.activity.getOrDefault(childID, List.of())) {
            if (!course.isEmpty() && !course.equals(Json.str(record, "courseID"))) continue;
            boolean usage = "usageTotal".equals(Json.str(record, "measurement"));
            String day = shanghaiDay(Json.str(record, usage ? "startedAt" : "submittedAt"));
            if (day.isEmpty()) continue;
            Map<String, Object> daily = days.computeIfAbsent(day, key -> Json.of("day", key, "recordIDs", new ArrayList<>(), "groups", new ArrayList<>()));
            String id = Json.str(record, "operationID");
            List<Object> recordIDs = Json.arr(daily, "recordIDs");
            long elapsed = Json.num(record, "elapsedMilliseconds");
            if (usage) {
                Map<String, Object> totals = Json.obj(daily, "usageTotals");
                if (totals == null) { totals = Json.of(); daily.put("usageTotals", totals); }
                Map<String, Object> previous = Json.obj(totals, id);
                if (previous != null && Json.num(previous, "revision") >= Json.num(record, "usageRevision")) continue;
                if (previous == null && recordIDs.contains(id)) continue;
                elapsed -= previous == null ? 0 : Json.num(previous, "milliseconds");
                if (elapsed < 0) continue;
                totals.put(id, Json.of("revision", Json.num(record, "usageRevision"), "milliseconds", Json.num(record, "elapsedMilliseconds")));
                if (!recordIDs.contains(id)) recordIDs.add(id);
            } else {
                if (recordIDs.contains(id)) continue;
                recordIDs.add(id);
            }
            Map<String, Object> group = null;
            for (Map<String, Object> candidate : Json.objects(daily, "groups")) {
                if (Json.str(candidate, "courseID").equals(Json.str(record, "courseID"))
                    && Json.str(candidate, "activity").equals(Json.str(record, "activity"))) group = candidate;
            }
            if (group == null) {
                group = Json.of("courseID", Json.str(record, "courseID"), "activity", Json.str(record, "activity"),
                    "answerCount", 0L, "elapsedMilliseconds", 0L, "taskIDs", new ArrayList<>());
                Json.arr(daily, "groups").add(group);
            }
            if (usage) {
                group.put("usageMilliseconds", Json.num(group, "usageMilliseconds") + elapsed);
            } else {
                group.put("answerCount", Json.num(group, "answerCount") + 1);
                group.put("elapsedMilliseconds", Json.num(group, "elapsedMilliseconds") + elapsed);
            }
            String started = Json.str(record, usage ? "startedAt" : "submittedAt");
            String submitted = Json.str(record, "submittedAt");
            if (!shanghaiDay(started).isEmpty() && (Json.str(group, "firstActiveAt").isEmpty() || instant(started) < instant(Json.str(group, "firstActiveAt")))) group.put("firstActiveAt", started);
            if (!shanghaiDay(submitted).isEmpty() && (Json.str(group, "lastActiveAt").isEmpty() || instant(submitted) > instant(Json.str(group, "lastActiveAt")))) group.put("lastActiveAt", submitted);
            String taskID = Json.str(record, "taskID");
            if (!taskID.isEmpty() && !Json.arr(group, "taskIDs").contains(taskID)) Json.arr(group, "taskIDs").add(taskID);
        }
        return days;
    }

    private static long instant(String text) {
        try { return java.time.OffsetDateTime.parse(text).toInstant().toEpochMilli(); } catch (RuntimeException bad) { return 0; }
    }

    /** learning-statistics: the day summaries of one day, week or month, and that period's reward figures. */
    private Reply statistics(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        String period = call.q("period");
        String day = call.q("day").isEmpty() ? LearningServiceStandIn.today() : call.q("day");
        LocalDate selected;
        try { selected = LocalDate.parse(day); } catch (RuntimeException bad) { return Reply.error(400, "invalid_day", "日期不对。"); }
        LocalDate start, end;
        switch (period) {
            case "day": start = selected; end = selected.plusDays(1); break;
            case "week": start = selected.minusDays(selected.getDayOfWeek().getValue() - 1); end = start.plusDays(7); break;
            case "month": start = selected.withDayOfMonth(1); end = start.plusMonths(1); break;
            default: return Reply.error(400, "invalid_period", "时间段不对。");
        }
        java.util.TreeMap<String, Map<String, Object>> days = dailySummaries(childID, "");
        List<Object> inRange = new ArrayList<>(days.subMap(start.toString(), end.toString()).values());
        long earned = 0, redeemed = 0;
        for (Map<String, Object> entry : account.ledger.getOrDefault(childID, List.of())) {
            String at = shanghaiDay(Json.str(entry, "occurredAt"));
            if (at.compareTo(start.toString()) < 0 || at.compareTo(end.toString()) >= 0) continue;
            if (Json.num(entry, "points") > 0 && "earn".equals(Json.str(entry, "kind"))) earned += Json.num(entry, "points");
            if ("redeem".equals(Json.str(entry, "kind"))) redeemed++;
        }
        Map<String, Object> statistics = Json.of("period", period, "start", start.toString(), "end", end.toString(),
            "earliestDay", days.isEmpty() ? Json.NULL : days.firstKey(), "dailySummaries", inRange);
        return Reply.ok(Json.of("childID", childID, "statistics", statistics,
            "rewards", Json.of("earnedPoints", earned, "redeemedMinutes", 0L, "otherRewards", redeemed)));
    }

    /** answer-activity/days: active days newest first, 30 a page, optionally for one course. */
    private Reply activityDays(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        String before = call.q("before");
        List<Map<String, Object>> matches = new ArrayList<>(dailySummaries(childID, call.q("courseID")).descendingMap().values());
        matches.removeIf(summary -> !before.isEmpty() && Json.str(summary, "day").compareTo(before) >= 0);
        List<Map<String, Object>> page = matches.subList(0, Math.min(30, matches.size()));
        List<Object> days = new ArrayList<>();
        for (Map<String, Object> summary : page) days.add(Json.str(summary, "day"));
        return Reply.ok(Json.of("childID", childID, "days", days, "summaries", new ArrayList<>(page),
            "nextBefore", matches.size() > page.size() ? Json.str(page.get(page.size() - 1), "day") : Json.NULL));
    }

    private String shareID() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8; i++) out.append(alphabet.charAt(service.random.nextInt(alphabet.length())));
        return out.toString();
    }

    /** learning-reports/share gives r/ID for a day; learning-period-reports/share gives 201 with w/ID and the stored report. */
    private Reply share(Call call) {
        String childID = childOf(call);
        if (childID == null) return Reply.error(404, "child_not_found", "没有找到这个学员。");
        boolean showName = Json.bool(call.body, "showName");
        Map<String, Object> stored;
        String path;
        if (call.path.startsWith("learning-period-reports")) {
            String from = Json.str(call.body, "from"), until = Json.str(call.body, "until");
            if (!validRange(from, until)) return Reply.error(400, "invalid_period", "时间段不对。");
            stored = period(childID, from, until, Json.bool(call.body, "rewards"), Json.bool(call.body, "courses"),
                "points".equals(Json.str(call.body, "focus")));
            path = "w/" + shareID();
        } else {
            String day = Json.str(call.body, "day");
            if (!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return Reply.error(400, "invalid_day", "日期不对。");
            stored = dayMetrics(childID, day);
            stored.put("day", day);
            path = "r/" + shareID();
        }
        stored.remove("childID");
        if (showName) stored.put("childName", Json.str(child(childID), "name"));
        account.reportShares.add(Json.of("path", path, "childID", childID, "report", stored, "createdAt", LearningServiceStandIn.now()));
        service.shares.put(path, stored);
        Map<String, Object> reply = Json.of("path", path, "report", stored);
        return call.path.startsWith("learning-period-reports") ? Reply.json(201, reply) : Reply.ok(reply);
    }

    private Reply shares(Call call) {
        String childID = childOf(call);
        long active = account.reportShares.stream().filter(s -> Json.str(s, "path").startsWith("w/")
            && (childID == null || Json.str(s, "childID").equals(childID))).count();
        return Reply.ok(Json.of("active", active));
    }

    private Reply revokeShares(Call call) {
        String childID = childOf(call);
        account.reportShares.removeIf(s -> {
            boolean match = Json.str(s, "path").startsWith("w/") && (childID == null || Json.str(s, "childID").equals(childID));
            if (match) service.shares.remove(Json.str(s, "path"));
            return match;
        });
        return Reply.ok(Json.of("active", 0L));
    }
}
