/*
 * Stand-in for the kSOAP2 client (see org.ksoap2.SoapEnvelope): the envelope UWebService fills
 * and reads back.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The first value of the reply's body; a SOAP fault is thrown with its faultstring. */
    public Object getResponse() throws Exception {
        if (bodyIn instanceof Exception)
            throw (Exception) bodyIn;
        SoapObject body = (SoapObject) bodyIn;
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }
}
