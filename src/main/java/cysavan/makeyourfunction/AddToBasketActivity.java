/*
 * Adds the service kept in the session under "service-for-add-to-basket" to the logged-in user's
 * basket. Tapping the date or time field opens a picker that writes "Date : ..." or "Time : ..."
 * into it. The button strips those labels and sends date, time and party size, with the user's
 * mobile number and the service's provider-service-id, to UserApi.UserBasketApi.createBasket. The
 * pending service leaves the session on back and after a successful add.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.sql.Time;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class AddToBasketActivity extends Activity
{
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Runs after the default back handling closes the screen, and drops the pending service
        // from the session.
        SessionStore.put("service-for-add-to-basket", null);
    }

    @SuppressWarnings({"rawtypes", "unused", "unchecked"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_basket);

        // The caller must store a map here before starting this screen; without one, the get on
        // the next line throws.
        final Map<String, Object> serviceForAddToBasket = (Map<String, Object>)SessionStore.get("service-for-add-to-basket");
        ((EditText)findViewById(R.id.serviceNameEditText)).setText(String.valueOf(serviceForAddToBasket.get("service-name")));
        ((EditText)findViewById(R.id.dateEditText)).setText("Date : ");
        findViewById(R.id.dateEditText).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker opens on the current date.
                Calendar calendar = Calendar.getInstance();

                DatePickerDialog datePickerDialog = new DatePickerDialog(AddToBasketActivity.this, new DatePickerDialog.OnDateSetListener()
                {
                    // The picker gives a zero-based month; the text shows the real one.
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day)
                    {
                        ((EditText)findViewById(R.id.dateEditText)).setText("Date : " + day + "-" + (month + 1) + "-" + year);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();
            }
        });

        ((EditText)findViewById(R.id.timeEditText)).setText("Time : ");
        findViewById(R.id.timeEditText).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Calendar calendar = Calendar.getInstance();

                // Opens at the current time; the final false asks for a 12-hour picker.
                TimePickerDialog timePickerDialog = new TimePickerDialog(AddToBasketActivity.this, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute)
                    {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                        ParsePosition pos = new ParsePosition(0);
                        // The picker's numbers are parsed as text so they can be printed in
                        // 12-hour form. Hour 14 and minute 5 give "14:5", shown as "02:05 PM" in
                        // an English locale.
                        Time time = new Time(simpleDateFormat.parse(hour + ":" + minute, pos).getTime());

                        ((EditText)findViewById(R.id.timeEditText)).setText("Time : " + (new SimpleDateFormat("hh:mm a")).format(time));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

                timePickerDialog.setTitle("Select timie");
                timePickerDialog.show();
            }
        });

        findViewById(R.id.addToBasketButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The labels set in onCreate are removed here, so a field never picked is sent as
                // an empty string.
                String date = String.valueOf(((EditText)findViewById(R.id.dateEditText)).getText()).replace("Date : ", "");
                String time = String.valueOf(((EditText)findViewById(R.id.timeEditText)).getText()).replace("Time : ", "");
                String noOfPeople = String.valueOf(((EditText)findViewById(R.id.personNumberEditText)).getText());

                // Both maps are read from the session at click time, not taken from the local set
                // in onCreate.
                Map<String, Object> loggedUser = (Map<String, Object>)SessionStore.get("logged-user");
                Map<String, Object> serviceForBasket = (Map<String, Object>)SessionStore.get("service-for-add-to-basket");

                try
                {
                    // The returned user replaces the session copy. An ApiException skips
                    // everything below, so the screen stays open and the pending service is kept.
                    loggedUser = UserApi.UserBasketApi.createBasket(loggedUser.get("mobile-number").toString(), serviceForBasket.get("provider-service-id").toString(), date, time, noOfPeople);

                    SessionStore.put("logged-user", loggedUser);

                    // The toast shows only after the session already holds the returned user.
                    Toast.makeText(AddToBasketActivity.this, "Service added to basket", Toast.LENGTH_LONG).show();

                    SessionStore.put("service-for-add-to-basket", null);

                    finish();
                }
                catch(ApiException exception)
                {
                    // The text shown is the ApiException's own message, and the entered values
                    // stay in the fields.
                    WebUtils.showMessage(AddToBasketActivity.this, exception.getMessage());
                }
            }
        });
    }
}
