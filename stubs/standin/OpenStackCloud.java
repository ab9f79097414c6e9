/*
 * Unlike a real OpenStack cloud, each boot, create, resize, attach and snapshot finishes within
 * its request, so statuses such as BUILD, RESIZE, REBOOT, creating and attaching never appear.
 * List calls without /detail return the same full entries as /detail, where Nova and Cinder give
 * only ids, names and links.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * Stand-in for an OpenStack cloud, which is a server that commands other machines and is not rebuilt
 * here. One JDK HttpServer serves the Identity v3, Compute, Block Storage, Network, Image and Telemetry
 * calls that openstack4j makes for the plug-in's jobs. State lives in memory, is seeded from
 * cloud.json, and changes with each request: boot makes a server, stop makes it SHUTOFF, attach makes
 * a volume in-use, and so on. It also starts the guest SSH stand-in: servers get addresses on
 * 127.0.0.0/8, and an Apache MINA sshd server listens on each of them at one port, logs in with the
 * seed's guest password and runs the commands it is sent through /bin/sh on this machine.
 * Arguments: port (0 for a free one), the host it advertises, and the guest SSH port.
 */
public class OpenStackCloud implements HttpHandler {

    private final JSONObject seed;
    private final HttpServer http;
    private final String base;
    private final Map<String, JSONObject> tokens = new LinkedHashMap<>();
    private final Map<String, JSONObject> servers = new LinkedHashMap<>();
    private final Map<String, JSONObject> volumes = new LinkedHashMap<>();
    private final Map<String, JSONObject> ports = new LinkedHashMap<>();
    private final Map<String, JSONObject> images = new LinkedHashMap<>();
    private final Map<String, JSONObject> snapshots = new LinkedHashMap<>();
    private final List<JSONObject> samples = new ArrayList<>();
    private final GuestSsh ssh;
    private int instanceCount;
    private int addressCount = 10;

