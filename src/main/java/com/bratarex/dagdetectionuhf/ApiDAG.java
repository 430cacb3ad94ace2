/*
 * Runs one HTTP request on a background thread and hands the outcome to a listener on the UI
 * thread. The caller passes a method selector ("GET", "GET_EXTENDED", or anything else for a form
 * POST), a tag that is echoed back, the URL and, for the last two modes, a fourth string.
 * doInBackground reads the whole response body into responseString and sets bError. onPostExecute
 * then passes bError, the tag and the body to listener.onTaskCompleted, so results travel through
 * the fields rather than the return value.
 */
package com.bratarex.dagdetectionuhf;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ApiDAG extends AsyncTask {
    public String MethodString = "";
    public String responseString = "";
    /**
     * GET and POST reset this to false on success, but GET_EXTENDED only ever sets it true on an
     * exception, so a successful GET_EXTENDED reports the value the field already held.
     */
    public Boolean bError = false;

    private OnTaskCompleted listener;

    public ApiDAG(OnTaskCompleted listener)
    {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result = "";
        // Stays as the reported response whenever no body stream is read, including after any
        // caught exception, so the listener receives this text alongside the error flag.
        String sResponse = "No internet connection : Did not work!";
        // Parameter order is method, tag, URL, then an optional fourth value; fewer than three
        // parameters throws here, outside any try block.
        String sMethod = params[0].toString();
        MethodString = params[1].toString();
        String sUrl = params[2].toString();
        if (sMethod.equalsIgnoreCase("GET")) {
            try {
                //http request objects
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(new HttpGet(sUrl));
                HttpEntity entity = response.getEntity();
                //fetching the response content
                InputStream inputStream = entity.getContent();
                //read the ResultString into a string
                if (inputStream != null) {
                    //code to convert the result string to string
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined without separators, so a body of "a\nb" arrives as
                        // "ab".
                        result = result + line;
                    }
                    inputStream.close();
                    bError = false;
                    sResponse = result;
                }
                else
                {
                    bError = true;
                }
            } catch (Exception e) {
                //error connecting the webpage
                Log.d("InputStream", e.getLocalizedMessage());
                bError = true;
            }
        }
        else if (sMethod.equalsIgnoreCase("GET_EXTENDED")) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(sUrl);
                String sUserAgentWebToken =  params[3].toString();
                // The fourth parameter holds the user agent and the token separated by a tab, e.g.
                // "Agent\tTOKEN". Without a tab, parts[1] throws, which the catch below turns into
                // bError = true.
                String[] parts = sUserAgentWebToken.split("\t"); // TAB separated
                String sUserAgent =  parts[0];
                String sWebToken =  parts[1];

                httpGet.setHeader("User-Agent", sUserAgent);
                httpGet.setHeader("Content-Type", "application/json");
                // The token is placed after "Basic " exactly as given, with no encoding here.
                httpGet.setHeader("Authorization", "Basic " + sWebToken);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                //fetching the response content
                InputStream inputStream = entity.getContent();
                //read the ResultString into a string
                if (inputStream != null) {
                    //code to convert the result string to string
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        result = result + line;
                    }
                    inputStream.close();
                    sResponse = result;
                }

            } catch (Exception e) {
                //error connecting the webpage
                Log.d("InputStream", e.getLocalizedMessage());
                bError = true;
            }


        }

        else {
            try {
                // Expected in query form, e.g. "a=1&b=2", with no leading "?".
                String ssParams =  params[3].toString();


                HttpPost httpPost = new HttpPost(sUrl);
                //passing the param to POST
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // Splitting happens before unescaping, so a value containing "/0x26" or "/0x3d"
                // survives as a single pair: "q=x/0x26y" becomes name q, value "x&y".
                String[] arSplitters = ssParams.split("&");
                for(Integer i =0;i < arSplitters.length;i++)
                {
                    String[] arVals = arSplitters[i].split("=");
                    String sVarName =    arVals[0];
                    String sValue = "";
                    // A pair without "=" or with more than one "=" gets an empty value rather than
                    // failing.
                    if (arVals.length == 2) {
                        sValue =  arVals[1].replace("/0x26", "&");
                        sValue =  sValue.replace("/0x3d", "=");
                    }

                    nameValuePairs.add(new BasicNameValuePair(sVarName,sValue));

               }

                // The form entity URL-encodes names and values again, so they must be passed here
                // in decoded form.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                //  url with the post data
                //http post
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                //fetching the response content
                InputStream inputStream = entity.getContent();
                //read the ResultString into a string
                if (inputStream != null) {
                    //code to convert the result string to string
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        result = result + line;
                    }
                    inputStream.close();
                    bError = false;
                    sResponse = result;
                }
                else
                {
                    bError = true;
                }
            } catch (Exception e) {
                //error connecting the webpage
                Log.d("InputStream", e.getLocalizedMessage());
                bError = true;
            }


        }
        // Copied to the field because the method's return value is discarded.
        responseString = sResponse;

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread after doInBackground finishes; the listener supplied to the
        // constructor must be non-null.
        listener.onTaskCompleted(bError, MethodString, responseString);
    }


}
