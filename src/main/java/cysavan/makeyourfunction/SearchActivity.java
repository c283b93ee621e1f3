/*
 * Runs a live search: each text change reloads a web page with the typed text as a query. The page
 * reports the chosen provider back through a JavaScript bridge. The bridge stores that id in
 * SessionStore, marks the result RESULT_OK and closes the screen, so the caller can read the id
 * once this activity returns.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

public class SearchActivity extends Activity {

    private EditText searchInput;
    private WebView resultWebView;
    
    private void performSearch() {
            
            Editable searchText = searchInput.getText();
            
            String searchString = "";
            if ( searchText != null ) {
                searchString = searchText.toString();
            }

            // Uri.encode escapes the text for the query, so "cake shop" becomes cake%20shop. An
            // empty box still loads the page with an empty search.
            resultWebView.loadUrl("http://www.eventhost.example/appcontent/searchview?search=" + Uri.encode(searchString));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_search);
        
        this.searchInput = findViewById(R.id.searchEditText);
        this.resultWebView = findViewById(R.id.searchWebView);
        
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including a deletion, triggers a new page load.
                performSearch();
            }
        });
        
        resultWebView.setWebViewClient(WebUtils.createWebViewClient());
        
        // JavaScript must be on for the page to call the bridge registered below.
        resultWebView.getSettings().setJavaScriptEnabled(true);

        class WebAppInterface {
            Context mContext;

            /** Instantiate the interface and set the context */
            WebAppInterface(Context c) {
                mContext = c;
            }

            /** Called from the web page with the selected provider id; stores it and closes the search with RESULT_OK */
            @JavascriptInterface
            public void showToast(String entityId) {
                SessionStore.put("searched-provider-id", entityId);
                SearchActivity.this.setResult(RESULT_OK);
                SearchActivity.this.finish();
            }
        }
        
        // Exposed to page scripts as window.Android, so the page calls Android.showToast(id).
        resultWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
    }
    
}
