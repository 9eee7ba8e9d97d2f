/*
 * Part of the stand-in for the app's learning service (the real service can't be had here, and no
 * registry serves it). One family's sharing of the courses it made and published with other
 * families (course-shares): a course's join link, made once per operationID and revoked, the
 * families that joined with it (none joins through this service) and their removal, and the places
 * left. Every answer is the course's share state (courseID, link or null, shares, remaining).
 * Making and publishing a course needs membership, which this service does not sell: a family owns
 * none unless a test gives it one.
 */
package im.startwork.dengke.server;

import im.startwork.dengke.server.LearningServiceStandIn.Call;
import im.startwork.dengke.server.LearningServiceStandIn.Reply;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CourseShares {
    /** The families a course can be shared with; a share stopped keeps its place. */
    private static final long PLACES = 10;
    /** The courses this family made and published. */
    final Set<String> owned = new LinkedHashSet<>();
    /** courseID -> its join link ({id, joinURL}), while it works. */
    private final Map<String, Map<String, Object>> links = new LinkedHashMap<>();
    /** courseID -> the families that joined with a link ({id, familyName, joinedAt, revoked}). */
    private final Map<String, List<Map<String, Object>>> shares = new LinkedHashMap<>();
    /** The operationIDs that made a link, so a repeat makes none. */
    private final Set<String> operations = new LinkedHashSet<>();

    /** course-shares (GET: read, POST: make the link), course-shares/link/revoke, course-shares/ID/revoke. */
    Reply answer(LearningServiceStandIn service, Call call) {
        String[] parts = call.path.split("/");
        String courseID = "GET".equals(call.method) ? call.q("courseID") : Json.str(call.body, "courseID");
        boolean revoke = parts.length == 3 && parts[2].equals("revoke");
        Map<String, Object> share = null;
        if (revoke && !parts[1].equals("link")) {
            for (Map.Entry<String, List<Map<String, Object>>> course : shares.entrySet()) {
                for (Map<String, Object> each : course.getValue()) if (Json.str(each, "id").equals(parts[1])) { share = each; courseID = course.getKey(); }
            }
            if (share == null) return Reply.error(404, "share_not_found", "没有找到这个分享。");
        }
        if (!owned.contains(courseID)) return Reply.error(404, "course_not_found", "只有制作这门课程的家庭可以分享，且课程需要先发布。");
        List<Map<String, Object>> joined = shares.computeIfAbsent(courseID, key -> new ArrayList<>());
        String operation = Json.str(call.body, "operationID");
        if (parts.length == 1 && "POST".equals(call.method) && !links.containsKey(courseID) && !operations.contains(operation)) {
            if (joined.size() >= PLACES) return Reply.error(409, "share_limit_reached", "分享名额已用完，不能再生成链接。");
            operations.add(operation);
            String code = service.token(4);
            links.put(courseID, Json.of("id", code, "joinURL", "https://share.example/c/" + code));
        } else if (revoke && parts[1].equals("link")) {
            links.remove(courseID);
        } else if (share != null) {
            share.put("revoked", true);
        } else if (parts.length != 1) {
            return Reply.error(404, "not_found", "没有找到这项内容。");
        }
        return Reply.ok(Json.of("courseID", courseID, "link", links.get(courseID), "shares", joined, "remaining", PLACES - joined.size()));
    }
}
