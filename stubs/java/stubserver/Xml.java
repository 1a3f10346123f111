// Stand-in for the organisation's directory server (see DirectoryServer): compact XML writing and
// reading of the XML request bodies the app sends.
package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Writes compact XML (no whitespace between tags: the app's parsers read numbers untrimmed). */
final class Xml {
    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

    Xml open(String name) {
        sb.append('<').append(name).append('>');
        return this;
    }

    Xml close(String name) {
        sb.append("</").append(name).append('>');
        return this;
    }

    /** A leaf element; a null value writes nothing. */
    Xml leaf(String name, Object value) {
        if (value == null) return this;
        open(name);
        sb.append(escape(String.valueOf(value)));
        return close(name);
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    static String yesNo(boolean b) {
        return b ? "yes" : "no";
    }

    // ---- reading requests ----

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    /** First descendant element with this name (ignoring case), or null. */
    static Element find(Element root, String name) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                if (e.getTagName().equalsIgnoreCase(name)) return e;
                Element deeper = find(e, name);
                if (deeper != null) return deeper;
            }
        }
        return null;
    }

    /** Trimmed text of the first descendant with this name; null when absent, empty or "null". */
    static String text(Element root, String name) {
        Element e = find(root, name);
        if (e == null) return null;
        String t = e.getTextContent().trim();
        return t.isEmpty() || t.equals("null") ? null : t;
    }

    static Long number(Element root, String name) {
        String t = text(root, name);
        if (t == null) return null;
        try {
            return Long.parseLong(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Direct children with this name (ignoring case). */
    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        if (parent == null) return out;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equalsIgnoreCase(name)) out.add((Element) n);
        }
        return out;
    }

    private Xml() {
    }

    static Xml doc() {
        return new Xml();
    }
}
