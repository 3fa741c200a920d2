/*
 * Stand-in for the maker's svg library, which no registry serves: only what the app calls.
 * It reads the subset that the app's svg assets use: the root viewBox and circles with
 * fill, stroke and stroke-width given as attributes in #rrggbb form.
 */
package eu.fenteno.svglib;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SvgReader {
    private final SvgReaderListener listener;

    public SvgReader(SvgReaderListener listener) {
        this.listener = listener;
    }

    public void read(InputStream is) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Not a readable svg document", e);
        }
        Element root = doc.getDocumentElement();
        String viewBox = root.getAttribute("viewBox");
        if (viewBox.isEmpty()) {
            listener.onViewBox(0, 0, number(root, "width"), number(root, "height"));
        } else {
            String[] v = viewBox.trim().split("[\\s,]+");
            listener.onViewBox(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
        }
        NodeList circles = doc.getElementsByTagName("circle");
        for (int i = 0; i < circles.getLength(); i++) {
            Element c = (Element) circles.item(i);
            listener.onCircle(number(c, "cx"), number(c, "cy"), number(c, "r"),
                    color(c.getAttribute("fill")), color(c.getAttribute("stroke")), number(c, "stroke-width"));
        }
    }

    private static float number(Element e, String name) {
        String s = e.getAttribute(name).replaceAll("[a-z%]+$", "");
        return s.isEmpty() ? 0 : Float.parseFloat(s);
    }

    private static Integer color(String s) {
        if (s.isEmpty() || s.equals("none")) {
            return null;
        }
        if (!s.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Unsupported colour: " + s);
        }
        return 0xFF000000 | Integer.parseInt(s.substring(1), 16);
    }
}
