package com.novacore.network;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads JSON files from the object store.
 */
public class NetWorkGet {
    /**
     * @return the object bucket/key parsed as JSON; throws the SDK's ServiceException (e.g. NoSuchKey),
     * ClientException (no connection) or JSONException
     */
    public JSONObject getJsonFileByOSS(OSS oss, String bucket, String key) throws Exception {
        GetObjectResult result = oss.getObject(new GetObjectRequest(bucket, key));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = result.getObjectContent()) {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        }
        return new JSONObject(buf.toString("UTF-8"));
    }
}
