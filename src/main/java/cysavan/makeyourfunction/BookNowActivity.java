/*
 * Books the service kept in the session under "service-for-book-now" for the logged-in user. Date
 * and time pickers fill labelled fields, and the button strips the labels and sends date, time and
 * party size through UserApi.UserBasketApi.createBasket, the same call the basket screen uses. The
 * book-now entry is dropped from the session on back and after a successful call.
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

import java.sql.Time;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class BookNowActivity extends Activity
{
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Runs after the default back handling has closed the screen, and clears the pending
        // service.
        SessionStore.put("service-for-book-now", null);
    }

    @SuppressWarnings({"rawtypes", "unused", "unchecked"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_now);

        // A map must be stored under this key before the screen starts, or the get below throws.
        final Map<String, Object> serviceForBookNow = (Map<String, Object>)SessionStore.get("service-for-book-now");

        ((EditText)findViewById(R.id.serviceNameEditText)).setText(String.valueOf(serviceForBookNow.get("service-name")));
        ((EditText)findViewById(R.id.dateEditText)).setText("Date : ");
        findViewById(R.id.dateEditText).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The date picker opens on the current date.
                Calendar calendar = Calendar.getInstance();

                DatePickerDialog datePickerDialog = new DatePickerDialog(BookNowActivity.this, new DatePickerDialog.OnDateSetListener()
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

                // Opens at the current time in a 12-hour picker, set by the final false.
                TimePickerDialog timePickerDialog = new TimePickerDialog(BookNowActivity.this, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute)
                    {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                        ParsePosition pos = new ParsePosition(0);
                        // Turns the picker's numbers back into a clock time so it can be printed
                        // in 12-hour form. Hour 9 and minute 30 give "9:30", shown as "09:30 AM"
                        // in an English locale.
                        Time time = new Time(simpleDateFormat.parse(hour + ":" + minute, pos).getTime());

                        ((EditText)findViewById(R.id.timeEditText)).setText("Time : " + (new SimpleDateFormat("hh:mm a")).format(time));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

                timePickerDialog.setTitle("Select timie");
                timePickerDialog.show();
            }
        });

        findViewById(R.id.bookNowButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stripping the labels means an untouched date or time field is sent as an empty
                // string.
                String date = String.valueOf(((EditText)findViewById(R.id.dateEditText)).getText()).replace("Date : ", "");
                String time = String.valueOf(((EditText)findViewById(R.id.timeEditText)).getText()).replace("Time : ", "");
                String noOfPeople = String.valueOf(((EditText)findViewById(R.id.personNumberEditText)).getText());

                Map<String, Object> loggedUser = (Map<String, Object>)SessionStore.get("logged-user");
                // This is the book-now entry, read fresh at click time; its provider-service-id is
                // what gets booked.
                Map<String, Object> serviceForBasket = (Map<String, Object>)SessionStore.get("service-for-book-now");

                try
                {
                    // The argument order is mobile number, provider service id, date, time, then
                    // party size.
                    loggedUser = UserApi.UserBasketApi.createBasket(loggedUser.get("mobile-number").toString(), serviceForBasket.get("provider-service-id").toString(), date, time, noOfPeople);

                    SessionStore.put("logged-user", loggedUser);

                    // Cleared only on success. An ApiException leaves the screen and the entry
                    // in place.
                    SessionStore.put("service-for-book-now", null);

                    // Success shows no message of its own; the screen just closes.
                    finish();
                }
                catch(ApiException exception)
                {
                    // Shows the API's error text while keeping the entered values.
                    WebUtils.showMessage(BookNowActivity.this, exception.getMessage());
                }
            }
        });
    }
}
