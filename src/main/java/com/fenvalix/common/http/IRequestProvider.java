package com.fenvalix.common.http;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Builds the HTTP request that a caller then executes.
 */
public interface IRequestProvider {

    HttpUriRequest generateRequest();
}
