/*
 * Pairs an HTTP status code with the raw body bytes. makeRequest creates these and downloadFile
 * writes them to disk.
 */
package net.lanbevel.application.api;

import java.nio.charset.StandardCharsets;

public class HttpResponse {

    private final int statusCode;
    private final byte[] responseBytes;

    /**
     * Decodes the body as UTF-8. A null or zero-length body gives an empty string.
     */
    public String getResponse() {
        if (responseBytes == null || responseBytes.length == 0) {
            return "";
        }
        return new String(responseBytes, StandardCharsets.UTF_8);
    }

    public HttpResponse(int statusCode, byte[] responseBytes) {
        this.statusCode = statusCode;
        this.responseBytes = responseBytes;
    }

    /* Getter */
    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }
}
