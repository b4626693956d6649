/*
 * Pins down the request providers' output. That covers http added to an address without a scheme,
 * + for spaces in encoded parameters, the Accept-Encoding header, and POST bodies with their
 * Content-Length. The file also checks md5, the API-level check and the tint manager's top
 * padding, all under Robolectric.
 */
package com.fenvalix.common.http;

import android.app.Activity;
import android.widget.FrameLayout;

import com.fenvalix.common.util.CryptoUtil;
import com.fenvalix.common.util.Environment;
import com.fenvalix.dozzzer.view.SystemBarTintManager;
import com.fenvalix.dozzzer.view.TintUtil;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void getCarriesEncodedParametersAndHeaders() {
        Map<String, String> headers = new HashMap<>();
        HttpUriRequest get = new GenericHttpGetRequestProvider("host.example/v", headers, map("q", "a b")).generateRequest();
        assertEquals("http://host.example/v?q=a+b", get.getURI().toString());
        assertEquals("gzip/deflate", get.getFirstHeader("Accept-Encoding").getValue());
        // A given https scheme is kept, and an empty parameter map adds no "?" to the URI.
        assertEquals("https://h.example/", new GenericHttpGetRequestProvider("https://h.example/", headers, map()).generateRequest().getURI().toString());
    }

    @Test
    public void postSendsAFormOrTheGivenBody() throws Exception {
        // Without a body the parameters become the URL-encoded form entity and the URI gets no
        // query.
        HttpPost form = (HttpPost) new GenericHttpPostRequestProvider("h.example", new HashMap<>(), map("a", "1 2")).generateRequest();
        assertEquals("http://h.example", form.getURI().toString());
        assertEquals("a=1+2", EntityUtils.toString(form.getEntity()));

        Map<String, String> headers = new HashMap<>();
        // With an explicit body the parameters move into the query string and the body is sent as
        // given.
        HttpPost body = (HttpPost) new GenericHttpPostRequestProvider("h.example", headers, map("a", "1"), "{}").generateRequest();
        assertEquals("http://h.example?a=1", body.getURI().toString());
        assertEquals("{}", EntityUtils.toString(body.getEntity()));
        // The provider writes Content-Length into the caller's header map, and "{}" is 2 bytes.
        assertEquals("2", headers.get("Content-Length"));
    }

    @Test
    public void md5TintAndEnvironment() {
        // The well-known MD5 test vector for "abc", as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.md5("abc"));
        // The test runs on an SDK level above Gingerbread.
        assertFalse(Environment.isGingerOrLess());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout top = new FrameLayout(activity);
        SystemBarTintManager tint = TintUtil.tint(activity, top);
        assertTrue(tint.isStatusBarTintEnabled());
        // The top view's top padding equals the status bar height the tint manager reports.
        assertEquals(tint.getConfig().getStatusBarHeight(), top.getPaddingTop());
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read in pairs, so map("q", "a b") gives {q=a b} and map() gives an empty
        // map. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
