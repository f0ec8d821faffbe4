// Part of the stand-in for the app's chat backend (see ChatBackend): a small XML element tree,
// read stanza by stanza from an XMPP stream with the JDK's StAX parser, and written back as text.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class Xml {
    final String name;
    final String ns;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Xml> children = new ArrayList<>();
    String text = "";

    Xml(String name, String ns) {
        this.name = name;
        this.ns = ns;
    }

    /** Reads the element the reader stands on, up to its end tag. */
    static Xml read(XMLStreamReader r) throws XMLStreamException {
        Xml e = new Xml(r.getLocalName(), r.getNamespaceURI());
        for (int i = 0; i < r.getAttributeCount(); i++) {
            e.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                e.children.add(read(r));
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                text.append(r.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                e.text = text.toString();
                return e;
            }
        }
    }

    Xml child(String childName) {
        for (Xml c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    /** The text of the named child, or null. */
    String value(String childName) {
        Xml c = child(childName);
        return c == null ? null : c.text;
    }

    String attr(String attrName) {
        return attrs.get(attrName);
    }

    Xml attr(String attrName, String value) {
        if (value != null) {
            attrs.put(attrName, value);
        }
        return this;
    }

    Xml add(Xml c) {
        children.add(c);
        return this;
    }

    /** Adds a child holding only text. */
    Xml add(String childName, String value) {
        Xml c = new Xml(childName, null);
        c.text = value == null ? "" : value;
        return add(c);
    }

    Xml copy() {
        Xml e = new Xml(name, ns);
        e.attrs.putAll(attrs);
        for (Xml c : children) {
            e.children.add(c.copy());
        }
        e.text = text;
        return e;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, "jabber:client");
        return sb.toString();
    }

    private void write(StringBuilder sb, String parentNs) {
        sb.append('<').append(name);
        if (ns != null && !ns.isEmpty() && !ns.equals(parentNs)) {
            sb.append(" xmlns='").append(escape(ns)).append('\'');
        }
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
        }
        if (children.isEmpty() && text.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>').append(escape(text));
        for (Xml c : children) {
            c.write(sb, ns == null || ns.isEmpty() ? parentNs : ns);
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
