/*
 * Stand-in for the MyCard payment SDK's HTTP helper, which cannot be had here: a form POST that
 * answers the response body.
 */
package tw.com.beltetia.paymentsdk.https;

import android.content.ContentValues;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CustomHttpURLConnection {
    public static String postByHttpURLConnection(String url, ContentValues values) throws Exception {
        Uri.Builder form = new Uri.Builder();
        for (String key : values.keySet()) {
            form.appendQueryParameter(key, values.getAsString(key));
        }
        byte[] body = form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            return answer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
