/*
 * Fetches one provider's details by posting its id as provider-id to the provider endpoint, and
 * returns the success map from ApiClient.
 */
package cysavan.makeyourfunction;

import java.util.HashMap;
import java.util.Map;

public class ProviderApi {

    public static Map<String, Object> getProvider(String providerId) throws ApiException {
        
        final String url = "provider/get-provider";
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("provider-id", providerId);
        
        return ApiClient.postRequest(url, params);
    }
    
}
