/*
 * Sends form-encoded POST requests to one fixed API host and turns the replies into maps.
 * openPostConnection prepares an authenticated connection, and postRequest encodes the parameters,
 * writes them, reads the reply and parses it with TypedMapParser. A reply counts as an error if
 * the error stream has any bytes or the parsed map has an error key, and both cases become
 * ApiException. Otherwise the map under success is returned. A connection that was opened is
 * disconnected before postRequest returns or throws.
 */
package cysavan.makeyourfunction;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import cysavan.Base64Codec;
import cysavan.TypedMapParser;

public class ApiClient {

    /**
     * Builds a POST connection to location appended to the fixed base URL, with a Basic
     * Authorization header made from user:password, encoded by Base64Codec over its UTF-8 bytes.
     * Nothing is written here; the caller sends the body. A malformed URL or an I/O failure is
     * logged and rethrown as ApiException.
     */
    private static HttpURLConnection openPostConnection(String location) 
                        throws ApiException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://www.eventhost.example:6930/" + location);

            conn = (HttpURLConnection) url.openConnection();

            final String userId = "API_USER";
            final String password = "API_PASSWORD";
            final String authString = userId + ":" + password;
            final String base64AuthString = Base64Codec.base64Encode(authString.getBytes("UTF-8"));

            conn.setRequestProperty("Authorization", "Basic " + base64AuthString);
            // Each connect or read waits up to 50 seconds before failing, blocking the calling
            // thread for that long.
            conn.setReadTimeout(50000 /* milliseconds */);
            conn.setConnectTimeout(50000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            // Output must be enabled before postRequest calls getOutputStream, or that call fails.
            conn.setDoOutput(true);
        } catch (MalformedURLException ex) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.SEVERE, null, ex);
            throw new ApiException("Unable to connect to server");
        } catch (IOException ex) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.SEVERE, null, ex);
            throw new ApiException("Unable to connect to server");
        }

        return conn;
    }

    /**
     * Returns the success map of the reply, or null when the reply has neither success nor error.
     * Connection and I/O failures become ApiException "Server connectivity error". The
     * ApiExceptions thrown inside the try are not IOExceptions, so they pass through unchanged.
     */
    protected static Map<String, Object> postRequest(String location, 
                            Map<String, String> parameters) 
                            throws ApiException {
        // Creates a new instance of HttpURLConnection ---------------------
        HttpURLConnection conn = null;
                
        try {

            conn = openPostConnection(location);
            
            StringBuilder postData = new StringBuilder();
            boolean isFirst = true;

            // Builds key=value pairs joined by &, in the map's iteration order. Keys are trimmed
            // but not encoded; values are URL-encoded, and a null value leaves key= with nothing
            // after it. Example: mobile-number "98 76" and password null give
            // mobile-number=98+76&password=, in whatever order the map yields.
            for (Map.Entry<String, String> param : parameters.entrySet()) {
                String key = param.getKey();
                String val = param.getValue();

                if ( isFirst ) {
                    isFirst = false;
                } else {
                    postData.append("&");
                }

                postData.append(key.trim());
                postData.append("=");
                if ( val != null ) {
                    postData.append(URLEncoder.encode(val, "UTF-8"));
                }
            }
            
            // The body is written and the writer closed, finishing the request, before any
            // response is read.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData.toString());
            writer.flush();
            writer.close();
            os.close();
            
            ByteArrayOutputStream respStream = new ByteArrayOutputStream();
            // Any bytes on the error stream are read in full and become the exception message,
            // decoded with the platform default charset.
            InputStream es = conn.getErrorStream();
            if (es != null) {
                while (true) {
                    int ch = es.read();
                    if (ch == -1) {
                        break;
                    }
                    respStream.write(ch);
                }
            }
            if (respStream.size() != 0) {
                throw new ApiException(new String(respStream.toByteArray()));
            }


            respStream.reset();

            // HttpURLConnection's getInputStream throws IOException for an HTTP error status,
            // which ends in the catch below.
            InputStream is = conn.getInputStream();
            if (is != null) {
                while (true) {
                    int ch = is.read();
                    if (ch == -1) {
                        break;
                    }
                    respStream.write(ch);
                }
            }


            String responseString = new String(respStream.toByteArray());
            
            conn.connect();

            // An error entry must be a String and a success entry a map, or the casts throw
            // ClassCastException, which is not caught here.
            Map<String, Object> valueMap = TypedMapParser.parseMap(responseString);
            if (valueMap.containsKey("error")) {
                String message = (String) valueMap.get("error");
                throw new ApiException(message);
            }

            if (valueMap.containsKey("success")) {
                return (Map<String, Object>) valueMap.get("success");
            }
            
        } catch (IOException ex) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.SEVERE, null, ex);
            throw new ApiException("Server connectivity error");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        
        // Reached when the parsed reply has neither an error nor a success key.
        return null;        
    }
    
}
