// Stand-in for the app's chat backend, which cannot be had: an HTTP sign-up and file store and an
// XMPP (c2s) server that speaks the app's custom IQs (jabber:iq:actiondata, jabber:iq:contacts,
// jabber:iq:pushtoken, urn:xmpp:http:upload). It keeps its accounts, groups and files in memory.
// Run it alone with main(), or from tests with start(0, 0) on free ports of this machine.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatBackend {
    static final String SERVICE = "chat-service.example";
    static final String DOMAIN = "chat.example";
    static final String GROUP_DOMAIN = "groups.chat.example";
    static final String BACKEND_JID = "user@server.chat.example/GizPub";
    static final String PUSH_JID = "xmpp.example";
    static final Set<String> UPLOAD_JIDS = new HashSet<>(java.util.Arrays.asList(
            "upload.messaging.example", "files.service.example", "upload.messenger.example", "upload.chat.example"));

    /** What jid_info sets and returns: name, status (a group's "about") and picture. */
    static class Profile {
        String jid, name = "", status, picUrl;
        long updated = System.currentTimeMillis();
    }

    /** A signed-up user. */
    static class Account extends Profile {
        String id, mobile, password, nick, pushToken;
    }

    static class Group extends Profile {
        String contactType;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> admins = new LinkedHashSet<>();
    }

    final Map<String, Account> accountsByMobile = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Group> groups = new HashMap<>();
    final Map<String, XmppSession> sessions = new ConcurrentHashMap<>();
    final Map<String, List<Xml>> queued = new HashMap<>();
    final Map<String, Set<String>> peers = new HashMap<>();
    final Set<String> online = new HashSet<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final ServerSocket xmppSocket;
    private final HttpServer http;
    final SSLContext tls;
    private int groupCounter;

    private ChatBackend(int xmppPort, int httpPort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tls = SSLContext.getInstance("TLS");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(System.getProperty("backend.keystore", "stubs/backend/keystore.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);

        xmppSocket = new ServerSocket(xmppPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.start();
        Thread acceptor = new Thread(() -> {
            while (!xmppSocket.isClosed()) {
                try {
                    Socket socket = xmppSocket.accept();
                    new Thread(new XmppSession(this, socket), "xmpp-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xmpp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static ChatBackend start(int xmppPort, int httpPort) throws Exception {
        return new ChatBackend(xmppPort, httpPort);
    }

    public int xmppPort() {
        return xmppSocket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        xmppSocket.close();
        for (XmppSession s : sessions.values()) {
            s.close();
        }
    }

    public static void main(String[] args) throws Exception {
        ChatBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 5222,
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Chat backend stand-in running. App settings: JABBER_HOSTS=127.0.0.1 JABBER_PORT="
                + backend.xmppPort() + " BASE_URL=" + backend.baseUrl());
        Thread.currentThread().join();
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    // ---------------------------------------------------------------- HTTP: sign-up and files

    private void serveHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        String method = ex.getRequestMethod();
        if ("POST".equals(method) && "/digits/signup".equals(path)) {
            JsonObject json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("nameValuePairs")) {
                json = json.getAsJsonObject("nameValuePairs");
            }
            String mobile = string(json.get("mobile_number"));
            String token = string(json.get("auth_token"));
            if (mobile == null || mobile.isEmpty() || token == null || token.isEmpty()) {
                respond(ex, 400, "{\"error\":\"mobile_number and auth_token are required\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Account account = signUp(mobile, token);
            JsonObject reply = new JsonObject();
            reply.addProperty("id", account.id);
            reply.addProperty("jabber_id", account.jid);
            reply.addProperty("mobile", account.mobile);
            reply.addProperty("registered", true);
            respond(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("PUT".equals(method)) {
            files.put(path, body);
            respond(ex, 200, new byte[0]);
        } else if ("GET".equals(method) && files.containsKey(path)) {
            respond(ex, 200, files.get(path));
        } else {
            respond(ex, 404, new byte[0]);
        }
    }

    private static String string(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    synchronized Account signUp(String mobile, String token) {
        Account account = accountsByMobile.get(mobile);
        if (account == null) {
            account = new Account();
            account.mobile = mobile;
            account.id = Integer.toString(accountsByMobile.size() + 1);
            account.jid = mobile.replaceAll("[^0-9]", "") + "@" + DOMAIN;
            accountsByMobile.put(mobile, account);
            accounts.put(account.jid, account);
        }
        account.password = token;
        return account;
    }

    synchronized boolean checkPassword(String jid, String password) {
        Account account = accounts.get(jid);
        return account != null && account.password != null && account.password.equals(password);
    }

    // ---------------------------------------------------------------- XMPP routing

    /** The user's session is bound: it gets what was queued for it. */
    void bound(String jid, XmppSession session) {
        sessions.put(jid, session);
        List<Xml> pending;
        synchronized (this) {
            pending = queued.remove(jid);
        }
        if (pending != null) {
            for (Xml stanza : pending) {
                session.send(stanza);
            }
        }
    }

    void unbound(String jid, XmppSession session) {
        if (sessions.remove(jid, session)) {
            boolean wasOnline;
            synchronized (this) {
                wasOnline = online.remove(jid);
            }
            if (wasOnline) {
                broadcastPresence(jid, "unavailable");
            }
        }
    }

    /** Hands a stanza to the user's bound session, or keeps it until the user binds. */
    void deliver(String jid, Xml stanza) {
        stanza.attr("to", jid + "/GizPub");
        XmppSession session = sessions.get(jid);
        if (session != null) {
            session.send(stanza);
        } else {
            synchronized (this) {
                queued.computeIfAbsent(jid, k -> new ArrayList<>()).add(stanza);
            }
        }
    }

    /** Hands the stanza to each user who shares a conversation with this one. */
    private void toPeers(String jid, Xml stanza) {
        List<String> to;
        synchronized (this) {
            to = new ArrayList<>(peers.getOrDefault(jid, Collections.emptySet()));
        }
        for (String peer : to) {
            deliver(peer, stanza.copy());
        }
    }

    synchronized void addPeers(String a, String b) {
        if (!a.equals(b)) {
            peers.computeIfAbsent(a, k -> new HashSet<>()).add(b);
            peers.computeIfAbsent(b, k -> new HashSet<>()).add(a);
        }
    }

    void presence(String from, Xml presence) {
        String type = presence.attr("type");
        if (type != null && !"unavailable".equals(type)) {
            return;
        }
        List<String> onlinePeers = new ArrayList<>();
        synchronized (this) {
            if (type == null) {
                online.add(from);
            } else {
                online.remove(from);
            }
            for (String peer : peers.getOrDefault(from, Collections.emptySet())) {
                if (online.contains(peer)) {
                    onlinePeers.add(peer);
                }
            }
        }
        broadcastPresence(from, type);
        if (type == null) {
            XmppSession session = sessions.get(from);
            for (String peer : onlinePeers) {
                if (session != null) {
                    session.send(new Xml("presence", "jabber:client").attr("from", peer).attr("to", from + "/GizPub"));
                }
            }
        }
    }

    private void broadcastPresence(String from, String type) {
        Set<String> to;
        synchronized (this) {
            to = new HashSet<>(peers.getOrDefault(from, Collections.emptySet()));
        }
        for (String peer : to) {
            XmppSession session = sessions.get(peer);
            if (session != null) {
                session.send(new Xml("presence", "jabber:client").attr("from", from).attr("to", peer + "/GizPub").attr("type", type));
            }
        }
    }

    /** An IQ get or set from a signed-in user; returns the reply, or null when there is none. */
    Xml iq(String from, Xml iq) {
        String to = iq.attr("to");
        Xml query = iq.children.isEmpty() ? null : iq.children.get(0);
        String ns = query == null ? "" : query.ns;
        if (to == null || SERVICE.equals(to) || DOMAIN.equals(to) || from.equals(bare(to))) {
            if ("jabber:iq:roster".equals(ns)) {
                return result(iq, null).add(new Xml("query", "jabber:iq:roster"));
            }
            if ("urn:xmpp:ping".equals(ns)) {
                return result(iq, null);
            }
            return error(iq, "cancel", "service-unavailable");
        }
        if (BACKEND_JID.equals(to) && "jabber:iq:actiondata".equals(ns)) {
            return backendAction(from, iq, query);
        }
        if (PUSH_JID.equals(to) && "jabber:iq:pushtoken".equals(ns)) {
            synchronized (this) {
                accounts.get(from).pushToken = query.value("push_token");
            }
            return result(iq, to);
        }
        if (UPLOAD_JIDS.contains(to) && "urn:xmpp:http:upload".equals(ns)) {
            String filename = query.value("filename");
            if (filename == null || filename.isEmpty()) {
                return error(iq, "modify", "bad-request");
            }
            String url = baseUrl() + "/u/" + UUID.randomUUID().toString().replace("-", "") + "/"
                    + filename.replaceAll("[^A-Za-z0-9._-]", "_");
            Xml slot = new Xml("slot", "urn:xmpp:http:upload").add("put", url).add("get", url);
            return result(iq, to).add(slot);
        }
        String target = bare(to);
        Group group;
        boolean user;
        synchronized (this) {
            group = groups.get(target);
            user = accounts.containsKey(target);
        }
        if (group != null && query != null) {
            return groupIq(from, iq, query, group);
        }
        if (user && "set".equals(iq.attr("type")) && query != null) {
            Xml relayed = new Xml("iq", "jabber:client").attr("from", from).attr("id", iq.attr("id")).attr("type", "set")
                    .add(query.copy());
            addPeers(from, target);
            deliver(target, relayed);
            return result(iq, to);
        }
        return error(iq, "cancel", "service-unavailable");
    }

    private Xml groupIq(String from, Xml iq, Xml query, Group group) {
        String action = query.value("action_type");
        if ("member_add".equals(action)) {
            String jid = query.value("jid");
            List<String> members;
            synchronized (this) {
                if (!group.admins.contains(from) || jid == null || !accounts.containsKey(jid)) {
                    return error(iq, "auth", "forbidden");
                }
                group.members.add(jid);
                group.updated = System.currentTimeMillis();
                for (String member : group.members) {
                    addPeers(member, jid);
                }
                members = new ArrayList<>(group.members);
            }
            for (String member : members) {
                deliver(member, info(group.jid, "member_add", "gid", group.jid, "new", jid,
                        "msg", displayName(jid) + " is added"));
            }
            return result(iq, iq.attr("to"));
        }
        if ("member_remove".equals(action) || "admin_add".equals(action)) {
            String jid = query.value("jid");
            List<String> members;
            synchronized (this) {
                if (!group.admins.contains(from) || jid == null || !group.members.contains(jid)) {
                    return error(iq, "auth", "forbidden");
                }
                members = new ArrayList<>(group.members);
                if ("admin_add".equals(action)) {
                    group.admins.add(jid);
                } else {
                    group.members.remove(jid);
                    group.admins.remove(jid);
                }
                group.updated = System.currentTimeMillis();
            }
            for (String member : members) {
                deliver(member, "admin_add".equals(action)
                        ? info(group.jid, action, "gid", group.jid, "new", jid)
                        : info(group.jid, action, "gid", group.jid, "jid", jid, "msg", displayName(jid) + " is removed"));
            }
            return result(iq, iq.attr("to"));
        }
        if ("jid_info".equals(action) && "set".equals(iq.attr("type"))) {
            synchronized (this) {
                if (!group.admins.contains(from)) {
                    return error(iq, "auth", "forbidden");
                }
                applyProfile(query, group);
            }
            return result(iq, iq.attr("to"));
        }
        if ("set".equals(iq.attr("type"))) {
            List<String> members;
            synchronized (this) {
                if (!group.members.contains(from)) {
                    return error(iq, "auth", "forbidden");
                }
                members = new ArrayList<>(group.members);
            }
            for (String member : members) {
                if (!member.equals(from)) {
                    deliver(member, new Xml("iq", "jabber:client").attr("from", from).attr("id", iq.attr("id"))
                            .attr("type", "set").add(query.copy()));
                }
            }
            return result(iq, iq.attr("to"));
        }
        return error(iq, "cancel", "feature-not-implemented");
    }

    private static void applyProfile(Xml query, Profile target) {
        String name = query.value("name"), status = query.value("status"), pic = query.value("pic_url");
        if (name != null) target.name = name;
        if (status != null) target.status = status;
        if (pic != null) target.picUrl = pic;
        target.updated = System.currentTimeMillis();
    }

    private Xml backendAction(String from, Xml iq, Xml query) {
        String action = query.value("action_type");
        String type = iq.attr("type");
        if ("get_data_first_login".equals(action)) {
            new Thread(() -> pushWhatIsKnown(from)).start();
            return result(iq, BACKEND_JID);
        }
        if ("jid_info".equals(action) && "set".equals(type)) {
            Account account;
            synchronized (this) {
                account = accounts.get(from);
                applyProfile(query, account);
            }
            toPeers(from, info(BACKEND_JID, "update_jid_info", "jid", from, "name", account.name,
                    "status", account.status == null ? "" : account.status, "pic_url", account.picUrl == null ? "" : account.picUrl));
            return result(iq, BACKEND_JID);
        }
        if ("jid_info".equals(action)) {
            return result(iq, BACKEND_JID).add(jidInfo(from, query));
        }
        if ("set_nick".equals(action)) {
            String nick;
            synchronized (this) {
                String base = (query.value("name") == null ? "" : query.value("name")).toLowerCase().replaceAll("[^a-z0-9]", "");
                base = base.isEmpty() ? "user" : base;
                nick = base;
                for (int n = 1; nickTaken(nick); n++) {
                    nick = base + n;
                }
                Account account = accounts.get(from);
                account.nick = nick;
                account.updated = System.currentTimeMillis();
            }
            toPeers(from, info(BACKEND_JID, "update_nick", "jid", from, "nick", nick));
            return result(iq, BACKEND_JID).add(new Xml("query", "jabber:iq:actiondata").add("new_nick", nick));
        }
        if ("group_create".equals(action)) {
            Group group = new Group();
            synchronized (this) {
                group.jid = "g" + (++groupCounter) + "@" + GROUP_DOMAIN;
                group.name = query.value("name");
                group.status = query.value("status");
                String contactType = query.value("contact_type");
                group.contactType = contactType == null || contactType.isEmpty() ? "GROUP" : contactType.toUpperCase();
                group.members.add(from);
                group.admins.add(from);
                groups.put(group.jid, group);
            }
            String kind = "CHANNEL".equals(group.contactType) ? "Noticeboard " : "Group ";
            deliver(from, info(group.jid, "group_create", "gid", group.jid, "owner", from,
                    "msg", kind + group.name + " created"));
            return result(iq, BACKEND_JID).add(new Xml("query", "jabber:iq:actiondata").add("group_jid", group.jid));
        }
        return error(iq, "cancel", "feature-not-implemented");
    }

    private boolean nickTaken(String nick) {
        for (Account a : accounts.values()) {
            if (nick.equals(a.nick)) {
                return true;
            }
        }
        return false;
    }

    private synchronized Xml jidInfo(String from, Xml query) {
        String jid = query.value("jid");
        long lastUpdated = 0;
        try {
            lastUpdated = Long.parseLong(query.value("lastUpdated"));
        } catch (RuntimeException ignored) {
        }
        Xml reply = new Xml("query", "jabber:iq:actiondata").add("jid", jid);
        Account account = accounts.get(jid);
        Group group = groups.get(jid);
        long updated = account != null ? account.updated : group != null ? group.updated : 0;
        if (lastUpdated > 0 && updated <= lastUpdated) {
            return reply.add("error", "NO_UPDATE");
        }
        if (account != null) {
            reply.add("name", account.name).add("is_group", "false").add("contact_type", "PERSONAL");
            optional(reply, "nick", account.nick);
            optional(reply, "status", account.status);
            optional(reply, "pic_url", account.picUrl);
        } else if (group != null) {
            boolean channel = "CHANNEL".equals(group.contactType);
            reply.add("name", group.name == null ? "" : group.name).add("is_group", "true")
                    .add("contact_type", group.contactType)
                    .add("members", String.join(";", group.members))
                    .add("admins", String.join(";", group.admins))
                    .add("can_send", Boolean.toString(channel ? group.admins.contains(from) : group.members.contains(from)));
            optional(reply, "about", group.status);
            optional(reply, "status", group.status);
            optional(reply, "pic_url", group.picUrl);
        } else {
            reply.add("name", "");
        }
        return reply;
    }

    private static void optional(Xml reply, String key, String value) {
        if (value != null) {
            reply.add(key, value);
        }
    }

    /** After a first login: the other registered users as contacts, then the user's groups. */
    private void pushWhatIsKnown(String jid) {
        Xml contacts = new Xml("query", "jabber:iq:contacts");
        List<Group> mine = new ArrayList<>();
        synchronized (this) {
            for (Account a : accountsByMobile.values()) {
                if (!a.jid.equals(jid)) {
                    contacts.add(new Xml("contact", null).add("id", a.id).add("mobile", a.mobile)
                            .add("jid", a.jid).add("registered", "true"));
                    addPeers(jid, a.jid);
                }
            }
            for (Group g : groups.values()) {
                if (g.members.contains(jid)) {
                    mine.add(g);
                }
            }
        }
        if (!contacts.children.isEmpty()) {
            deliver(jid, new Xml("iq", "jabber:client").attr("from", BACKEND_JID)
                    .attr("id", "contacts-" + UUID.randomUUID()).attr("type", "set").add(contacts));
        }
        for (Group g : mine) {
            deliver(jid, info(g.jid, "member_add", "gid", g.jid, "new", jid, "msg", "You are added"));
        }
    }

    /** An info push (data_type=info) from the given address, with the given keys and values. */
    static Xml info(String from, String actionType, String... keyValues) {
        Xml query = new Xml("query", "jabber:iq:actiondata").add("data_type", "info").add("action_type", actionType);
        for (int i = 0; i < keyValues.length; i += 2) {
            query.add(keyValues[i], keyValues[i + 1]);
        }
        return new Xml("iq", "jabber:client").attr("from", from).attr("id", "info-" + UUID.randomUUID()).attr("type", "set").add(query);
    }

    private synchronized String displayName(String jid) {
        Account a = accounts.get(jid);
        return a == null || a.name.isEmpty() ? jid : a.name;
    }

    static Xml result(Xml iq, String from) {
        return new Xml("iq", "jabber:client").attr("from", from).attr("id", iq.attr("id")).attr("type", "result");
    }

    static Xml error(Xml iq, String type, String condition) {
        Xml error = new Xml("error", null).attr("type", type).add(new Xml(condition, "urn:ietf:params:xml:ns:xmpp-stanzas"));
        return new Xml("iq", "jabber:client").attr("from", iq.attr("to")).attr("id", iq.attr("id")).attr("type", "error").add(error);
    }
}
