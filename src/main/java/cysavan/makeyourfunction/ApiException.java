/*
 * Checked exception whose message carries the failure text that ApiClient reports to callers.
 */
package cysavan.makeyourfunction;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
    
}
