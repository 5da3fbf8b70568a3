/*
 * Posts a DER-encoded CMP message over HTTP and reads the whole reply into memory. Any failure,
 * whether a status other than 200 or an exception, is printed to stderr and returned as null, so
 * every caller has to check for null.
 */
package kz.prilano.core.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Отправка сообщения CMP на сервер по HTTP (RFC 6712).
 */
public class RequestSender {

    /**
     * @return ответ сервера или null, если его получить не удалось
     */
    public static byte[] sendRequest(String url, byte[] request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // application/pkixcmp is the media type RFC 6712 defines for CMP messages carried over
            // HTTP.
            connection.setRequestProperty("Content-Type", "application/pkixcmp");
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            // Any code other than 200 gives null, including other 2xx codes, and the response body
            // is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.err.println("CMP server " + url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096 bytes at a time until read reports end of stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }
            in.close();
            return response.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success, on the error status and on an exception, so the connection is
            // released in every case.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
