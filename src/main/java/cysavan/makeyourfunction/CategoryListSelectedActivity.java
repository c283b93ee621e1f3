/*
 * Shows the categories picked on the previous screen as ticked, disabled boxes. On search it sends
 * a request text built from them, with the party size and budget, to
 * UserApi.UserQueryApi.createQuery. The call runs inside WebUtils.runWithProgress, and its result
 * is posted back with runOnUiThread: QuerySentActivity opens on success, otherwise the error is
 * shown.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class CategoryListSelectedActivity extends Activity
{
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list_selected);

        // The key must match the one written by CategoryListSelectableActivity.
        ArrayList<String> categoryList = (ArrayList<String>)SessionStore.get("category-list-selected");

        final LinearLayout categoriesLayout = findViewById(R.id.selectedCategorysListLinearLayout);

        for(String category : categoryList)
        {
            CheckBox checkBox = (CheckBox)getLayoutInflater().inflate(R.layout.category_list_selecteable_view, null);
            checkBox.setText(category);
            checkBox.setChecked(true);
            // Disabled, so the choice cannot be changed on this screen.
            checkBox.setEnabled(false);

            categoriesLayout.addView(checkBox);
            categoriesLayout.addView(new TextView(this));
        }
    }

    @SuppressWarnings("unchecked")
	public void searchOnClick(View view)
    {
        Map<String, Object> loggedUser = (Map<String, Object>)SessionStore.get("logged-user");

        // All input is read here, before the runnable, and held in finals the runnable can
        // capture.
        final String mobileNumber = String.valueOf(loggedUser.get("mobile-number"));
        final String people = WebUtils.getText(findViewById(R.id.peopleEditText));
        final String budget = WebUtils.getText(findViewById(R.id.budgetEditText));

        ArrayList<String> categoryList = (ArrayList<String>)SessionStore.get("category-list-selected");

        StringBuilder stringBuilder = new StringBuilder("Looking for ");

        for(String category : categoryList)
        {
            stringBuilder.append(category);
            stringBuilder.append(", ");
        }

        String requirements = stringBuilder.toString();

        // "Catering" and "Music" build "Looking for Catering, Music, ", and the trailing ", " is
        // cut off. An empty list leaves "Looking for " unchanged.
        if(requirements.endsWith(", "))
            requirements = stringBuilder.substring(0, stringBuilder.length() - 2);

        final String finalRequirements = requirements;

        WebUtils.runWithProgress(this, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    UserApi.UserQueryApi.createQuery(mobileNumber, people, budget, finalRequirements);

                    // UI work goes through runOnUiThread, so it runs on the main thread whatever
                    // thread runWithProgress uses for this runnable.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startActivity(new Intent(CategoryListSelectedActivity.this, QuerySentActivity.class));
                            // Finishing means back from the sent screen skips this one.
                            finish();
                        }
                    });
                }
                catch(final ApiException exception)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The exception is final so this inner runnable can read its message.
                            WebUtils.showMessage(CategoryListSelectedActivity.this, exception.getMessage());
                        }
                    });
                }
            }
        });
    }
}
