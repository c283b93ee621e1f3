/*
 * Wraps each user-related server endpoint in a call that puts its arguments into a parameter map
 * and passes it to ApiClient.postRequest. Nested classes group the address, basket, review and
 * query endpoints. Each call returns the server's success map, or null when the reply has neither
 * success nor error, and any server error arrives as ApiException. A null argument is still sent,
 * as a key with an empty value.
 */
package cysavan.makeyourfunction;

import java.util.HashMap;
import java.util.Map;

public class UserApi {

    /**
     * Posts mobile-number and password to the login endpoint; FirstActivity stores the returned
     * map as the logged-in user.
     */
    public static Map<String, Object> login(String mobileNumber, String password) 
                        throws ApiException {
        
        final String url = "user/user-login";
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile-number", mobileNumber);
        params.put("password", password);
        
        return ApiClient.postRequest(url, params);
    }
    
    /**
     * Sends new-password and confirm-password exactly as given, along with mobile-number,
     * email-address and user-name. Nothing here compares the two passwords.
     */
    public static Map<String, Object> updateUser(String mobileNumber, 
                        String emailAddress, String userName, String newPassword, 
                        String confirmPassword) 
                        throws ApiException {
        
        final String url = "user/update-user";
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile-number", mobileNumber);
        params.put("email-address", emailAddress);
        params.put("user-name", userName);
        params.put("new-password", newPassword);
        params.put("confirm-password", confirmPassword);
        
        return ApiClient.postRequest(url, params);
    }
    
    /**
     * Posts the same five fields as updateUser to the signup endpoint, with the two passwords sent
     * unchanged and not compared.
     */
    public static Map<String, Object> signUp(String mobileNumber, String newPassword, 
                        String confirmPassword, String userName, String email) throws ApiException {
        
        final String url = "user/user-signup";
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile-number", mobileNumber);
        params.put("new-password", newPassword);
        params.put("confirm-password", confirmPassword);
        params.put("user-name", userName);
        params.put("email-address", email);
        
        return ApiClient.postRequest(url, params);
    }

    /**
     * Posts mobile-number and user-address-id to checkout-cod. Unlike the other calls this is a
     * protected instance method returning a raw Map, so a caller needs a UserApi object and must
     * be in this package or a subclass.
     */
    protected Map checkoutCod(String mobileNumber, String userAddressId) throws ApiException
    {
        final String url = "user/checkout-cod";
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile-number", mobileNumber);
        params.put("user-address-id", userAddressId);
        
        return ApiClient.postRequest(url, params);
    }

    /**
     * Calls that add or remove a saved address for the user given by the mobile number.
     */
    public static class UserAddressApi {

        /**
         * Removes the address with userAddressId, sending mobile-number alongside it.
         */
        public static Map<String,Object> deleteAddress(String mobileNumber, 
                                    String userAddressId) throws ApiException {
            
            final String url = "user/delete-user-address";
            
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile-number", mobileNumber);
            params.put("user-address-id", userAddressId);
            
            return ApiClient.postRequest(url, params);
        }
        
        /**
         * All six values are sent as strings with no local validation.
         */
        public static Map<String, Object> createAddress(String mobileNumber, 
                                String contactPerson, String contactNumber, 
                                String address, String pincode, String cityId) 
                                throws ApiException {
            
            final String url = "user/create-user-address";
            
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile-number", mobileNumber);
            params.put("contact-person", contactPerson);
            params.put("contact-number", contactNumber);
            params.put("address", address);
            params.put("pincode", pincode);
            params.put("city-id", cityId);
            
            return ApiClient.postRequest(url, params);
        }
    }
    
    /**
     * Calls that add or remove entries in the user's basket.
     */
    public static class UserBasketApi {

        public static Map<String,Object> deleteBasket(String mobileNumber, 
                                    String userBasketId) throws ApiException {
            
            final String url = "user/delete-user-basket";
            
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile-number", mobileNumber);
            params.put("user-basket-id", userBasketId);
            
            return ApiClient.postRequest(url, params);
        }
        
        /**
         * Date, time and attendant are passed as strings exactly as given; no formatting is
         * applied here.
         */
        public static Map<String, Object> createBasket(String mobileNumber, 
                                String providerServiceId, String occasionDate, 
                                String occasionTime, String attendant) 
                                throws ApiException {
            
            final String url = "user/create-user-basket";
            
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile-number", mobileNumber);
            params.put("provider-service-id", providerServiceId);
            params.put("occasion-date", occasionDate);
            params.put("occasion-time", occasionTime);
            params.put("attendant", attendant);
            
            return ApiClient.postRequest(url, params);
        }
    }
    
    public static class UserReviewApi {
        
        /**
         * Sends the rating as a string, along with the reviewer's name, email and comment, for the
         * provider given by providerId.
         */
        public static Map<String, Object> createReview(String providerId, 
                                String mobileNumber, String name, String emailAddress, 
                                String comment, String rating) throws ApiException {
            
            final String url = "user/create-user-review";
            
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider-id", providerId);
            params.put("mobile-number", mobileNumber);
            params.put("name", name);
            params.put("email-address", emailAddress);
            params.put("comment", comment);
            params.put("rating", rating);
            
            return ApiClient.postRequest(url, params);
        }
    }
    
    /**
     * Single call that posts a free-text query with a people count and a budget.
     */
    public static class UserQueryApi {
        
        /**
         * People and budget are strings, so the caller must convert any numbers.
         */
        public static Map<String, Object> createQuery(String mobileNumber, 
                                String people, String budget, String query) 
                                throws ApiException {
            
            final String url = "user/create-user-query";
            
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile-number", mobileNumber);
            params.put("people", people);
            params.put("budget", budget);
            params.put("query", query);
            
            return ApiClient.postRequest(url, params);
        }
    }
        
    
}
