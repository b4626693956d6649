/*
 * Builds an Apache HttpClient POST request whose body is either the form-encoded parameters or a
 * raw string from the caller. Without a raw body, the parameters become a UTF-8 form entity and
 * the URI has no query. With a raw body and a non-empty parameter map, the parameters go into the
 * query string instead. A missing Accept-Encoding header is added to the caller's map before the
 * headers are copied onto the request.
 */
package com.fenvalix.common.http;

import com.fenvalix.common.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class GenericHttpPostRequestProvider implements IRequestProvider {

    private final String uri;

    private final Map<String, String> headers;

    private final Map<String, String> parameters;

    private final String requestBody;


    public GenericHttpPostRequestProvider(String uri, Map<String, String> headers, Map<String, String> parameters) {
        this.uri = uri.contains("://") ? uri : "http://" + uri;
        this.headers = headers;
        this.parameters = parameters;
        // A null body selects the form-entity branch in generateRequest.
        this.requestBody = null;
    }

    public GenericHttpPostRequestProvider(String uri, Map<String, String> headers, Map<String, String> parameters, String requestBody) {
        this.uri = uri.contains("://") ? uri : "http://" + uri;
        this.headers = headers;
        this.parameters = parameters;
        this.requestBody = requestBody;
    }

    @Override
    public HttpUriRequest generateRequest() {
        List<NameValuePair> nvps = new LinkedList<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        // Parameters go into the URL only when a raw body occupies the entity: body "{}" with {id:
        // "7"} posts to uri + "?id=7", while a null body with the same map posts to the bare uri.
        String requestParams = (requestBody != null && !parameters.isEmpty()) ? "?" + URLEncodedUtils.format(nvps, "UTF-8") : "";

        HttpPost postRequest = new HttpPost(uri + requestParams);

        /**
         * Accept-Encoding:gzip/deflate
         */
        if (!headers.containsKey("Accept-Encoding")) {
            headers.put("Accept-Encoding", "gzip/deflate");
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            postRequest.setHeader(entry.getKey(), entry.getValue());
        }

        // With a null body and an empty parameter map, an empty form entity is still set.
        if (requestBody == null)  {
            try {
                HttpEntity formEntity = new UrlEncodedFormEntity(nvps, "UTF-8");
                postRequest.setEntity(formEntity);
            } catch (UnsupportedEncodingException e) {
                Logger.logSevere(e);
                // The checked exception is logged and rethrown unchecked, so callers get a
                // RuntimeException and no request.
                throw new RuntimeException(e);
            }
        } else {
            try {
                HttpEntity bodyEntity = new StringEntity(requestBody);
                postRequest.setEntity(bodyEntity);
                // The value counts the body's chars, so "{}" gives "2"; it is put into the
                // caller's map after the loop above has copied the headers.
                headers.put("Content-Length", String.valueOf(requestBody.length()));
            } catch (UnsupportedEncodingException e) {
                Logger.logSevere(e);
                throw new RuntimeException(e);
            }
        }
        return postRequest;
    }
}
