package com.fenroLix.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helper for the server's XML replies.
 */
public class XMLDOMParser {

    /**
     * Parses the whole stream. A reply that is not well-formed XML ends in an IOException, never
     * in a null Document.
     */
    public Document getDocument(InputStream inputStream) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    /**
     * Text of the first element named name under item, or "" when there is none.
     */
    public String getValue(Element item, String name) {
        Node node = item.getElementsByTagName(name).item(0);
        if (node == null || node.getTextContent() == null) {
            return "";
        }
        return node.getTextContent();
    }
}
