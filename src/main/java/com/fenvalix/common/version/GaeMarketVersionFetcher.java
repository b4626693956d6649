package com.fenvalix.common.version;

import com.fenvalix.common.http.GenericHttpGetRequestProvider;
import com.fenvalix.common.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the market version server for a package's current version code. The server's address is
 * the system property market.version.server. It speaks plain HTTP, the scheme the request provider
 * gives an address without one; httpclient's SSL factory is never loaded, since the platform's own
 * older org.apache.http.conn.ssl classes would clash with it.
 */
public class GaeMarketVersionFetcher {

    public static final String SERVER_PROPERTY = "market.version.server";
    public static final String DEFAULT_SERVER = "market-version.app.example/version";

    private static final Registry<ConnectionSocketFactory> HTTP = RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();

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
        try (CloseableHttpClient client = HttpClients.createMinimal(new BasicHttpClientConnectionManager(HTTP))) {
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
