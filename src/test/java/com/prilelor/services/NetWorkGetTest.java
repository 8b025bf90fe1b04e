/*
 * Reads JSON with NetWorkGet.getJsonFileByOSS from StandInServer, using an OSS client aimed at the
 * server's port. Objects are served from files under the base's temporary folder at the path
 * bucket/key, so the test writes the file before it reads. A missing key must come back as an OSS
 * ServiceException with status 404 and error code NoSuchKey.
 */
package com.prilelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.novacore.network.NetWorkGet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NetWorkGetTest extends StandInTestBase {

    // the client as DawApp makes it when the "OssEndpoint" setting is set
    private OSS client() {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setPathStyleAccessEnable(true);
        return new OSSClient(app, "http://127.0.0.1:" + server.getPort(),
                new OSSPlainTextAKSKCredentialProvider("buddy2", "buddy2"), conf);
    }

    @Test
    public void readsJsonObject() throws Exception {
        // Bucket "docs" and key "buddy2/version.json" map to this file under folder.
        File file = new File(folder, "docs/buddy2/version.json");
        file.getParentFile().mkdirs();
        // Both a string and a number field are written so that getString and getInt are each
        // checked.
        Files.write(file.toPath(), "{\"version\":\"2.1\",\"size\":42}".getBytes(StandardCharsets.UTF_8));
        JSONObject json = new NetWorkGet().getJsonFileByOSS(client(), "docs", "buddy2/version.json");
        assertEquals("2.1", json.getString("version"));
        assertEquals(42, json.getInt("size"));
    }

    @Test
    public void absentObjectThrowsNoSuchKey() throws Exception {
        try {
            new NetWorkGet().getJsonFileByOSS(client(), "docs", "buddy2/none.json");
            // Only reached if no exception is thrown. Its AssertionError is not a
            // ServiceException, so it is not caught below.
            fail();
        } catch (ServiceException e) {
            assertEquals(404, e.getStatusCode());
            assertEquals("NoSuchKey", e.getErrorCode());
        }
    }
}
