/*
 * Collects a category name typed by the user, stores it as a one-item list in SessionStore under
 * category-list-selected, and moves to CategoryListSelectedActivity.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class ThemeCategoryListSelectableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_category_list_selectable);
    }

    public void selectedCategorysListOnClick(View view) {
        ArrayList<String> selectedCategoryList = new ArrayList<String>();
        
        String categoryName = WebUtils.getText(findViewById(R.id.themeNameEditText));
        
        // An empty box leaves the list empty, which stops this step with a prompt below.
        if ( categoryName != null && categoryName.length() != 0 ) {
            selectedCategoryList.add(categoryName);
        }
        
        if ( selectedCategoryList.isEmpty() ) {
            WebUtils.showMessage(ThemeCategoryListSelectableActivity.this, "Please select your requirements");
            return;
        }
        
        // Stored before the next screen starts so it can be read there; this screen then finishes.
        SessionStore.put("category-list-selected", selectedCategoryList);
        
        Intent nextActivity = new Intent(this, CategoryListSelectedActivity.class);
        startActivity(nextActivity);
        ThemeCategoryListSelectableActivity.this.finish();
    }
    
}
