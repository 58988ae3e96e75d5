/*
 * Blocking HTTP helpers for a GET and a form POST, each returning the response body decoded as
 * UTF-8; because they block, callers such as ListCDR run them on a worker thread.
 */
package com.selsafen.utils;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;

public final class HttpUtils {
    /** GET of url, with params (if any) as its query; the body as text. */
    public static String fetch(String url, List<NameValuePair> params) throws IOException {
        // A url that already carries a query is joined with & instead of ?, so a url ending in
        // ?a=1 with b=2 gains &b=2.
        String query = params == null ? "" : (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
        return execute(new HttpGet(url + query));
    }

    /** Form POST of params to url; the body as text. */
    public static String post(String url, List<NameValuePair> params) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        return execute(post);
    }

    private static String execute(HttpUriRequest request) throws IOException {
        // A new client is made for each request; the body is returned whatever the status code,
        // and I/O failures surface as IOException.
        return EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity(), "UTF-8");
    }
}
