package com.km.gallerylibrary.topbackground.network;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * lastResponse is static and shared by all instances, so it persists across calls and threads;
 * each request clears it first.
 */
public class ServiceHandler {

    static String lastResponse;
    public final static int GET = 1;
    public final static int POST = 2;

    /**
     * Making service call
     *
     * @url - url to make request
     * @method - GET/POST
     */
    public String request(String url, int method) {
        // Passes no params, so a GET sends the url unchanged.
        return request(url, method, null);
    }

    /**
     * Making service call
     *
     * @url - url to make request
     * @method - GET/POST
     * @params - http request params
     */
    public String request(String url, int method, List<NameValuePair> params) {

        // Any method other than GET or POST leaves httpResponse null, and getEntity then throws a
        // NullPointerException that these catches do not handle.
        lastResponse = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpEntity httpEntity = null;
            HttpResponse httpResponse = null;

            if (method == POST) {
                HttpPost httpPost = new HttpPost(url);
                if (params != null) {
                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                }
                httpResponse = httpClient.execute(httpPost);

            } else if (method == GET) {
                String paramString = "";
                if (params != null) {
                    paramString = URLEncodedUtils.format(params, "utf-8");
                    // Appends with "?" unconditionally, so a url that already has a query string
                    // gets a second "?".
                    url += "?" + paramString;
                }
                HttpGet httpGet = new HttpGet(url);

                httpResponse = httpClient.execute(httpGet);

            }
            httpEntity = httpResponse.getEntity();
            lastResponse = EntityUtils.toString(httpEntity);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On an I/O failure this returns null, as lastResponse was cleared before the request.
        return lastResponse;
    }
}
