/*
 * Posts an empty request to the category endpoint and returns ApiClient's success map, or null.
 */
package cysavan.makeyourfunction;

import java.util.HashMap;
import java.util.Map;

public class CategoryApi {
     
    public static Map<String, Object> getCategories() throws ApiException {
        final String url = "category/categorys-map";
        Map<String, String> params = new HashMap<String, String>();
        return ApiClient.postRequest(url, params);
    }
    
}
