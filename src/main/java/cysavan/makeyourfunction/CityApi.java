/*
 * Requests the city map with no parameters; FirstActivity reads city-id and city-name from each
 * value.
 */
package cysavan.makeyourfunction;

import java.util.HashMap;
import java.util.Map;

public class CityApi {
     
    public static Map<String, Object> getCities() throws ApiException {
        final String url = "city/citys-map";
        Map<String, String> params = new HashMap<String, String>();
        return ApiClient.postRequest(url, params);
    }
    
}
