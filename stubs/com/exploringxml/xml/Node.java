// Stand-in for the XML element class that the design is read into, which no registry serves: an
// element's name, attributes and child elements, parsed with the platform's XmlPullParser.
package com.exploringxml.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Node {
    private final String name;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final List<Node> children = new ArrayList<Node>();

    private Node(XmlPullParser parser) throws Exception {
        name = parser.getName();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                children.add(new Node(parser));
            }
        }
    }

    /** Reads the root element of a UTF-8 document. */
    public static Node parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        parser.nextTag();
        return new Node(parser);
    }

    public String getName() {
        return name;
    }

    /** The attribute's value, or null when the element has none of that name. */
    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public List<Node> getChildren() {
        return children;
    }
}
