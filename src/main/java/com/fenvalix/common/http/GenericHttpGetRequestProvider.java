/*
 * Builds an Apache HttpClient GET request from a base URI, a header map and a query-parameter map.
 * The URI is normalised once in the constructor. Each generateRequest call then encodes the
 * parameters as a UTF-8 query string and copies every header onto a new HttpGet.
 */
package com.fenvalix.common.http;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class GenericHttpGetRequestProvider implements IRequestProvider {

    private final String uri;

    private final Map<String, String> headers;

    private final Map<String, String> parameters;


    public GenericHttpGetRequestProvider(String uri, Map<String, String> headers, Map<String, String> parameters) {
        this.uri = uri.contains("://") ? uri : "http://" + uri;
        this.headers = headers;
        this.parameters = parameters;
    }

    @Override
    public HttpUriRequest generateRequest() {


        /**
         * Accept-Encoding:gzip/deflate
         */
        if (!headers.containsKey("Accept-Encoding")) {
            // This writes into the map passed to the constructor, so the caller's map gains the
            // entry and later calls find it already present.
            headers.put("Accept-Encoding", "gzip/deflate");
        }

        List<NameValuePair> nvps = new LinkedList<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        // An empty parameter map adds no "?" at all; otherwise entries are form-encoded, so {q: "a
        // b"} gives "?q=a+b".
        String requestParams = parameters.isEmpty() ? "" : "?" + URLEncodedUtils.format(nvps, "UTF-8");

        HttpGet getRequest = new HttpGet(uri + requestParams);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            getRequest.setHeader(entry.getKey(), entry.getValue());
        }
        return getRequest;
    }
}
