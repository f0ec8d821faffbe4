package com.misaria.chappy;

import android.os.Bundle;

import com.misaria.chappy.database.DB_User;
import com.misaria.chappy.exmpp.MyXmppIqPacket;
import com.misaria.chappy.exmpp.iq.ActionDataIq;
import com.misaria.chappy.exmpp.providers.ActionDataProvider;
import com.misaria.chappy.util.DatabaseUtil;
import com.misaria.pub.TestMyApplication;

import java.io.File;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;

/**
 * A second phone in the job tests: a user who signs up with the backend and speaks the app's
 * jabber:iq:actiondata protocol over its own XMPP connection.
 */
public class Peer {
    public final String jid;
    private final String token;
    private String name;
    private XMPPTCPConnection connection;
    /** The actiondata IQs this phone received, with "from" added. */
    public final BlockingQueue<Bundle> received = new LinkedBlockingQueue<>();
    public final BlockingQueue<Presence> presences = new LinkedBlockingQueue<>();

    private Peer(String jid, String token) {
        this.jid = jid;
        this.token = token;
    }

    /** Signs the number up with the backend's HTTP sign-up, as the app does. */
    public static Peer signUp(String mobile) throws Exception {
        String token = "token=" + mobile.replaceAll("[^0-9]", "") + ",secret=peer";
        HttpURLConnection http = (HttpURLConnection) new URL(TestMyApplication.backend().baseUrl() + "/digits/signup").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(new JSONObject().put("mobile_number", mobile).put("auth_token", token).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new Peer(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("jabber_id"), token);
        }
    }

    public Peer connect() throws Exception {
        ProviderManager.addIQProvider("query", "jabber:iq:actiondata", new ActionDataProvider());
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(jid, token).setServiceName("chat-service.example")
                .setHost("127.0.0.1").setPort(TestMyApplication.backend().xmppPort())
                .setResource("GizPub").build());
        connection.registerIQRequestHandler(new AbstractIqRequestHandler("action", "jabber:iq:actiondata",
                IQ.Type.set, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ request) {
                Bundle data = new Bundle(((ActionDataIq) request).getData());
                data.putString("from", request.getFrom());
                received.add(data);
                return IQ.createResultIQ(request);
            }
        });
        connection.addAsyncStanzaListener(stanza -> presences.add((Presence) stanza),
                stanza -> stanza instanceof Presence);
        connection.connect();
        connection.login();
        connection.sendStanza(new Presence(Presence.Type.available));
        return this;
    }

    /** Sends an actiondata IQ set and waits for the server's receipt. */
    public void send(String to, Map<String, String> data) throws Exception {
        MyXmppIqPacket iq = new MyXmppIqPacket("jabber:iq:actiondata", data);
        iq.setType(IQ.Type.set);
        iq.setTo(to);
        connection.createPacketCollectorAndSend(iq).nextResultOrThrow();
    }

    /** Sends a chat message key by key: data_type msg and the given msg_type, then pairs of keys and values. */
    public void msg(String to, String msgType, String... keyValues) throws Exception {
        Map<String, String> data = new java.util.HashMap<>();
        data.put("data_type", "msg");
        data.put("msg_type", msgType);
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        send(to, data);
    }

    /** Asks the backend for something (group_create, set_nick, ...) and returns its reply's data. */
    public Bundle ask(String to, String... keyValues) throws Exception {
        Map<String, String> data = new java.util.HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        MyXmppIqPacket iq = new MyXmppIqPacket("jabber:iq:actiondata", data);
        iq.setType(IQ.Type.get);
        iq.setTo(to);
        IQ reply = connection.createPacketCollectorAndSend(iq).nextResultOrThrow();
        return reply instanceof ActionDataIq ? ((ActionDataIq) reply).getData() : new Bundle();
    }

    /** A user who signed up on another phone, is connected and has published the name. */
    public static Peer named(String mobile, String name) throws Exception {
        return signUp(mobile).connect().publishName(name);
    }

    /** Publishes this user's name, as the app does after its first sign-in. */
    public Peer publishName(String name) throws Exception {
        this.name = name;
        return publish("name", name, "status", "here");
    }

    /** This user as the app under test stores it. */
    public DB_User user() {
        return DatabaseUtil.instance.get_DB_User(jid);
    }

    /** The app under test has fetched this user's published name. */
    public boolean knownByTheApp() {
        return name != null && name.equals(user().getName());
    }

    /** Uploads a file to the backend's file store, as the app does before sending it; returns its URL. */
    public static String upload(File file) throws Exception {
        String url = TestMyApplication.backend().baseUrl() + "/u/peer/" + file.getName();
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(java.nio.file.Files.readAllBytes(file.toPath()));
        }
        if (put.getResponseCode() != 200) {
            throw new AssertionError("upload refused: " + put.getResponseCode());
        }
        return url;
    }

    /** Publishes this user's profile (jid_info set) with the given keys and values. */
    public Peer publish(String... keyValues) throws Exception {
        Map<String, String> data = new java.util.HashMap<>();
        data.put("action_type", "jid_info");
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        send("user@server.chat.example/GizPub", data);
        return this;
    }

    /** The next received IQ whose key has the value, waiting for it; earlier others are dropped. */
    public Bundle next(String key, String value) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Bundle data = received.poll(100, TimeUnit.MILLISECONDS);
            if (data != null && value.equals(data.getString(key))) {
                return data;
            }
            Jobs.idle();
        }
        throw new AssertionError("no IQ with " + key + "=" + value + " reached " + jid);
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
