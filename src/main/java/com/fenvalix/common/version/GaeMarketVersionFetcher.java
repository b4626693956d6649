package com.fenvalix.common.version;

import com.fenvalix.common.http.GenericHttpGetRequestProvider;
import com.fenvalix.common.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the market version server for a package's current version code. The server's address is
 * the system property market.version.server.
 */
public class GaeMarketVersionFetcher {

    public static final String SERVER_PROPERTY = "market.version.server";
    public static final String DEFAULT_SERVER = "https://market-version.app.example/version";

    private final String packageName;

    public GaeMarketVersionFetcher(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The served version code, or -1 when the server cannot be reached or gives no number.
     */
    public int fetchVersionCode() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("package", packageName);
        HttpUriRequest request = new GenericHttpGetRequestProvider(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER),
                new HashMap<String, String>(), parameters).generateRequest();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(request);
            String body = EntityUtils.toString(response.getEntity()).trim();
            if (response.getStatusLine().getStatusCode() != 200) {
                Logger.logWarning("No market version for " + packageName + ": " + response.getStatusLine());
                return -1;
            }
            return Integer.parseInt(body);
        } catch (Exception e) {
            Logger.logWarning("Market version check failed for " + packageName, e);
            return -1;
        }
    }
}
