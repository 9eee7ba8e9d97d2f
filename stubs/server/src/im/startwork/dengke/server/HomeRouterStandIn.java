/*
 * Part of the stand-in for the app's services (the real router center and home router can't be had
 * here, and no registry serves them). A plain home router on /local/v1/ (status, setup, me, wifi,
 * uplink, pair, discovery, identify) and the router center's controller list under /v1/controllers,
 * enough for the router screens to run. The router starts unpaired with no Wi-Fi of its own; what
 * it reports afterwards is what earlier requests set: its Wi-Fi name and password, its uplink, the
 * family it was paired to, the clients that asked who they are, and the rules saved for it.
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
    private String pairingCode = "";
    private long identifyUntil;
    private final Map<String, Map<String, Object>> clients = new LinkedHashMap<>();
    private final List<Map<String, Object>> rules = new ArrayList<>();
    private final List<Map<String, Object>> recent = new ArrayList<>();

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
            "wifiConfigured", !wifiName.isEmpty(),
            "uplink", Json.of("mode", uplinkMode, "state", uplinkState, "wifiName", uplinkWiFiName),
            "online", "connected".equals(uplinkState),
            "identifying", identifyUntil > System.currentTimeMillis(),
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
                    "id", "client-" + service.token(4), "ip", ip, "name", "这台设备", "online", true));
                Map<String, Object> out = Json.copy(me);
                out.put("deviceID", deviceID);
                out.put("controllerID", controllerID.isEmpty() ? Json.NULL : controllerID);
                return Reply.ok(out);
            }
            case "wifi":
                if ("POST".equals(call.method) || "PUT".equals(call.method)) {
                    String next = Json.str(call.body, "wifiName").trim();
                    String password = Json.str(call.body, "wifiPassword");
                    if (next.isEmpty() || next.length() > 32) return Reply.error(400, "invalid_wifi_name", "Wi-Fi 名称为 1 到 32 个字符。");
                    if (password.length() < 8 || password.length() > 63) return Reply.error(400, "invalid_wifi_password", "Wi-Fi 密码为 8 到 63 个字符。");
                    wifiName = next;
                    wifiPassword = password;
                    recent.add(Json.of("kind", "wifi", "at", LearningServiceStandIn.now(), "text", "Wi-Fi 改为 " + next));
                }
                return Reply.ok(Json.of("wifiName", wifiName, "configured", !wifiName.isEmpty(), "state", wifiName.isEmpty() ? "unset" : "on"));
            case "uplink":
                if ("POST".equals(call.method)) {
                    String mode = Json.str(call.body, "mode");
                    if (!mode.equals("cable") && !mode.equals("wifi") && !mode.equals("dhcp")) {
                        return Reply.error(400, "invalid_uplink", "请选择网线或 Wi-Fi 上网。");
                    }
                    uplinkMode = mode;
                    uplinkWiFiName = Json.str(call.body, "wifiName");
                    if (mode.equals("wifi") && uplinkWiFiName.isEmpty()) return Reply.error(400, "invalid_uplink", "请选择上网用的 Wi-Fi。");
                    uplinkState = "connected";
                    return new Reply(202, Json.write(Json.of("state", uplinkState, "mode", uplinkMode, "wifiName", uplinkWiFiName))
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json; charset=utf-8");
                }
                return Reply.ok(Json.of("state", uplinkState, "mode", uplinkMode, "wifiName", uplinkWiFiName));
            case "pair": {
                if (!controllerID.isEmpty()) return Reply.error(409, "already_paired", "路由器已绑定到一个家庭。");
                if (pairingCode.isEmpty() || !pairingCode.equals(Json.str(call.body, "pairingCode"))) {
                    return Reply.error(403, "pairing_code_invalid", "配对码不对，请重新开始绑定。");
                }
                Account account = null;
                for (Account candidate : service.accounts.values()) {
                    if (candidate.familyID.equals(Json.str(call.body, "familyID"))) account = candidate;
                }
                if (account == null) return Reply.error(403, "family_unknown", "请先在 App 中登录家长账号。");
                familyID = account.familyID;
                controllerID = "router-" + service.token(6);
                pairingCode = "";
                recent.add(Json.of("kind", "paired", "at", LearningServiceStandIn.now(), "text", "已绑定"));
                return Reply.ok(status());
            }
            case "discovery": {
                // The router lists only networks it knows from earlier requests: its own and its uplink.
                List<Object> networks = new ArrayList<>();
                if (!wifiName.isEmpty()) networks.add(Json.of("ssid", wifiName, "security", "wpa2", "own", true));
                if (!uplinkWiFiName.isEmpty()) networks.add(Json.of("ssid", uplinkWiFiName, "security", "wpa2", "own", false));
                return Reply.ok(Json.of("deviceID", deviceID, "networks", networks));
            }
            case "identify":
                identifyUntil = System.currentTimeMillis() + 10_000;
                return Reply.ok(Json.of("ok", true, "deviceID", deviceID, "identifying", true));
            default:
                return Reply.error(404, "not_found", "路由器没有这个接口。");
        }
    }

    private Map<String, Object> controller() {
        List<Object> devices = new ArrayList<>();
        for (Map<String, Object> client : clients.values()) devices.add(Json.copy(client));
        return Json.of("id", controllerID, "controllerID", controllerID, "deviceID", deviceID, "name", name,
            "online", "connected".equals(uplinkState), "wifiName", wifiName, "wifiPassword", wifiPassword,
            "devices", devices, "rules", new ArrayList<>(rules), "recent", new ArrayList<>(recent));
    }

    /** The center's paths under /v1/controllers for the signed-in family; null for other paths. */
    Reply center(Call call, Account account) {
        if (!call.path.equals("controllers") && !call.path.startsWith("controllers/")) return null;
        boolean owned = !controllerID.isEmpty() && familyID.equals(account.familyID);
        if (call.path.equals("controllers")) {
            List<Object> list = new ArrayList<>();
            if (owned) list.add(controller());
            return Reply.ok(Json.of("controllers", list));
        }
        String[] parts = call.path.split("/");
        if (!owned || !parts[1].equals(controllerID)) return Reply.error(404, "controller_not_found", "没有找到这台路由器。");
        String action = parts.length > 2 ? parts[2] : "";
        switch (action) {
            case "":
                return Reply.ok(controller());
            case "name": {
                String next = Json.str(call.body, "name").trim();
                if (next.isEmpty() || next.length() > 16) return Reply.error(400, "invalid_name", "名称为 1 到 16 个字。");
                name = next;
                return Reply.ok(controller());
            }
            case "rules":
                if ("POST".equals(call.method)) {
                    rules.clear();
                    rules.addAll(Json.objects(call.body, "rules"));
                    recent.add(Json.of("kind", "rules", "at", LearningServiceStandIn.now(), "text", "规则已更新"));
                }
                return Reply.ok(Json.of("rules", new ArrayList<>(rules)));
            case "recent":
                return Reply.ok(Json.of("items", new ArrayList<>(recent)));
            case "unbind":
                controllerID = "";
                familyID = "";
                return Reply.ok(Json.of("ok", true));
            default:
                return Reply.error(404, "not_found", "路由器中心没有这个接口。");
        }
    }
}
