/*
 * Builds one checkbox for each filter from FilterApi whose category matches the id kept in the
 * session. The ticked filter ids are saved back to the session under "filters-string" as a
 * comma-terminated string. That string is read again on the next opening to restore the ticks. The
 * clear button only unticks the boxes, and nothing is saved until apply.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.Map;

public class FilterActivity extends Activity
{
    public void applyFilterButtonClick(View view)
    {
        String filterString = "";

        LinearLayout filtersLinearLayout = findViewById(R.id.filtersLinearLayout);

        for(int i = 0; i < filtersLinearLayout.getChildCount(); i++)
        {
            if(filtersLinearLayout.getChildAt(i) instanceof CheckBox)
            {
                CheckBox checkBox = (CheckBox)filtersLinearLayout.getChildAt(i);

                // Each ticked id is written followed by a comma, so ids 3 and 7 give "3,7,".
                if(checkBox.isChecked())
                    filterString += checkBox.getTag() + ",";
            }
        }

        // With no ticks, null is stored rather than an empty string.
        SessionStore.put("filters-string", filterString.length() == 0 ? null : filterString);

        finish();
    }

    public void clearAllButtonClick(View view)
    {
        LinearLayout filtersLinearLayout = findViewById(R.id.filtersLinearLayout);

        // Only CheckBox children are touched; other views in the layout are skipped.
        for(int i = 0; i < filtersLinearLayout.getChildCount(); i++)
            if(filtersLinearLayout.getChildAt(i) instanceof CheckBox)
                ((CheckBox)filtersLinearLayout.getChildAt(i)).setChecked(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // permitAll lifts the StrictMode thread checks, so the blocking FilterApi call below is
        // not flagged on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_filter);

        LinearLayout filtersLinearLayout = findViewById(R.id.filtersLinearLayout);

        String filters = (String)SessionStore.get("filters-string");
        Integer categoryId = (Integer)SessionStore.get("filters-string-category-id");

        try
        {
            Map<String, Object> filtersMap = FilterApi.getFilters();

            if(filtersMap != null)
            {
                Iterator<Map.Entry<String, Object>> iterator = filtersMap.entrySet().iterator();

                while(iterator.hasNext())
                {
                    Map<String, Object> filter = (Map<String, Object>)iterator.next().getValue();

                    // equals matches only an Integer of the same value, and a null categoryId
                    // hides every filter.
                    if(!filter.get("category").equals(categoryId))
                        continue;

                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    checkBox.setText((String)filter.get("filter-name"));
                    // The tag holds the filter id that applyFilterButtonClick writes out. The
                    // check below wraps ids in commas: ",13," does not contain ",3,", so a saved
                    // "13," never ticks id 3.
                    checkBox.setTag(filter.get("filter-id"));

                    // With nothing saved, every box starts unchecked. Otherwise a box is checked
                    // when its id is one of the saved ids.
                    if(filters != null)
                        checkBox.setChecked(("," + filters).contains("," + filter.get("filter-id") + ","));

                    filtersLinearLayout.addView(checkBox);
                }
            }
        }
        catch(final ApiException exception)
        {
            // onCreate runs on the main thread, so runOnUiThread runs this at once.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    WebUtils.showMessage(FilterActivity.this, exception.getMessage());
                }
            });
        }
    }
}
