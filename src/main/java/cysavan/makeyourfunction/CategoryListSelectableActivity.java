/*
 * Lets the user tick any of the categories listed in the session string "category-list-option" and
 * passes the ticked ones to CategoryListSelectedActivity. Each checkbox listener keeps
 * selectedCategories in step with its box. The button handler stores that list in the session
 * before moving on.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryListSelectableActivity extends Activity
{
    /**
     * Categories are kept in the order they were ticked; unticking removes one matching entry.
     */
    private ArrayList<String> selectedCategories = new ArrayList<String>();

    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list_selectable);

        // Categories are separated by '=': "A=B&amp;C" gives "A" and "B&amp;C". split drops
        // trailing empty pieces, but an empty string still yields one empty category.
        String[] categoryList = ((String)SessionStore.get("category-list-option")).split("=");

        final LinearLayout categoriesLayout = findViewById(R.id.categoryListSelectableLineaLayout);

        for(final String listedCategory : categoryList)
        {
        	// "&amp;" is turned back into '&' for display and for the value sent on.
        	final String category = listedCategory.replace("&amp;", "&");

            CheckBox checkBox = (CheckBox)getLayoutInflater().inflate(R.layout.category_list_selecteable_view, null);
            checkBox.setText(category);
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked)
                        selectedCategories.add(category);
                    else
                        selectedCategories.remove(category);
                }
            });

            categoriesLayout.addView(checkBox);
            // An empty TextView puts space between the boxes.
            categoriesLayout.addView(new TextView(this));
        }
    }

    public void selectedCategorysListOnClick(View view)
    {
        if(selectedCategories.isEmpty())
        {
            WebUtils.showMessage(this, "Please select your requirements");
            return;
        }

        // This key must match the one read in CategoryListSelectedActivity.
        SessionStore.put("category-list-selected", selectedCategories);

        startActivity(new Intent(this, CategoryListSelectedActivity.class));
        // Closing this screen means back from the next screen does not return here.
        finish();
    }
}
