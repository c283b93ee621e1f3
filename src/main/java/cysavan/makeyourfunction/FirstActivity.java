/*
 * Entry screen that either logs in silently with saved credentials and moves to MainActivity, or
 * shows country and city pickers. Saved credentials come from the default shared preferences, and
 * a successful login is put into SessionStore for later screens. The city list is fetched from
 * CityApi on the UI thread. A real city must be chosen before the move to MainActivity.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Map;

public class FirstActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the blocking network calls below run on the UI thread without a StrictMode
        // violation.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build()); 

        setContentView(R.layout.activity_first);
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        try { 
            // The default "0" marks a missing number, and the check below treats it like an empty
            // one.
            String mobileNumber = sharedPref.getString("mobile-number", "0");
            String loginPassword = sharedPref.getString("password", null);
            
            if ( mobileNumber != null && mobileNumber.length() != 0 && ! mobileNumber.equals("0") ) {
               if ( loginPassword != null && loginPassword.length() != 0 ) {
                  // Any failure, including a rejected login, lands in the catch and falls through
                  // to the manual form. A null result, from a reply without success, is still
                  // stored.
                  Map<String, Object> loggedUser = UserApi.login(mobileNumber, loginPassword);
                  SessionStore.put("logged-user", loggedUser);
                  SessionStore.put("logged-user-password", loginPassword);
                  Intent nextActivity = new Intent(this, MainActivity.class);
                  startActivity(nextActivity);
                  FirstActivity.this.finish();
                  return;
               }
            }
            
        } catch ( Exception ee ) {
            ee.printStackTrace();
        }
         
        // Only one country is offered.
        ArrayAdapter<CityItem> countryAdapter = new ArrayAdapter<CityItem>(this, android.R.layout.simple_spinner_dropdown_item);
        countryAdapter.add(new CityItem("IND", "India"));
        
        Spinner countrySpinner = findViewById(R.id.countrySpinner);
        countrySpinner.setAdapter(countryAdapter);

        ArrayAdapter<CityItem> cityAdapter = new ArrayAdapter<CityItem>(this, android.R.layout.simple_spinner_dropdown_item);

        // This blank first entry is selected by default, so showHomeOnClick refuses to continue
        // until a real city is picked.
        cityAdapter.add(new CityItem("", ""));
        
        try {
            Map<String, Object> cityMap = CityApi.getCities();
            // Each value must be a map with city-id and city-name. A null city map or a missing
            // key throws inside the try, so cities added before it stay and the rest are dropped.
            for (Map.Entry<String, Object> availableCity : cityMap.entrySet()) {
                Map<String, Object> cityItem = (Map<String, Object>) availableCity.getValue();
                cityAdapter.add(new CityItem(cityItem.get("city-id").toString(), cityItem.get("city-name").toString()));
            }
        } catch ( Exception ee ) {
            ee.printStackTrace();
        }
        
        Spinner citySpinner = findViewById(R.id.citySpinner);
        citySpinner.setAdapter(cityAdapter);
    }
    
    public void showHomeOnClick(View view) {
        Spinner citySpinner = findViewById(R.id.citySpinner);

        CityItem selectedCityItem = (CityItem) citySpinner.getSelectedItem();
        
        final String cityId = selectedCityItem.getCityId();
        
        if ( cityId == null || cityId.length() == 0 ) {
            WebUtils.showMessage(FirstActivity.this, "Please provide city");
            return;
        }
        
        Intent nextActivity = new Intent(this, MainActivity.class);
        startActivity(nextActivity);
        FirstActivity.this.finish();
    }

    
}
