/*
 * Stand-in for the kSOAP2 client, which no registry serves: only the members that UWebService
 * calls, doing a real SOAP 1.1 exchange. The envelope writes the request and reads the reply.
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    protected Object bodyOut;
    public boolean dotNet;

    public SoapEnvelope(int version) {
    }

    /** The request document, UTF-8. */
    public byte[] createRequestData() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
        SoapObject o = (SoapObject) bodyOut;
        sb.append('<').append(o.getName()).append(" xmlns=\"").append(escape(o.getNamespace())).append("\">");
        for (int i = 0; i < o.getPropertyCount(); i++) {
            String name = o.getPropertyName(i);
            // Hors dotNet, les paramètres ne sont pas dans l'espace de noms de la méthode
            sb.append('<').append(name).append(dotNet ? "" : " xmlns=\"\"").append('>')
                    .append(escape(String.valueOf(o.getProperty(i)))).append("</").append(name).append('>');
        }
        sb.append("</").append(o.getName()).append("></v:Body></v:Envelope>");
        return sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Reads the reply: bodyIn becomes the first element of its Body; a Fault becomes an
     * IOException carrying its faultstring, not a SoapObject.
     */
    public void parseResponse(byte[] data) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
            Element body = first(root, "Body");
            bodyIn = body == null ? null : read(first(body, null));
            if (bodyIn instanceof SoapObject && "Fault".equals(((SoapObject) bodyIn).getName()))
                bodyIn = new IOException(String.valueOf(((SoapObject) bodyIn).getProperty("faultstring")));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Element first(Element parent, String localName) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    /** An element with child elements gives a SoapObject, a leaf its text. */
    private static Object read(Element e) {
        if (e == null)
            return null;
        if (first(e, null) == null)
            return e.getTextContent();
        SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                o.addProperty(n.getLocalName(), read((Element) n));
        }
        return o;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
