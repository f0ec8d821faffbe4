// Part of the stand-in for the app's chat backend (see ChatBackend): one client connection, from
// the stream header through STARTTLS, SASL PLAIN and resource binding, then its stanzas.
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.SSLSocket;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class XmppSession implements Runnable {
    private static final String TLS_NS = "urn:ietf:params:xml:ns:xmpp-tls";
    private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";

    private final ChatBackend backend;
    private Socket socket;
    private OutputStream out;
    private boolean secured;
    private String user;
    private String boundJid;

    XmppSession(ChatBackend backend, Socket socket) {
        this.backend = backend;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            out = socket.getOutputStream();
            XMLStreamReader r = openStream(socket.getInputStream());
            while (r != null) {
                int event = r.next();
                if (event == XMLStreamConstants.END_ELEMENT || event == XMLStreamConstants.END_DOCUMENT) {
                    break;
                }
                if (event == XMLStreamConstants.START_ELEMENT) {
                    r = handle(Xml.read(r), r);
                }
            }
        } catch (IOException | XMLStreamException | RuntimeException e) {
            // the client went away or sent what this stand-in does not read
        } finally {
            close();
        }
    }

    /** Reads a new stream header and answers with the features of the stream's stage. */
    private XMLStreamReader openStream(InputStream in) throws IOException, XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        XMLStreamReader r = factory.createXMLStreamReader(in, "UTF-8");
        while (r.next() != XMLStreamConstants.START_ELEMENT) {
            // skip the XML declaration and white space
        }
        StringBuilder features = new StringBuilder("<stream:features>");
        if (!secured) {
            features.append("<starttls xmlns='" + TLS_NS + "'><required/></starttls>");
        } else if (user == null) {
            features.append("<mechanisms xmlns='" + SASL_NS + "'><mechanism>PLAIN</mechanism></mechanisms>");
        } else {
            features.append("<bind xmlns='" + BIND_NS + "'/>");
        }
        write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                + " id='" + UUID.randomUUID() + "' from='" + ChatBackend.SERVICE + "' version='1.0' xml:lang='en'>"
                + features + "</stream:features>");
        return r;
    }

    /** Handles one top-level element; returns the reader to go on with (a new one after a stream restart). */
    private XMLStreamReader handle(Xml e, XMLStreamReader r) throws IOException, XMLStreamException {
        if (!secured) {
            if (!"starttls".equals(e.name)) {
                throw new IOException("STARTTLS is required");
            }
            write("<proceed xmlns='" + TLS_NS + "'/>");
            SSLSocket tls = (SSLSocket) backend.tls.getSocketFactory().createSocket(socket,
                    socket.getInetAddress().getHostAddress(), socket.getPort(), true);
            tls.setUseClientMode(false);
            tls.startHandshake();
            socket = tls;
            out = tls.getOutputStream();
            secured = true;
            return openStream(tls.getInputStream());
        }
        if (user == null) {
            if ("auth".equals(e.name) && "PLAIN".equals(e.attr("mechanism"))) {
                String[] parts = new String(Base64.getDecoder().decode(e.text.trim()), StandardCharsets.UTF_8).split("\0", -1);
                if (parts.length == 3 && backend.checkPassword(parts[1], parts[2])) {
                    user = parts[1];
                    write("<success xmlns='" + SASL_NS + "'/>");
                    return openStream(socket.getInputStream());
                }
            }
            // Any auth other than a PLAIN one with three parts and a matching password ends the
            // stream at once, while RFC 6120 lets the client try again after a SASL failure.
            write("<failure xmlns='" + SASL_NS + "'><not-authorized/></failure></stream:stream>");
            return null;
        }
        if ("iq".equals(e.name) && boundJid == null) {
            Xml bind = e.child("bind");
            if (bind == null) {
                send(ChatBackend.error(e, "wait", "not-authorized"));
                return r;
            }
            String resource = bind.value("resource");
            // A client that sends no resource, or an empty one, is always given the fixed resource
            // GizPub; under RFC 6120, the server would generate a resource for it instead.
            boundJid = user + "/" + (resource == null || resource.isEmpty() ? "GizPub" : resource);
            send(ChatBackend.result(e, null).add(new Xml("bind", BIND_NS).add("jid", boundJid)));
            backend.bound(user, this);
            return r;
        }
        if ("iq".equals(e.name)) {
            String type = e.attr("type");
            if ("get".equals(type) || "set".equals(type)) {
                Xml reply = backend.iq(user, e);
                if (reply != null) {
                    send(reply.attr("to", boundJid));
                }
            }
            // results and errors answer the server's own pushes or relayed IQs: nothing to forward
        } else if ("presence".equals(e.name)) {
            backend.presence(user, e);
        }
        return r;
    }

    void send(Xml stanza) {
        try {
            write(stanza.toString());
        } catch (IOException e) {
            close();
        }
    }

    private synchronized void write(String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    void close() {
        if (user != null && boundJid != null) {
            backend.unbound(user, this);
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
