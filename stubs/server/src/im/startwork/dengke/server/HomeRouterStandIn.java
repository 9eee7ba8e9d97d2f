/*
 * Part of the stand-in for the app's services (the real router center and home router can't be had
 * here, and no registry serves them). A plain home router on /local/v1/ (status, setup, me,
 * uplink, discovery, identify) and the router center under /v1/controllers (pairing, the list,
 * commands, software, a device's recent domains, manager invitations), enough for the router screens to
 * run. The router starts unpaired with no Wi-Fi of its own; what it reports afterwards is what
 * earlier requests set: its Wi-Fi name and password, its uplink, the family it was paired to and
 * its managers, the clients that asked who they are with their modes and rules, and the rules,
 * reset policy, status light and reboot asked for. It knows of no software newer than its own and
 * sees no traffic, so it offers no updates and reports no recent domains.
 */
package im.startwork.dengke.server;

import im.startwork.dengke.server.LearningServiceStandIn.Account;
import im.startwork.dengke.server.LearningServiceStandIn.Call;
import im.startwork.dengke.server.LearningServiceStandIn.Reply;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HomeRouterStandIn {
    private final LearningServiceStandIn service;
    private final String deviceID;
    private String familyID = "";
    private String controllerID = "";
    private String name = "家里的路由器";
    private String wifiName = "";
    private String wifiPassword = "";
    private String uplinkMode = "";
    private String uplinkWiFiName = "";
    private String uplinkState = "none";
    private boolean resetRequired;
    private boolean statusLight = true;
    private long rebootUntil;
    private final Map<String, Long> software = new LinkedHashMap<>(Map.of("firmware", 1L));
    /** familyID -> label of the families that accepted a manager invitation; code -> label of the open ones. */
    private final Map<String, String> managers = new LinkedHashMap<>();
    private final Map<String, String> invitations = new LinkedHashMap<>();
    private Map<String, Object> globalRules = emptyRules();
    private String pairingCode = "";
    private final Map<String, Map<String, Object>> clients = new LinkedHashMap<>();

    HomeRouterStandIn(LearningServiceStandIn service) {
        this.service = service;
        this.deviceID = "DDT-" + service.token(4).toUpperCase();
    }

    private Map<String, Object> status() {
        return Json.of(
            "deviceID", deviceID,
            "controllerID", controllerID.isEmpty() ? Json.NULL : controllerID,
            "paired", !controllerID.isEmpty(),
            "name", name,
            "wifiName", wifiName,
            "uplink", Json.of("mode", uplinkMode, "state", uplinkState, "wifiName", uplinkWiFiName),
            "online", "connected".equals(uplinkState),
            "serverTime", LearningServiceStandIn.now());
    }

    /** The /local/v1/ paths; no token is taken there. */
    Reply local(Call call) {
        String client = call.exchange.getRemoteAddress().getAddress().getHostAddress();
        switch (call.path) {
            case "status":
                return Reply.ok(status());
            case "setup": {
                // Setup hands out a one-time pairing code while the router has no owner.
                if (!controllerID.isEmpty()) return Reply.error(409, "already_paired", "路由器已绑定到一个家庭。");
                pairingCode = service.token(4);
                Map<String, Object> out = status();
                out.put("pairingCode", pairingCode);
                return Reply.ok(out);
            }
            case "me": {
                Map<String, Object> me = clients.computeIfAbsent(client, ip -> Json.of(
                    "id", "client-" + service.token(4), "ip", ip, "name", "这台设备", "kind", "other", "mode", "free",
                    "isNew", true, "online", true, "lastSeen", LearningServiceStandIn.now()));
                me.put("lastSeen", LearningServiceStandIn.now());
                Map<String, Object> out = Json.copy(me);
                out.put("deviceID", deviceID);
                out.put("controllerID", controllerID.isEmpty() ? Json.NULL : controllerID);
                return Reply.ok(out);
            }
            case "uplink":
                if ("POST".equals(call.method)) {
                    String mode = Json.str(call.body, "mode");
                    if (!List.of("cable", "wifi", "dhcp", "pppoe").contains(mode)) {
                        return Reply.error(400, "invalid_uplink", "请选择网线、宽带拨号或 Wi-Fi 上网。");
                    }
                    String wifi = mode.equals("wifi") ? Json.str(call.body, "wifiName") : "";
                    if (mode.equals("wifi") && wifi.isEmpty()) return Reply.error(400, "invalid_uplink", "请选择上网用的 Wi-Fi。");
                    if (mode.equals("pppoe") && (Json.str(call.body, "username").isEmpty() || Json.str(call.body, "password").isEmpty())) {
                        return Reply.error(400, "invalid_uplink", "请填写宽带账号和密码。");
                    }
                    uplinkMode = mode;
                    uplinkWiFiName = wifi;
                    uplinkState = "connected";
                    return new Reply(202, Json.write(Json.of("state", uplinkState, "mode", uplinkMode, "wifiName", uplinkWiFiName))
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json; charset=utf-8");
                }
                return Reply.ok(Json.of("state", uplinkState, "mode", uplinkMode, "wifiName", uplinkWiFiName));
            case "discovery": {
                // The router lists only networks it knows from earlier requests: its own and its uplink.
                List<Object> networks = new ArrayList<>();
                if (!wifiName.isEmpty()) networks.add(Json.of("ssid", wifiName, "security", "wpa2", "own", true));
                if (!uplinkWiFiName.isEmpty()) networks.add(Json.of("ssid", uplinkWiFiName, "security", "wpa2", "own", false));
                return Reply.ok(Json.of("deviceID", deviceID, "networks", networks));
            }
            case "identify":
                return Reply.ok(Json.of("ok", true, "deviceID", deviceID));
            default:
                return Reply.error(404, "not_found", "路由器没有这个接口。");
        }
    }

    private static Map<String, Object> emptyRules() {
        return Json.of("schedule", Json.NULL, "blockedApps", new ArrayList<>(), "domains", new ArrayList<>());
    }

    /** The router as the center shows it to one family: the owner's or a manager's view. */
    private Map<String, Object> controller(Account account) {
        List<Object> devices = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map<String, Object> client : clients.values()) {
            Map<String, Object> device = Json.copy(client);
            if (Json.num(device, "unlockedUntilMillis") < now) device.remove("unlockedUntil");
            device.remove("unlockedUntilMillis");
            devices.add(device);
        }
        boolean owner = familyID.equals(account.familyID);
        return Json.of("id", controllerID, "controllerID", controllerID, "deviceID", deviceID, "name", name,
            "kind", "router", "role", owner ? "owner" : "manager", "wasReset", false, "selfConnected", false,
            "online", "connected".equals(uplinkState), "wifiName", wifiName, "wifiPassword", wifiPassword,
            "uplink", Json.of("mode", uplinkMode, "state", uplinkState, "wifiName", uplinkWiFiName),
            "capabilities", List.of("reboot", "localIdentity", "recentDomains", "blockDomains"), "reboot", Json.of("pending", rebootUntil > now),
            "resetPolicy", Json.of("required", resetRequired), "statusLight", Json.of("enabled", statusLight, "pending", false),
            "software", new LinkedHashMap<String, Object>(software),
            "managers", owner ? new ArrayList<Object>(managers.values()) : new ArrayList<>(),
            "devices", devices, "rules", Json.copy(globalRules));
    }

    private Map<String, Object> client(String id) {
        for (Map<String, Object> client : clients.values()) if (Json.str(client, "id").equals(id)) return client;
        return null;
    }

    /** The center's paths under /v1/controllers for the signed-in family; null for other paths. */
    Reply center(Call call, Account account) {
        if (!call.path.equals("controllers") && !call.path.startsWith("controllers/")) return null;
        boolean owned = !controllerID.isEmpty() && (familyID.equals(account.familyID) || managers.containsKey(account.familyID));
        if (call.path.equals("controllers")) {
            if ("POST".equals(call.method)) return pair(call, account);
            List<Object> list = new ArrayList<>();
            if (owned) list.add(controller(account));
            return Reply.ok(Json.of("controllers", list));
        }
        if (call.path.equals("controllers/manager-invitations/accept")) {
            String label = invitations.remove(Json.str(call.body, "code").trim());
            if (label == null || controllerID.isEmpty()) return Reply.error(404, "invitation_invalid", "邀请码无效或已过期。");
            if (familyID.equals(account.familyID)) return Reply.error(409, "already_owner", "这台路由器已经是你家的。");
            managers.put(account.familyID, label);
            return Reply.ok(Json.of("controller", controller(account)));
        }
        String[] parts = call.path.split("/");
        if (!owned || !parts[1].equals(controllerID)) return Reply.error(404, "controller_not_found", "没有找到这台路由器。");
        String action = parts.length > 2 ? parts[2] : "";
        switch (action) {
            case "devices":
                // The stand-in routes no traffic, so it has seen no domains; an online router answers live.
                if (parts.length == 5 && parts[4].equals("recent")) {
                    Map<String, Object> device = client(parts[3]);
                    if (device == null) return Reply.error(404, "device_not_found", "没有找到这台设备。");
                    return Reply.ok(Json.of("deviceID", parts[3], "live", "connected".equals(uplinkState), "domains", new ArrayList<>()));
                }
                break;
            case "software":
                return software(call, account);
            case "commands":
                return command(call, account);
            default:
                break;
        }
        return Reply.error(404, "not_found", "路由器中心没有这个接口。");
    }

    /** POST controllers: binds the router in setup with its pairing code; preserve keeps its earlier rules. */
    private Reply pair(Call call, Account account) {
        if (!deviceID.equals(Json.str(call.body, "deviceID"))) return Reply.error(404, "router_not_found", "没有找到这台路由器，请重新开始。");
        if (!controllerID.isEmpty()) return Reply.error(409, "already_paired", "路由器已绑定到一个家庭。");
        if (pairingCode.isEmpty() || !pairingCode.equals(Json.str(call.body, "pairingCode"))) {
            return Reply.error(403, "pairing_code_invalid", "配对码不对，请重新开始绑定。");
        }
        String next = Json.str(call.body, "name").trim();
        if (next.length() > 20) return Reply.error(400, "invalid_name", "名称为 1 到 20 个字。");
        if (!next.isEmpty()) name = next;
        boolean restored = Json.bool(call.body, "preserve") && !globalRules.equals(emptyRules());
        if (!restored) {
            globalRules = emptyRules();
            for (Map<String, Object> client : clients.values()) client.remove("ownRules");
        }
        familyID = account.familyID;
        controllerID = "router-" + service.token(6);
        pairingCode = "";
        return Reply.ok(Json.of("controller", controller(account), "restored", restored));
    }

    /** controllers/ID/software: what the router runs; it knows of no newer software, so none is offered. */
    private Reply software(Call call, Account account) {
        if ("POST".equals(call.method) && !Json.str(call.body, "kind").isEmpty()) {
            return Reply.error(404, "update_not_found", "没有这个更新。");
        }
        return Reply.ok(Json.of("controllerID", controllerID, "software", new LinkedHashMap<String, Object>(software),
            "updates", new ArrayList<>(), "checkedAt", LearningServiceStandIn.now()));
    }

    private static Reply invalid(String message) { return Reply.error(400, "invalid_command", message); }

    /** controllers/ID/commands: one change, answered with the router after it and a result when there is one. */
    private Reply command(Call call, Account account) {
        String type = Json.str(call.body, "type");
        boolean owner = familyID.equals(account.familyID);
        Map<String, Object> device = client(Json.str(call.body, "deviceID"));
        Object result = Json.NULL;
        switch (type) {
            case "rename": {
                String next = Json.str(call.body, "name").trim();
                if (next.isEmpty() || next.length() > 20) return invalid("名称为 1 到 20 个字。");
                name = next;
                break;
            }
            case "setWiFi": {
                String next = Json.str(call.body, "name").trim();
                String password = Json.str(call.body, "password");
                if (next.isEmpty() || next.length() > 32) return invalid("Wi-Fi 名称为 1 到 32 个字符。");
                if (password.length() < 8 || password.length() > 63) return invalid("Wi-Fi 密码为 8 到 63 个字符。");
                wifiName = next;
                wifiPassword = password;
                break;
            }
            case "markSeen": case "renameDevice": case "setMode": case "enablePointsOnly": case "setDeviceRules": {
                if (device == null) return Reply.error(404, "device_not_found", "没有找到这台设备。");
                if (type.equals("markSeen")) device.put("isNew", false);
                if (type.equals("renameDevice")) {
                    String next = Json.str(call.body, "name").trim();
                    if (call.body.containsKey("name") && (next.isEmpty() || next.length() > 20)) return invalid("名称为 1 到 20 个字。");
                    if (call.body.containsKey("name")) device.put("name", next);
                    if (call.body.containsKey("kind")) device.put("kind", Json.str(call.body, "kind"));
                }
                if (type.equals("setMode")) {
                    String mode = Json.str(call.body, "mode");
                    if (!List.of("free", "points", "paused").contains(mode)) return invalid("上网方式不对。");
                    if (mode.equals("paused") && !"paused".equals(Json.str(device, "mode"))) device.put("resumeMode", Json.str(device, "mode"));
                    device.put("mode", mode);
                }
                if (type.equals("enablePointsOnly")) device.put("mode", "points");
                if (type.equals("setDeviceRules")) {
                    Map<String, Object> rules = Json.obj(call.body, "rules");
                    if (rules == null) device.remove("ownRules"); else device.put("ownRules", Json.copy(rules));
                }
                break;
            }
            case "mergeDevices": {
                Map<String, Object> into = client(Json.str(call.body, "intoDeviceID"));
                if (device == null || into == null || device == into) return Reply.error(404, "device_not_found", "没有找到这台设备。");
                clients.values().remove(device);
                break;
            }
            case "setRules": {
                Map<String, Object> rules = Json.obj(call.body, "rules");
                globalRules = rules == null ? emptyRules() : Json.copy(rules);
                break;
            }
            case "clearManagement":
                globalRules = emptyRules();
                for (Map<String, Object> client : clients.values()) {
                    client.remove("ownRules");
                    client.remove("resumeMode");
                    client.remove("unlockedUntil");
                    client.put("mode", "free");
                }
                break;
            case "pauseAll": case "resumeAll":
                for (Map<String, Object> client : clients.values()) {
                    if (type.equals("pauseAll") && !"paused".equals(Json.str(client, "mode"))) {
                        client.put("resumeMode", Json.str(client, "mode"));
                        client.put("mode", "paused");
                    } else if (type.equals("resumeAll") && "paused".equals(Json.str(client, "mode"))) {
                        client.put("mode", Json.str(client, "resumeMode").isEmpty() ? "free" : Json.str(client, "resumeMode"));
                        client.remove("resumeMode");
                    }
                }
                break;
            case "allowFor": {
                long minutes = Json.num(call.body, "minutes");
                if (minutes <= 0 || minutes > 24 * 60) return invalid("时长不对。");
                long until = System.currentTimeMillis() + minutes * 60_000;
                String at = java.time.Instant.ofEpochMilli(until).atZone(LearningServiceStandIn.SHANGHAI)
                    .truncatedTo(java.time.temporal.ChronoUnit.SECONDS).format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                List<String> ids = Json.strings(call.body, "deviceIDs");
                for (Map<String, Object> client : clients.values()) {
                    if (!ids.isEmpty() && !ids.contains(Json.str(client, "id"))) continue;
                    client.put("unlockedUntil", at);
                    client.put("unlockedUntilMillis", until);
                }
                break;
            }
            case "blockDomain": case "unblockDomain": {
                String domain = Json.str(call.body, type.equals("blockDomain") ? "domain" : "value").trim().toLowerCase();
                boolean all = List.of("all", "global").contains(Json.str(call.body, "scope"));
                if (domain.isEmpty()) return invalid("请填写网址。");
                if (!all && device == null) return Reply.error(404, "device_not_found", "没有找到这台设备。");
                Map<String, Object> rules = all ? globalRules : Json.obj(device, "ownRules");
                if (rules == null) {
                    rules = Json.copy(globalRules);
                    device.put("ownRules", rules);
                }
                List<Object> domains = Json.arr(rules, "domains");
                if (!rules.containsKey("domains")) rules.put("domains", domains);
                domains.remove(domain);
                if (type.equals("blockDomain")) domains.add(domain);
                break;
            }
            case "setResetPolicy": case "setStatusLight": case "reboot": case "inviteManager": case "cancelManagerInvite":
                if (!owner) return Reply.error(403, "owner_required", "只有机主可以这样设置。");
                if (type.equals("setResetPolicy")) resetRequired = Json.bool(call.body, "required");
                if (type.equals("setStatusLight")) statusLight = Json.bool(call.body, "enabled");
                if (type.equals("reboot")) {
                    if (!"connected".equals(uplinkState)) return Reply.error(409, "router_offline", "路由器不在线。");
                    rebootUntil = System.currentTimeMillis() + 30_000;
                }
                if (type.equals("inviteManager")) {
                    String label = Json.str(call.body, "label").trim();
                    if (label.isEmpty() || label.length() > 24) return invalid("请为管理员填写 1 到 24 个字的备注。");
                    invitations.clear();
                    String code = String.format("%08d", service.random.nextInt(100_000_000));
                    invitations.put(code, label);
                    result = Json.of("code", code, "label", label);
                }
                if (type.equals("cancelManagerInvite")) invitations.clear();
                break;
            default:
                return Reply.error(400, "unknown_command", "路由器不认识这项设置。");
        }
        return Reply.ok(Json.of("controller", controller(account), "result", result));
    }
}
