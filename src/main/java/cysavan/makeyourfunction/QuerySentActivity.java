/*
 * Shows a static confirmation screen from its layout and has no other behaviour.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.os.Bundle;

public class QuerySentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_query_sent);
    }
    
}
