/*
 * Calls a SOAP 1.1 web service on a background thread and hands the outcome to an OnTaskCompleted
 * listener. The first execute argument names the remote method, and the later arguments are read
 * as name/value pairs that become request properties. doInBackground stores the method name, the
 * response text and an error flag in public fields, and onPostExecute then passes them to the
 * listener on the UI thread.
 */
package com.bratarex.dagdetectionuhf;

import android.os.AsyncTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UWebService extends AsyncTask {

    private static String NAMESPACE = "U-WebService";
    private static String URL = "http://test.service.example/U-WebService.soap";
    private static String SOAP_ACTION = URL;
    public String MethodString = "";
    public String responseString = "";
    public Boolean bError = false;
    private OnTaskCompleted listener;

    public UWebService(OnTaskCompleted listener) {
        this.listener=listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        SoapObject request = new SoapObject(NAMESPACE, params[0].toString());
        MethodString = params[0].toString();
        if (params.length > 1) {
            // Pairs start at index 1, so execute("M", "a", "1", "b", "2") sends the properties a=1
            // and b=2 to method M.
            for (int i = 1; i < params.length; i += 2) {
                request.addProperty(params[i].toString(), params[i + 1].toString());
            }
        }
            HttpTransportSE transport = null;
            SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            env.dotNet = true;
            env.setOutputSoapObject(request);
            transport = new HttpTransportSE(URL);

             try {
                transport.call(SOAP_ACTION, env);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A SOAP fault is not a SoapObject: getResponse below throws it
            Object response = env.bodyIn;
            // An exception from call is only printed, so a failed call leaves bodyIn null and is
            // reported here as an error with a fixed message.
            if(response == null)
            {
                responseString = "url not found";
               bError=true;
            }
            else
            {
                try {
                    Object tempResp = env.getResponse();
                    responseString = tempResp.toString();
                } catch (Exception e) {
                    responseString = "error"+e.getLocalizedMessage();
                    bError=true;
                }
            }
        return null;
    }

    protected void onPostExecute(Object onPost) {
        listener.onTaskCompleted(bError,MethodString,responseString);

    }
}