    public static void main(String[] args) throws IOException {
        OpenStackCloud cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000, args.length > 1 ? args[1] : "127.0.0.1",
                args.length > 2 ? Integer.parseInt(args[2]) : 2222);
        System.out.println("Identity URL: " + cloud.identityUrl() + "  guest SSH port: " + cloud.sshPort());
    }

    public static OpenStackCloud start(int port, String host, int sshPort) throws IOException {
        return new OpenStackCloud(port, host, sshPort);
    }

    private OpenStackCloud(int port, String host, int sshPort) throws IOException {
        try (InputStream in = OpenStackCloud.class.getResourceAsStream("cloud.json")) {
            seed = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        for (JSONObject image : list(seed, "images")) {
            JSONObject copy = (JSONObject) image.clone();
            copy.put("status", "ACTIVE");
            copy.put("created", now());
            images.put(copy.getString("id"), copy);
        }
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        base = "http://" + host + ":" + http.getAddress().getPort();
        ssh = GuestSsh.start(host, sshPort, seed.getJSONObject("guest"));
    }

    public String identityUrl() {
        return base + "/v3";
    }

    public int sshPort() {
        return ssh.port;
    }

    public void stop() throws IOException {
        http.stop(0);
        ssh.stop(true);
    }

    /** The guest SSH stand-in: one port on every address handed to a server; commands run through /bin/sh. */
    static class GuestSsh extends SshServer {
        int port;
        final Set<String> bound = new HashSet<>();

        static GuestSsh start(String host, int port, JSONObject login) throws IOException {
            GuestSsh ssh = (GuestSsh) ServerBuilder.builder().factory(GuestSsh::new).build();
            ssh.setHost(host);
            ssh.setPort(port);
            ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            ssh.setPasswordAuthenticator((user, password, session) -> login.getString("user").equals(user) && login.getString("password").equals(password));
            ssh.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
            ssh.start();
            ssh.port = ((InetSocketAddress) ssh.getBoundAddresses().iterator().next()).getPort();
            ssh.bound.add(host);
            return ssh;
        }

        void listenOn(String address) {
            try {
                if (bound.add(address)) {
                    acceptor.bind(new InetSocketAddress(address, port));
                }
            } catch (IOException e) {
                throw new Fault(500, "Guest SSH cannot listen on " + address + ": " + e.getMessage());
            }
        }
    }

    /** Answers a request that the cloud refuses. */
    static class Fault extends RuntimeException {
        final int status;

        Fault(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, path parts below the service root, query, body and caller. */
    static class Call {
        String method;
        String[] path;
        Map<String, String> query = new LinkedHashMap<>();
        List<String[]> params = new ArrayList<>();
        JSONObject body;
        JSONObject token;
        int status = 200;
        String location;
        String subjectToken;

        boolean is(String method, int length) {
            return this.method.equals(method) && path.length == length;
        }

        String at(int i) {
            return path.length > i ? path[i] : "";
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                call.params.add(new String[]{URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""});
                call.query.put(call.params.get(call.params.size() - 1)[0], call.params.get(call.params.size() - 1)[1]);
            }
        }
        byte[] in = readAll(exchange.getRequestBody());
        Object answer;
        try {
            Object body = in.length == 0 ? new JSONObject() : JSON.parse(new String(in, StandardCharsets.UTF_8));
            call.body = body instanceof JSONArray ? new JSONObject().fluentPut("samples", body) : (JSONObject) body;
            String[] parts = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            synchronized (this) {
                // Only the X-Auth-Token header is read, and Nova and Cinder microversion headers
                // are ignored. Every call therefore gets one fixed behaviour, where the real
                // services change fields and allowed calls by microversion.
                answer = route(call, parts, exchange.getRequestHeaders().getFirst("X-Auth-Token"));
            }
        } catch (Fault fault) {
            call.status = fault.status;
            // Every refusal uses Keystone's error body with code and message. Real Nova and Cinder
            // instead key the fault by its kind, such as itemNotFound or badRequest.
            answer = new JSONObject().fluentPut("error", new JSONObject().fluentPut("code", fault.status).fluentPut("message", fault.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A body that is not JSON fails to parse, and the call gets 500 here where the real
            // services answer 400.
            call.status = 500;
            answer = new JSONObject().fluentPut("error", new JSONObject().fluentPut("code", 500).fluentPut("message", String.valueOf(e)));
        }
        if (call.location != null) {
            exchange.getResponseHeaders().add("Location", call.location);
        }
        if (call.subjectToken != null) {
            exchange.getResponseHeaders().add("X-Subject-Token", call.subjectToken);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(call.status == 200 ? 204 : call.status, -1);
        } else {
            byte[] out = JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(call.status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
        exchange.close();
    }

    private Object route(Call call, String[] parts, String tokenId) {
        String service = parts[0];
        // the service root is the first part, or the first two where a version follows it
        int skip = "v3".equals(service) ? 1 : 2;
        call.path = java.util.Arrays.copyOfRange(parts, Math.min(skip, parts.length), parts.length);
        if ("v3".equals(service) && call.is("POST", 2) && "tokens".equals(call.at(1))) {
            return authenticate(call);
        }
        // Every path other than POST /v3/auth/tokens needs a known token, even the version
        // documents at / and /v3, which Keystone serves without one. Tokens are never checked
        // against expires_at, so a token stays valid until the server stops.
        call.token = tokens.get(tokenId);
        if (call.token == null) {
            throw new Fault(401, "The request you have made requires authentication.");
        }
        switch (service) {
            case "v3":
                return identity(call);
            case "compute":
                return compute(call);
            case "volume":
                return blockStorage(call);
            case "network":
                return network(call);
            case "image":
                return glance(call);
            case "metering":
                return telemetry(call);
            default:
                throw new Fault(404, "No service at /" + service);
        }
    }

    // ---------------------------------------------------------------- Identity v3

    private Object authenticate(Call call) {
        JSONObject auth = call.body.getJSONObject("auth");
        JSONObject user = auth.getJSONObject("identity").getJSONObject("password").getJSONObject("user");
        JSONObject found = null;
        for (JSONObject u : list(seed, "users")) {
            if (u.getString("name").equals(user.getString("name")) && u.getString("password").equals(user.getString("password"))
                    && seed.getString("domainId").equals(user.getJSONObject("domain").getString("id"))) {
                found = u;
            }
        }
        JSONObject scope = auth.getJSONObject("scope");
        // Only a project scope given by id is accepted. Keystone also takes a project named with
        // its domain, a domain scope, or no scope for an unscoped token, and all of these get 401
        // here.
        String projectId = scope == null ? null : scope.getJSONObject("project").getString("id");
        if (found == null || projectId == null || !found.getJSONObject("roles").containsKey(projectId)) {
            throw new Fault(401, "The request you have made requires authentication.");
        }
        String role = found.getJSONObject("roles").getString(projectId);
        JSONObject token = new JSONObject()
                .fluentPut("methods", new JSONArray().fluentAdd("password"))
                .fluentPut("expires_at", Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString())
                .fluentPut("issued_at", now())
                .fluentPut("user", new JSONObject().fluentPut("id", found.getString("id")).fluentPut("name", found.getString("name"))
                        .fluentPut("domain", new JSONObject().fluentPut("id", seed.getString("domainId"))))
                .fluentPut("project", project(projectId))
                .fluentPut("roles", new JSONArray().fluentAdd(new JSONObject().fluentPut("id", "r-" + role).fluentPut("name", role)))
                .fluentPut("catalog", catalog());
        call.subjectToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(call.subjectToken, token);
        call.status = 201;
        return new JSONObject().fluentPut("token", token);
    }

    private JSONArray catalog() {
        JSONArray catalog = new JSONArray();
        String[][] services = {{"identity", "keystone", "/v3"}, {"compute", "nova", "/compute/v2.1"}, {"volumev3", "cinderv3", "/volume/v3"},
                {"network", "neutron", "/network"}, {"image", "glance", "/image"}, {"metering", "ceilometer", "/metering"}};
        for (String[] s : services) {
            JSONObject endpoint = new JSONObject().fluentPut("id", "e-" + s[1]).fluentPut("interface", "public")
                    .fluentPut("region", seed.getString("region")).fluentPut("region_id", seed.getString("region")).fluentPut("url", base + s[2]);
            catalog.add(new JSONObject().fluentPut("id", "s-" + s[1]).fluentPut("type", s[0]).fluentPut("name", s[1])
                    .fluentPut("endpoints", new JSONArray().fluentAdd(endpoint)));
        }
        return catalog;
    }

    private Object identity(Call call) {
        if (call.is("GET", 1) && "regions".equals(call.at(0))) {
            return new JSONObject().fluentPut("regions", new JSONArray().fluentAdd(new JSONObject().fluentPut("id", seed.getString("region"))));
        }
        if (call.is("GET", 3) && "users".equals(call.at(0)) && "projects".equals(call.at(2))) {
            if (!call.at(1).equals(userId(call)) && !isAdmin(call)) {
                throw new Fault(403, "You are not authorized to list the projects of another user.");
            }
            JSONArray projects = new JSONArray();
            for (JSONObject u : list(seed, "users")) {
                if (u.getString("id").equals(call.at(1))) {
                    u.getJSONObject("roles").keySet().forEach(id -> projects.add(project(id)));
                }
            }
            return new JSONObject().fluentPut("projects", projects);
        }
        throw notServed(call);
    }

    private JSONObject project(String id) {
        for (JSONObject p : list(seed, "projects")) {
            if (p.getString("id").equals(id)) {
                return new JSONObject().fluentPut("id", id).fluentPut("name", p.getString("name"))
                        .fluentPut("domain_id", seed.getString("domainId")).fluentPut("enabled", true);
            }
        }
        throw new Fault(404, "Project " + id + " not found");
    }

    // ---------------------------------------------------------------- Compute

    private Object compute(Call call) {
        String what = call.at(0);
        if ("flavors".equals(what)) {
            if (call.is("GET", 2) && "detail".equals(call.at(1)) || call.is("GET", 1)) {
                return new JSONObject().fluentPut("flavors", list(seed, "flavors"));
            }
            // Any other flavors call, whatever its method, is answered as a lookup of the second
            // path part.
            return new JSONObject().fluentPut("flavor", find(list(seed, "flavors"), call.at(1), "Flavor"));
        }
        if ("os-hypervisors".equals(what) && call.is("GET", 2) && "detail".equals(call.at(1))) {
            adminOnly(call);
            JSONArray list = new JSONArray();
            for (JSONObject hypervisor : list(seed, "hypervisors")) {
                int[] used = used(hypervisor.getString("hypervisor_hostname"));
                list.add(((JSONObject) hypervisor.clone()).fluentPut("vcpus_used", used[0]).fluentPut("memory_mb_used", used[1])
                        .fluentPut("local_gb_used", used[2]).fluentPut("running_vms", used[3])
                        .fluentPut("free_ram_mb", hypervisor.getIntValue("memory_mb") - used[1])
                        .fluentPut("free_disk_gb", hypervisor.getIntValue("local_gb") - used[2]));
            }
            return new JSONObject().fluentPut("hypervisors", list);
        }
        if ("os-hosts".equals(what) && call.is("GET", 2)) {
            adminOnly(call);
            JSONObject hypervisor = null;
            for (JSONObject h : list(seed, "hypervisors")) {
                if (h.getString("hypervisor_hostname").equals(call.at(1))) {
                    hypervisor = h;
                }
            }
            if (hypervisor == null) {
                throw new Fault(404, "Compute host " + call.at(1) + " could not be found.");
            }
            int[] used = used(call.at(1));
            // The (used_max) row repeats (used_now), and both are summed from server flavors. No
            // per-project rows follow, where Nova adds one row for each project with instances on
            // the host.
            return new JSONObject().fluentPut("host", new JSONArray()
                    .fluentAdd(hostRow(call.at(1), "(total)", hypervisor.getIntValue("vcpus"), hypervisor.getIntValue("memory_mb"), hypervisor.getIntValue("local_gb")))
                    .fluentAdd(hostRow(call.at(1), "(used_now)", used[0], used[1], used[2]))
                    .fluentAdd(hostRow(call.at(1), "(used_max)", used[0], used[1], used[2])));
        }
        if ("os-availability-zone".equals(what)) {
            return new JSONObject().fluentPut("availabilityZoneInfo", new JSONArray().fluentAdd(new JSONObject()
                    .fluentPut("zoneName", seed.getString("zone")).fluentPut("zoneState", new JSONObject().fluentPut("available", true))));
        }
        if ("images".equals(what)) {
            if (call.is("DELETE", 2)) {
                images.remove(image(call.at(1)).getString("id"));
                call.status = 204;
                return null;
            }
            if (call.is("GET", 2) && !"detail".equals(call.at(1))) {
                return new JSONObject().fluentPut("image", novaImage(image(call.at(1))));
            }
            JSONArray all = new JSONArray();
            images.values().forEach(i -> all.add(novaImage(i)));
            return new JSONObject().fluentPut("images", all);
        }
        if (!"servers".equals(what)) {
            throw notServed(call);
        }
        if (call.is("POST", 1)) {
            // Nova answers a boot with only id, links, security groups and adminPass, and it
            // generates an adminPass when none is asked for. Here the full rendering comes back,
            // with the requested adminPass or null.
            call.status = 202;
            return new JSONObject().fluentPut("server", render(boot(call, call.body.getJSONObject("server"))));
        }
        if (call.is("GET", 2) && "detail".equals(call.at(1)) || call.is("GET", 1)) {
            boolean allTenants = call.query.containsKey("all_tenants");
            if (allTenants && !isAdmin(call)) {
                throw new Fault(403, "Policy doesn't allow listing the servers of all projects.");
            }
            JSONArray list = new JSONArray();
            for (JSONObject server : servers.values()) {
                if (allTenants || server.getString("tenant_id").equals(projectId(call))) {
                    list.add(render(server));
                }
            }
            return new JSONObject().fluentPut("servers", list);
        }
        JSONObject server = server(call, call.at(1));
        if (call.is("GET", 2)) {
            return new JSONObject().fluentPut("server", render(server));
        }
        if (call.is("DELETE", 2)) {
            for (JSONObject volume : volumes.values()) {
                if (server.getString("id").equals(attachedTo(volume))) {
                    detach(volume);
                }
            }
            for (JSONObject port : portsOf(server.getString("id"))) {
                deletePort(port.getString("id"));
            }
            servers.remove(server.getString("id"));
            call.status = 204;
            return null;
        }
        if (call.is("POST", 3) && "action".equals(call.at(2))) {
            return action(call, server);
        }
        // Any method and any deeper path under os-interface returns the whole list, so attaching
        // or detaching an interface through it changes nothing.
        if ("os-interface".equals(call.at(2))) {
            JSONArray list = new JSONArray();
            for (JSONObject port : portsOf(server.getString("id"))) {
                list.add(new JSONObject().fluentPut("port_id", port.getString("id")).fluentPut("net_id", port.getString("network_id"))
                        .fluentPut("mac_addr", port.getString("mac")).fluentPut("port_state", "ACTIVE")
                        .fluentPut("fixed_ips", new JSONArray().fluentAdd(new JSONObject().fluentPut("ip_address", port.getString("ip")))));
            }
            return new JSONObject().fluentPut("interfaceAttachments", list);
        }
        if ("os-volume_attachments".equals(call.at(2))) {
            if (call.is("POST", 3)) {
                JSONObject request = call.body.getJSONObject("volumeAttachment");
                return new JSONObject().fluentPut("volumeAttachment", attach(server, volume(call, request.getString("volumeId")), request.getString("device")));
            }
            if (call.is("DELETE", 4)) {
                for (JSONObject volume : volumes.values()) {
                    JSONObject attachment = attachment(volume);
                    if (attachment != null && attachment.getString("server_id").equals(server.getString("id"))
                            && (call.at(3).equals(volume.getString("id")) || call.at(3).equals(attachment.getString("attachment_id")))) {
                        detach(volume);
                        call.status = 202;
                        return null;
                    }
                }
                throw new Fault(404, "Volume attachment " + call.at(3) + " not found");
            }
        }
        throw notServed(call);
    }

    /** vCPUs, RAM, disk and server count in use on a hypervisor, from its servers' flavors. */
    private int[] used(String hostname) {
        int[] used = new int[4];
        for (JSONObject server : servers.values()) {
            if (hostname.equals(server.getString("host"))) {
                JSONObject flavor = server.getJSONObject("flavor");
                used[0] += flavor.getIntValue("vcpus");
                used[1] += flavor.getIntValue("ram");
                used[2] += flavor.getIntValue("disk");
                used[3]++;
            }
        }
        return used;
    }

    private JSONObject hostRow(String host, String project, int cpu, int memory, int disk) {
        return new JSONObject().fluentPut("resource", new JSONObject().fluentPut("host", host).fluentPut("project", project)
                .fluentPut("cpu", cpu).fluentPut("memory_mb", memory).fluentPut("disk_gb", disk));
    }

    private JSONObject boot(Call call, JSONObject request) {
        JSONObject flavor = find(list(seed, "flavors"), request.getString("flavorRef"), "Flavor");
        String imageId = request.getString("imageRef");
        if (imageId != null && !imageId.isEmpty()) {
            image(imageId);
        }
        String zone = request.getString("availability_zone");
        if (zone != null && !zone.equals(seed.getString("zone"))) {
            throw new Fault(400, "The requested availability zone is not available");
        }
        JSONArray groups = new JSONArray();
        for (JSONObject group : list(request, "security_groups")) {
            groups.add(new JSONObject().fluentPut("name", find(list(seed, "securityGroups"), group.getString("name"), "Security group").getString("name")));
        }
        String host = null;
        // Placement takes the non-ironic hypervisor with the fewest vCPUs in use and never checks
        // free capacity. A boot therefore never fails with NoValidHost as it would in Nova, and
        // with no such hypervisor the host stays null.
        for (JSONObject hypervisor : list(seed, "hypervisors")) {
            if (!"ironic".equals(hypervisor.getString("hypervisor_type"))
                    && (host == null || used(hypervisor.getString("hypervisor_hostname"))[0] < used(host)[0])) {
                host = hypervisor.getString("hypervisor_hostname");
            }
        }
        String id = UUID.randomUUID().toString();
        JSONObject server = new JSONObject().fluentPut("host", host)
                .fluentPut("id", id).fluentPut("name", request.getString("name")).fluentPut("status", "ACTIVE")
                .fluentPut("tenant_id", projectId(call)).fluentPut("user_id", userId(call))
                .fluentPut("image", imageId == null || imageId.isEmpty() ? "" : new JSONObject().fluentPut("id", imageId))
                .fluentPut("flavor", flavor).fluentPut("zone", seed.getString("zone")).fluentPut("security_groups", groups)
                .fluentPut("user_data", request.getString("user_data")).fluentPut("adminPass", request.getString("adminPass"))
                .fluentPut("instance_name", String.format("instance-%08x", ++instanceCount))
                .fluentPut("block_device_mapping", request.getJSONArray("block_device_mapping_v2"))
                .fluentPut("created", now());
        for (JSONObject network : list(request, "networks")) {
            // Each network entry must name a network by uuid or name. An entry given only by port,
            // which Nova accepts, gets 404 here, and a requested fixed_ip is not honoured.
            JSONObject net = find(list(seed, "networks"), network.getString("uuid"), "Network");
            String portId = UUID.randomUUID().toString();
            ssh.listenOn(net.getString("addressPrefix") + addressCount);
            ports.put(portId, new JSONObject().fluentPut("id", portId).fluentPut("device_id", id).fluentPut("network_id", net.getString("id"))
                    .fluentPut("ip", net.getString("addressPrefix") + addressCount).fluentPut("mac", String.format("fa:16:3e:00:00:%02x", addressCount++)));
        }
        servers.put(id, server);
        for (JSONObject mapping : list(request, "block_device_mapping_v2")) {
            // Only volume-source mappings attach anything. Nova also creates a new volume for an
            // image, snapshot or blank source with a volume destination, but that adds no volume
            // here.
            if ("volume".equals(mapping.getString("source_type"))) {
                attach(server, volume(call, mapping.getString("uuid")), Integer.valueOf(0).equals(mapping.getInteger("boot_index")) ? "/dev/vda" : null);
            }
        }
        return server;
    }

    private Object action(Call call, JSONObject server) {
        String action = call.body.keySet().iterator().next();
        JSONObject args = call.body.getJSONObject(action);
        switch (action) {
            case "os-start":
                transition(server, "SHUTOFF", "ACTIVE");
                break;
            case "os-stop":
                transition(server, "ACTIVE", "SHUTOFF");
                break;
            case "reboot":
                // The reboot type is ignored and only an ACTIVE server may reboot, whereas Nova
                // also accepts a HARD reboot of a SHUTOFF server.
                transition(server, "ACTIVE", "ACTIVE");
                break;
            case "resize":
                JSONObject flavor = find(list(seed, "flavors"), args.getString("flavorRef"), "Flavor");
                if (flavor.getString("id").equals(server.getJSONObject("flavor").getString("id"))) {
                    throw new Fault(400, "When resizing, instances must change flavor!");
                }
                // Resize is refused unless the server is ACTIVE, while Nova also resizes a SHUTOFF
                // server.
                transition(server, "ACTIVE", "VERIFY_RESIZE");
                server.put("old_flavor", server.get("flavor"));
                server.put("flavor", flavor);
                break;
            case "confirmResize":
                transition(server, "VERIFY_RESIZE", "ACTIVE");
                server.remove("old_flavor");
                break;
            case "revertResize":
                transition(server, "VERIFY_RESIZE", "ACTIVE");
                server.put("flavor", server.remove("old_flavor"));
                break;
            case "os-resetState":
                // Any state string is taken and upper-cased, for any caller. Nova's os-resetState
                // accepts only active or error and is admin-only under its default policy.
                server.put("status", args.getString("state").toUpperCase());
                break;
            case "addFloatingIp":
                List<JSONObject> serverPorts = portsOf(server.getString("id"));
                JSONObject port = serverPorts.isEmpty() ? null : serverPorts.get(serverPorts.size() - 1);
                // The fixed_address argument is ignored, and the address always goes to the
                // server's most recently created port.
                JSONObject ip = floatingIp(args.getString("address"));
                if (port == null || ip.getString("port_id") != null) {
                    throw new Fault(400, "Floating IP " + args.getString("address") + " cannot be associated");
                }
                ssh.listenOn(ip.getString("address"));
                ip.put("port_id", port.getString("id"));
                ip.put("fixed_ip_address", port.getString("ip"));
                break;
            case "createImage":
                // Only the Location header carries the new image id. From microversion 2.45 Nova
                // returns the id in an image_id body field instead.
                call.location = base + "/compute/v2.1/images/" + snapshotServer(call, server, args).getString("id");
                break;
            case "os-getVNCConsole":
                return new JSONObject().fluentPut("console", new JSONObject().fluentPut("type", args.getString("type"))
                        .fluentPut("url", base + "/vnc_auto.html?path=%3Ftoken%3D" + server.getString("id")));
            default:
                throw new Fault(400, "Action " + action + " is not served by the stand-in");
        }
        call.status = 202;
        return null;
    }

    /** Nova's createImage: an ACTIVE image of the server; a volume-backed server's volumes are snapshotted too. */
    private JSONObject snapshotServer(Call call, JSONObject server, JSONObject args) {
        JSONObject metadata = new JSONObject();
        if (args.getJSONObject("metadata") != null) {
            metadata.putAll(args.getJSONObject("metadata"));
        }
        metadata.put("instance_uuid", server.getString("id"));
        if (!(server.get("image") instanceof JSONObject)) {
            JSONArray mapping = new JSONArray();
            for (JSONObject volume : volumes.values()) {
                if (server.getString("id").equals(attachedTo(volume))) {
                    String device = attachment(volume).getString("device");
                    mapping.add(new JSONObject().fluentPut("boot_index", "/dev/vda".equals(device) ? 0 : null)
                            .fluentPut("snapshot_id", snapshotVolume(call, volume, "snapshot for " + args.getString("name")).getString("id"))
                            .fluentPut("source_type", "snapshot").fluentPut("destination_type", "volume")
                            .fluentPut("device_name", device).fluentPut("volume_size", volume.getIntValue("size")));
                }
            }
            metadata.put("block_device_mapping", mapping.toJSONString());
        }
        String id = UUID.randomUUID().toString();
        JSONObject image = new JSONObject().fluentPut("id", id).fluentPut("name", args.getString("name")).fluentPut("status", "ACTIVE")
                .fluentPut("minDisk", server.getJSONObject("flavor").getIntValue("disk")).fluentPut("size", 0)
                .fluentPut("metadata", metadata).fluentPut("created", now());
        images.put(id, image);
        return image;
    }

    private void transition(JSONObject server, String from, String to) {
        if (!from.equals(server.getString("status"))) {
            throw new Fault(409, "Cannot act on instance " + server.getString("id") + " while it is in status " + server.getString("status"));
        }
        server.put("status", to);
    }

    private JSONObject render(JSONObject server) {
        String id = server.getString("id");
        JSONObject addresses = new JSONObject();
        for (JSONObject port : portsOf(id)) {
            String network = find(list(seed, "networks"), port.getString("network_id"), "Network").getString("name");
            JSONArray list = addresses.containsKey(network) ? addresses.getJSONArray(network) : new JSONArray();
            list.add(address(port.getString("ip"), "fixed", port.getString("mac")));
            for (JSONObject ip : list(seed, "floatingIps")) {
                if (port.getString("id").equals(ip.getString("port_id"))) {
                    list.add(address(ip.getString("address"), "floating", port.getString("mac")));
                }
            }
            addresses.put(network, list);
        }
        JSONArray attached = new JSONArray();
        for (JSONObject volume : volumes.values()) {
            if (id.equals(attachedTo(volume))) {
                attached.add(new JSONObject().fluentPut("id", volume.getString("id")));
            }
        }
        String status = server.getString("status");
        // Unlike Nova, power_state is a string rather than an integer, and VERIFY_RESIZE gives
        // vm_state verify_resize rather than resized. Metadata is always empty whatever the boot
        // sent, and adminPass appears on every read, where Nova returns it only from the create
        // call.
        return new JSONObject().fluentPut("id", id).fluentPut("name", server.getString("name")).fluentPut("status", status)
                .fluentPut("tenant_id", server.getString("tenant_id")).fluentPut("user_id", server.getString("user_id"))
                .fluentPut("image", server.get("image")).fluentPut("flavor", server.get("flavor")).fluentPut("addresses", addresses)
                .fluentPut("created", server.getString("created")).fluentPut("updated", now()).fluentPut("metadata", new JSONObject())
                .fluentPut("security_groups", server.get("security_groups")).fluentPut("config_drive", "True")
                .fluentPut("adminPass", server.getString("adminPass"))
                .fluentPut("OS-EXT-AZ:availability_zone", server.getString("zone"))
                .fluentPut("OS-EXT-STS:power_state", "SHUTOFF".equals(status) ? "4" : "1")
                .fluentPut("OS-EXT-STS:vm_state", "SHUTOFF".equals(status) ? "stopped" : status.toLowerCase())
                .fluentPut("OS-EXT-SRV-ATTR:instance_name", server.getString("instance_name"))
                .fluentPut("OS-EXT-SRV-ATTR:host", server.getString("host"))
                .fluentPut("OS-EXT-SRV-ATTR:hypervisor_hostname", server.getString("host"))
                .fluentPut("os-extended-volumes:volumes_attached", attached);
    }

    private JSONObject address(String ip, String type, String mac) {
        return new JSONObject().fluentPut("addr", ip).fluentPut("version", 4).fluentPut("OS-EXT-IPS:type", type).fluentPut("OS-EXT-IPS-MAC:mac_addr", mac);
    }

    private JSONObject server(Call call, String id) {
        JSONObject server = servers.get(id);
        if (server == null || !isAdmin(call) && !server.getString("tenant_id").equals(projectId(call))) {
            throw new Fault(404, "Instance " + id + " could not be found.");
        }
        return server;
    }

    private JSONObject attach(JSONObject server, JSONObject volume, String device) {
        if (!"available".equals(volume.getString("status"))) {
            throw new Fault(400, "Invalid volume: volume " + volume.getString("id") + " status must be available");
        }
        if (device == null || device.isEmpty()) {
            List<String> used = new ArrayList<>();
            for (JSONObject v : volumes.values()) {
                if (server.getString("id").equals(attachedTo(v))) {
                    used.add(attachment(v).getString("device"));
                }
            }
            char letter = 'b';
            while (used.contains("/dev/vd" + letter)) {
                letter++;
            }
            device = "/dev/vd" + letter;
        }
        volume.put("status", "in-use");
        volume.put("attachments", new JSONArray().fluentAdd(new JSONObject().fluentPut("id", volume.getString("id"))
                .fluentPut("attachment_id", UUID.randomUUID().toString()).fluentPut("volume_id", volume.getString("id"))
                .fluentPut("server_id", server.getString("id")).fluentPut("device", device)));
        return new JSONObject().fluentPut("id", volume.getString("id")).fluentPut("volumeId", volume.getString("id"))
                .fluentPut("serverId", server.getString("id")).fluentPut("device", device);
    }

    private void detach(JSONObject volume) {
        volume.put("status", "available");
        volume.put("attachments", new JSONArray());
    }

    private JSONObject attachment(JSONObject volume) {
        JSONArray attachments = volume.getJSONArray("attachments");
        return attachments == null || attachments.isEmpty() ? null : attachments.getJSONObject(0);
    }

    private String attachedTo(JSONObject volume) {
        JSONObject attachment = attachment(volume);
        return attachment == null ? null : attachment.getString("server_id");
    }

    private JSONObject image(String id) {
        JSONObject image = images.get(id);
        if (image == null) {
            throw new Fault(404, "Image " + id + " could not be found.");
        }
        return image;
    }

    private JSONObject novaImage(JSONObject image) {
        return new JSONObject().fluentPut("id", image.getString("id")).fluentPut("name", image.getString("name"))
                .fluentPut("status", image.getString("status")).fluentPut("minDisk", image.getIntValue("minDisk"))
                .fluentPut("minRam", 0).fluentPut("progress", 100).fluentPut("OS-EXT-IMG-SIZE:size", image.getLongValue("size"))
                .fluentPut("metadata", image.getJSONObject("metadata")).fluentPut("created", image.getString("created"));
    }

    // ---------------------------------------------------------------- Telemetry v2

    private Object telemetry(Call call) {
        if (call.is("POST", 2) && "meters".equals(call.at(0))) {
            for (JSONObject sample : list(call.body, "samples")) {
                JSONObject stored = (JSONObject) sample.clone();
                stored.put("counter_name", call.at(1));
                if (stored.getString("timestamp") == null) {
                    stored.put("timestamp", now());
                }
                samples.add(stored);
            }
            call.status = 201;
            // The reply echoes the request's samples rather than the stored ones, so a timestamp
            // filled in here does not show in it; Ceilometer returns the created samples.
            return call.body.getJSONArray("samples");
        }
        if (call.is("GET", 3) && "meters".equals(call.at(0)) && "statistics".equals(call.at(2))) {
            List<Double> values = new ArrayList<>();
            for (JSONObject sample : samples) {
                if (call.at(1).equals(sample.getString("counter_name")) && matches(sample, call.params)) {
                    values.add(sample.getDoubleValue("counter_volume"));
                }
            }
            JSONArray statistics = new JSONArray();
            if (!values.isEmpty()) {
                double sum = values.stream().mapToDouble(Double::doubleValue).sum();
                // A single row comes back, with no period, duration or groupby fields. The period
                // and groupby arguments are ignored, where Ceilometer gives one row per period or
                // group.
                statistics.add(new JSONObject().fluentPut("count", values.size()).fluentPut("sum", sum).fluentPut("avg", sum / values.size())
                        .fluentPut("min", values.stream().mapToDouble(Double::doubleValue).min().getAsDouble())
                        .fluentPut("max", values.stream().mapToDouble(Double::doubleValue).max().getAsDouble()));
            }
            return statistics;
        }
        if (call.is("GET", 2) && "resources".equals(call.at(0))) {
            JSONObject server = server(call, call.at(1));
            // As in Ceilometer, a resource exists only once a sample has named it.
            if (samples.stream().noneMatch(sample -> call.at(1).equals(sample.getString("resource_id")))) {
                throw new Fault(404, "Resource " + call.at(1) + " Not Found");
            }
            return new JSONObject().fluentPut("resource_id", server.getString("id")).fluentPut("project_id", server.getString("tenant_id"))
                    .fluentPut("metadata", new JSONObject().fluentPut("name", server.getString("instance_name"))
                            .fluentPut("display_name", server.getString("name")));
        }
        throw notServed(call);
    }

    /** Applies the q.field / q.op / q.value criteria, the n-th of each together: timestamps as instants, other fields as text. */
    private static boolean matches(JSONObject sample, List<String[]> params) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        for (String[] param : params) {
            query.computeIfAbsent(param[0], k -> new ArrayList<>()).add(param[1]);
        }
        List<String> fields = query.getOrDefault("q.field", new ArrayList<>());
        for (int i = 0; i < fields.size(); i++) {
            // A missing q.op list throws and the call gets 500, where Ceilometer takes eq by
            // default.
            String op = query.get("q.op").get(i);
            String value = query.get("q.value").get(i);
            int compared = "timestamp".equals(fields.get(i))
                    ? Instant.parse(sample.getString("timestamp")).compareTo(Instant.parse(value))
                    : String.valueOf(sample.getString(fields.get(i))).equals(value) ? 0 : 1;
            // Text fields compare only for equality, so lt and le never match them and gt and ge
            // match any unequal value. The ne operator, which Ceilometer supports, never matches.
            boolean ok = "eq".equals(op) ? compared == 0 : "lt".equals(op) ? compared < 0 : "le".equals(op) ? compared <= 0
                    : "gt".equals(op) ? compared > 0 : "ge".equals(op) && compared >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- Image v2

    private Object glance(Call call) {
        if (call.is("GET", 1) && "images".equals(call.at(0))) {
            JSONArray list = new JSONArray();
            // All images come back in one page. Query filters and the limit and marker paging that
            // Glance applies are ignored.
            images.values().forEach(i -> list.add(glanceImage(i)));
            return new JSONObject().fluentPut("images", list);
        }
        if (call.is("GET", 2) && "images".equals(call.at(0))) {
            return glanceImage(image(call.at(1)));
        }
        if (call.is("DELETE", 2) && "images".equals(call.at(0))) {
            images.remove(image(call.at(1)).getString("id"));
            call.status = 204;
            return null;
        }
        throw notServed(call);
    }

    /** Glance shows the image properties at the top level, each as a string. */
    private JSONObject glanceImage(JSONObject image) {
        // disk_format, container_format and visibility are fixed values, not the image's own.
        JSONObject glance = new JSONObject().fluentPut("id", image.getString("id")).fluentPut("name", image.getString("name"))
                .fluentPut("status", image.getString("status").toLowerCase()).fluentPut("visibility", "public")
                .fluentPut("min_disk", image.getIntValue("minDisk")).fluentPut("min_ram", 0).fluentPut("size", image.getLongValue("size"))
                .fluentPut("disk_format", "qcow2").fluentPut("container_format", "bare")
                .fluentPut("created_at", image.getString("created")).fluentPut("updated_at", image.getString("created"));
        image.getJSONObject("metadata").forEach((key, value) -> glance.put(key, String.valueOf(value)));
        return glance;
    }

    // ---------------------------------------------------------------- Block Storage

    private Object blockStorage(Call call) {
        if ("snapshots".equals(call.at(0))) {
            return volumeSnapshots(call);
        }
        if ("scheduler-stats".equals(call.at(0)) && "get_pools".equals(call.at(1))) {
            adminOnly(call);
            int allocated = 0;
            for (JSONObject volume : volumes.values()) {
                allocated += volume.getIntValue("size");
            }
            JSONArray pools = new JSONArray();
            for (JSONObject pool : list(seed, "pools")) {
                long total = pool.getLongValue("total_capacity_gb");
                // Capabilities are sent even without detail=true, where Cinder then lists only
                // pool names.
                pools.add(new JSONObject().fluentPut("name", pool.getString("name")).fluentPut("capabilities", new JSONObject()
                        .fluentPut("pool_name", pool.getString("name")).fluentPut("total_capacity_gb", total)
                        .fluentPut("free_capacity_gb", total - allocated).fluentPut("allocated_capacity_gb", allocated)
                        .fluentPut("total_volumes", volumes.size())));
                allocated = 0;
            }
            return new JSONObject().fluentPut("pools", pools);
        }
        if (!"volumes".equals(call.at(0))) {
            throw notServed(call);
        }
        if (call.is("POST", 1)) {
            JSONObject request = call.body.getJSONObject("volume");
            String id = UUID.randomUUID().toString();
            // A request with no size and no source makes a zero-size volume, where Cinder refuses
            // it with 400. A source_volid clone request is not honoured and makes a plain volume.
            int size = request.getIntValue("size");
            String bootable = "false";
            if (request.getString("snapshot_id") != null) {
                JSONObject snapshot = snapshot(call, request.getString("snapshot_id"));
                size = Math.max(size, snapshot.getIntValue("size"));
                bootable = snapshot.getString("bootable");
            } else if (request.getString("imageRef") != null) {
                image(request.getString("imageRef"));
                bootable = "true";
            }
            JSONObject volume = new JSONObject().fluentPut("id", id).fluentPut("name", request.getString("name"))
                    .fluentPut("description", request.getString("description")).fluentPut("size", size)
                    .fluentPut("volume_type", request.getString("volume_type")).fluentPut("status", "available")
                    .fluentPut("snapshot_id", request.getString("snapshot_id")).fluentPut("imageRef", request.getString("imageRef"))
                    .fluentPut("bootable", bootable).fluentPut("availability_zone", seed.getString("zone"))
                    .fluentPut("os-vol-tenant-attr:tenant_id", projectId(call)).fluentPut("attachments", new JSONArray())
                    .fluentPut("created_at", now());
            volumes.put(id, volume);
            call.status = 202;
            return new JSONObject().fluentPut("volume", volume);
        }
        if (call.is("GET", 2) && "detail".equals(call.at(1)) || call.is("GET", 1)) {
            JSONArray list = new JSONArray();
            for (JSONObject volume : volumes.values()) {
                if (volume.getString("os-vol-tenant-attr:tenant_id").equals(projectId(call))
                        || call.query.containsKey("all_tenants") && isAdmin(call)) {
                    list.add(volume);
                }
            }
            return new JSONObject().fluentPut("volumes", list);
        }
        JSONObject volume = volume(call, call.at(1));
        if (call.is("GET", 2)) {
            return new JSONObject().fluentPut("volume", volume);
        }
        if (call.is("DELETE", 2)) {
            // Only an available volume may be deleted, and its snapshots are left behind. Cinder
            // also deletes volumes in error states and refuses one that still has snapshots unless
            // cascade is asked for.
            if (!"available".equals(volume.getString("status"))) {
                throw new Fault(400, "Invalid volume: Volume status must be available or error, but current status is: " + volume.getString("status"));
            }
            volumes.remove(volume.getString("id"));
            call.status = 202;
            return null;
        }
        if (call.is("PUT", 2)) {
            JSONObject update = call.body.getJSONObject("volume");
            for (String field : new String[]{"name", "description"}) {
                if (update.containsKey(field)) {
                    volume.put(field, update.getString(field));
                }
            }
            return new JSONObject().fluentPut("volume", volume);
        }
        if (call.is("POST", 3) && "action".equals(call.at(2)) && call.body.containsKey("os-extend")) {
            int size = call.body.getJSONObject("os-extend").getIntValue("new_size");
            // Extending needs an available volume here, while Cinder from microversion 3.42 also
            // extends in-use volumes.
            if (!"available".equals(volume.getString("status"))) {
                throw new Fault(400, "Invalid volume: Volume status must be available to extend, but current status is: " + volume.getString("status"));
            }
            if (size <= volume.getIntValue("size")) {
                throw new Fault(400, "Invalid input received: New size for extend must be greater than current size.");
            }
            volume.put("size", size);
            call.status = 202;
            return null;
        }
        throw notServed(call);
    }

    private Object volumeSnapshots(Call call) {
        if (call.is("POST", 1)) {
            JSONObject request = call.body.getJSONObject("snapshot");
            JSONObject volume = volume(call, request.getString("volume_id"));
            if (!"available".equals(volume.getString("status")) && !request.getBooleanValue("force")) {
                throw new Fault(400, "Invalid volume: Volume " + volume.getString("id") + " status must be available, but current status is: " + volume.getString("status"));
            }
            call.status = 202;
            return new JSONObject().fluentPut("snapshot", snapshotVolume(call, volume, request.getString("name")).fluentPut("description", request.getString("description")));
        }
        if (call.is("GET", 1)) {
            JSONArray list = new JSONArray();
            for (JSONObject snapshot : snapshots.values()) {
                if (snapshot.getString("os-extended-snapshot-attributes:project_id").equals(projectId(call))) {
                    list.add(snapshot);
                }
            }
            return new JSONObject().fluentPut("snapshots", list);
        }
        // A GET of snapshots/detail is taken as a snapshot id and gets 404, where Cinder lists
        // snapshots in detail at that path.
        JSONObject snapshot = snapshot(call, call.at(1));
        if (call.is("GET", 2)) {
            return new JSONObject().fluentPut("snapshot", snapshot);
        }
        if (call.is("DELETE", 2)) {
            snapshots.remove(snapshot.getString("id"));
            call.status = 202;
            return null;
        }
        throw notServed(call);
    }

    private JSONObject snapshotVolume(Call call, JSONObject volume, String name) {
        String id = UUID.randomUUID().toString();
        JSONObject snapshot = new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("volume_id", volume.getString("id"))
                .fluentPut("status", "available").fluentPut("size", volume.getIntValue("size")).fluentPut("bootable", volume.getString("bootable"))
                .fluentPut("os-extended-snapshot-attributes:project_id", projectId(call)).fluentPut("metadata", new JSONObject())
                .fluentPut("created_at", now());
        snapshots.put(id, snapshot);
        return snapshot;
    }

    private JSONObject snapshot(Call call, String id) {
        JSONObject snapshot = snapshots.get(id);
        if (snapshot == null || !isAdmin(call) && !snapshot.getString("os-extended-snapshot-attributes:project_id").equals(projectId(call))) {
            throw new Fault(404, "Snapshot " + id + " could not be found.");
        }
        return snapshot;
    }

    private JSONObject volume(Call call, String id) {
        JSONObject volume = volumes.get(id);
        if (volume == null || !isAdmin(call) && !volume.getString("os-vol-tenant-attr:tenant_id").equals(projectId(call))) {
            throw new Fault(404, "Volume " + id + " could not be found.");
        }
        return volume;
    }

    // ---------------------------------------------------------------- Network

    private Object network(Call call) {
        String what = call.at(0);
        if ("networks".equals(what) && call.is("GET", 2)) {
            JSONObject network = find(list(seed, "networks"), call.at(1), "Network");
            return new JSONObject().fluentPut("network", new JSONObject().fluentPut("id", network.getString("id"))
                    .fluentPut("name", network.getString("name")).fluentPut("status", "ACTIVE").fluentPut("admin_state_up", true));
        }
        if ("security-groups".equals(what) && call.is("GET", 1)) {
            JSONArray list = new JSONArray();
            for (JSONObject group : list(seed, "securityGroups")) {
                // Every seed group is shown as owned by the caller's project and without rules,
                // where Neutron returns each group's own tenant and rules.
                list.add(new JSONObject().fluentPut("id", group.getString("id")).fluentPut("name", group.getString("name"))
                        .fluentPut("tenant_id", projectId(call)).fluentPut("security_group_rules", new JSONArray()));
            }
            return new JSONObject().fluentPut("security_groups", list);
        }
        if ("floatingips".equals(what) && call.is("GET", 1)) {
            // Other Neutron filters, such as floating_ip_address or port_id, are ignored, and only
            // project_id narrows the list.
            String project = call.query.containsKey("project_id") ? call.query.get("project_id") : isAdmin(call) ? null : projectId(call);
            JSONArray list = new JSONArray();
            for (JSONObject ip : list(seed, "floatingIps")) {
                if (project == null || project.equals(ip.getString("project"))) {
                    list.add(new JSONObject().fluentPut("id", ip.getString("id")).fluentPut("floating_ip_address", ip.getString("address"))
                            .fluentPut("fixed_ip_address", ip.getString("fixed_ip_address")).fluentPut("port_id", ip.getString("port_id"))
                            .fluentPut("tenant_id", ip.getString("project")).fluentPut("project_id", ip.getString("project"))
                            .fluentPut("status", ip.getString("port_id") == null ? "DOWN" : "ACTIVE"));
                }
            }
            return new JSONObject().fluentPut("floatingips", list);
        }
        if ("ports".equals(what) && call.is("DELETE", 2)) {
            deletePort(call.at(1));
            call.status = 204;
            return null;
        }
        throw notServed(call);
    }

    private List<JSONObject> portsOf(String serverId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject port : ports.values()) {
            if (port.getString("device_id").equals(serverId)) {
                list.add(port);
            }
        }
        return list;
    }

    private void deletePort(String id) {
        if (ports.remove(id) == null) {
            throw new Fault(404, "Port " + id + " could not be found.");
        }
        for (JSONObject ip : list(seed, "floatingIps")) {
            if (id.equals(ip.getString("port_id"))) {
                ip.remove("port_id");
                ip.remove("fixed_ip_address");
            }
        }
    }

    private JSONObject floatingIp(String address) {
        for (JSONObject ip : list(seed, "floatingIps")) {
            if (ip.getString("address").equals(address)) {
                return ip;
            }
        }
        throw new Fault(404, "Floating IP " + address + " could not be found.");
    }

    // ---------------------------------------------------------------- helpers

    private static Fault notServed(Call call) {
        return new Fault(404, "Not served by the stand-in: " + call.method + " " + String.join("/", call.path));
    }

    private static String userId(Call call) {
        return call.token.getJSONObject("user").getString("id");
    }

    private static String projectId(Call call) {
        return call.token.getJSONObject("project").getString("id");
    }

    private static void adminOnly(Call call) {
        if (!isAdmin(call)) {
            throw new Fault(403, "Policy doesn't allow this operation to be performed.");
        }
    }

    private static boolean isAdmin(Call call) {
        return "admin".equals(call.token.getJSONArray("roles").getJSONObject(0).getString("name"));
    }

    private static List<JSONObject> list(JSONObject holder, String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = holder.getJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    private static JSONObject find(List<JSONObject> items, String idOrName, String kind) {
        for (JSONObject item : items) {
            // A name matches as well as an id, where Nova's flavor GET and Neutron's network GET
            // take ids only.
            if (item.getString("id").equals(idOrName) || idOrName != null && idOrName.equals(item.getString("name"))) {
                return item;
            }
        }
        throw new Fault(404, kind + " " + idOrName + " could not be found.");
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
