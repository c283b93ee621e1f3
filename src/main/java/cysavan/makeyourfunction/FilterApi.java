/*
 * Requests the filter map with no parameters and returns ApiClient's success map, or null.
 */
package cysavan.makeyourfunction;

import java.util.HashMap;
import java.util.Map;

public class FilterApi {
    public static Map<String, Object> getFilters() throws ApiException {
        final String url = "filter/filters-map";
        Map<String, String> params = new HashMap<String, String>();
        return ApiClient.postRequest(url, params);
    }
}
