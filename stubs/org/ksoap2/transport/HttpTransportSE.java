/*
 * Stand-in for the kSOAP2 client (see org.ksoap2.SoapEnvelope): a SOAP 1.1 POST over
 * HttpURLConnection, which honours the JVM's http.proxyHost and http.proxyPort.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = envelope.createRequestData();
        HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
        try {
            cnx.setDoOutput(true);
            cnx.setRequestMethod("POST");
            cnx.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            cnx.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream os = cnx.getOutputStream()) {
                os.write(request);
            }
            // Une faute SOAP arrive avec le code 500 : son corps est lu aussi
            InputStream is = cnx.getResponseCode() >= 400 ? cnx.getErrorStream() : cnx.getInputStream();
            if (is == null)
                throw new IOException("HTTP " + cnx.getResponseCode());
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = is) {
                in.transferTo(reply);
            }
            envelope.parseResponse(reply.toByteArray());
        } finally {
            cnx.disconnect();
        }
    }
}
