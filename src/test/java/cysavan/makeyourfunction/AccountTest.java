/*
 * Drives the account side of the app through Robolectric against the backend process that
 * AppTestSupport starts: reviews, the basket, book-now, checkout by cash or online payment, login,
 * registration, account edits, addresses and past orders. Helpers use UserApi to register a user
 * and fill its basket and addresses, then write that login to the default preferences, so the next
 * startMain opens as that user. Each test clicks views found by id, then waits either for the
 * content area of MainActivity to change to the next screen or for a message dialog. Tests that
 * check the online payment switch in PostRecordingWebView so the posted form body can be read
 * back.
 */
package cysavan.makeyourfunction;

import static cysavan.makeyourfunction.BrowseTest.showProvider;
import static cysavan.makeyourfunction.BrowseTest.startLoggedOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 12 to 22: reviews, basket, checkout, login, registration, account, addresses, orders. */
public class AccountTest extends AppTestSupport {

    /** Records what a WebView posts, which Robolectric's own WebView shadow drops. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Package-private so tests can read them after Shadow.extract; both stay null until the
         * app calls postUrl on that WebView.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decodes the form body as UTF-8 so tests can match it against a plain string pattern.
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /**
     * The view under root must be an EditText, or the cast fails and so does the test; the text is
     * set directly, with no key events.
     */
    static void type(View root, int viewId, String value) {
        ((EditText) root.findViewById(viewId)).setText(value);
    }

    /**
     * The signed-in user as the app keeps it in SessionStore; null before any login and after
     * logout, which the logout test relies on.
     */
    static Map<?, ?> loggedUser() {
        return (Map<?, ?>) SessionStore.get("logged-user");
    }

    /** A saved login whose basket holds the buffet and the high tea, and, if asked, an address. */
    static String saveLoginWithBasket(boolean withAddress) throws ApiException {
        // Registers a new number and saves the login to the preferences, so the next startMain
        // opens logged in as this user.
        String mobileNumber = saveNewLogin("pass1234");
        // Services "1" and "2" are the buffet and the high tea, priced 1,25,000.00 and 850.00, so
        // the basket totals 1,25,850.00; the high tea is given an empty person count.
        UserApi.UserBasketApi.createBasket(mobileNumber, "1", "16-12-2026", "02:05 PM", "40");
        UserApi.UserBasketApi.createBasket(mobileNumber, "2", "17-12-2026", "10:30 AM", "");
        if (withAddress) {
            // City "1" is the one the checkout and orders show as Mumbai; this becomes the first
            // address that tickFirstAddress selects.
            UserApi.UserAddressApi.createAddress(mobileNumber, "Asha", "9811111111", "5 Park Street", "400001", "1");
        }
        return mobileNumber;
    }

    /** Clicks the provider's service of that name on the provider detail view. */
    static void clickService(MainActivity main, String serviceName, int buttonId) throws Exception {
        // showProvider always goes through category 1 and provider 1, so this only finds that
        // provider's services.
        ViewGroup services = showProvider(main, "1").findViewById(R.id.providerServiceLinearLayout);
        // Clicks every child with a matching name, so it does not depend on the order of the
        // service rows.
        for (int i = 0; i < services.getChildCount(); i++) {
            if (text(services.getChildAt(i), R.id.serviceNameTextView).equals(serviceName)) {
                click(services.getChildAt(i), buttonId);
            }
        }
    }

    /** Picks 16 December 2026, noon then 14:05, and 40 persons, as a user does with the pickers. */
    static void pickOccasion(Activity activity) {
        // A click on the date field opens a DatePickerDialog, taken as the latest dialog shown.
        click(activity.getWindow().getDecorView(), R.id.dateEditText);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December.
        datePicker.updateDate(2026, 11, 16);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is always true idles the main looper once, so the picker's callback has
        // filled the field before the next step.
        await(() -> true);
        // Picks noon and then 14:05, so both pass through the afternoon branch; the field keeps
        // the last pick, 14:05, which reads as 02:05 PM.
        for (int hour : new int[] {12, 14}) {
            click(activity.getWindow().getDecorView(), R.id.timeEditText);
            TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            timePicker.updateTime(hour, 5);
            timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> true);
            // Noon must show as PM; a 12-hour conversion that treated hour 12 as morning would
            // fail here.
            assertTrue(text(activity.getWindow().getDecorView(), R.id.timeEditText).endsWith(" PM"));
        }
        // The addToBasket test reads this back from the stored basket item as the integer 40.
        type(activity.getWindow().getDecorView(), R.id.personNumberEditText, "40");
        assertEquals("Date : 16-12-2026", text(activity.getWindow().getDecorView(), R.id.dateEditText));
        assertEquals("Time : 02:05 PM", text(activity.getWindow().getDecorView(), R.id.timeEditText));
    }

    static View showCheckout(MainActivity main) {
        // Shows the basket first, because the checkout is only reached through that view's
        // checkout button.
        main.setBasketListViewCurrent(null);
        click(content(main), R.id.checkoutButton);
        // A null old view accepts any content that holds the cash-on-delivery button.
        awaitContent(main, R.id.cashOnDeliveryButton, null);
        return content(main);
    }

    static View tickFirstAddress(MainActivity main) {
        View checkout = content(main);
        ViewGroup addresses = checkout.findViewById(R.id.userAddressListLinearLayout);
        // Ticks only the first address; as the cash-on-delivery test shows, both payment buttons
        // refuse to proceed until an address is ticked.
        click(addresses.getChildAt(0), R.id.selectCheckbox);
        return checkout;
    }

    @Test
    public void reviewNeedsALoginAndIsShownOnTheProvider() throws Exception {
        // When logged out, the review button refuses with a message; the string is compared
        // exactly as the app spells it.
        click(showProvider(startLoggedOut(), "4"), R.id.writeAReviewButton);
        assertEquals("User login required to right a review", awaitMessage());

        MainActivity main = startLoggedIn();
        click(showProvider(main, "4"), R.id.writeAReviewButton);
        // The review form replaces the provider detail in the content area instead of starting an
        // activity.
        View form = awaitContent(main, R.id.writeReviewButton, null);
        type(form, R.id.reviewNameEditText, "Asha");
        type(form, R.id.reviewEmailEditText, "asha@example.com");
        type(form, R.id.reviewCommentEditText, "Lovely candid shots");
        ((RatingBar) form.findViewById(R.id.reviewRatingBar)).setRating(4);
        click(form, R.id.writeReviewButton);

        // Passing the form as the old view makes the wait last until the provider detail has
        // replaced it.
        View provider = awaitContent(main, R.id.providerNameTextView, form);
        ViewGroup reviews = provider.findViewById(R.id.providerReviewLinearLayout);
        // The new review is taken to be the last row, and its rating of 4 is carried into the
        // rating page's query string.
        View review = reviews.getChildAt(reviews.getChildCount() - 1);
        assertEquals("Lovely candid shots", text(review, R.id.commentTextView));
        assertEquals(BrowseTest.PAGES + "ratingview?rating=4", loadedUrl(review.findViewById(R.id.ratingWebView)));
    }

    @Test
    public void addToBasketNeedsALoginAndAddsTheService() throws Exception {
        // The refusal here asks for registration, and its wording differs from the review message.
        clickService(startLoggedOut(), "High tea", R.id.addToBasketButton);
        assertEquals("User registration required", awaitMessage());

        MainActivity main = startLoggedIn();
        clickService(main, "High tea", R.id.addToBasketButton);
        // start builds the activity from the intent MainActivity recorded, so it receives the
        // service name passed in that intent.
        AddToBasketActivity adding = start(AddToBasketActivity.class, awaitStarted(main, AddToBasketActivity.class));
        assertEquals("High tea", text(adding.getWindow().getDecorView(), R.id.serviceNameEditText));
        pickOccasion(adding);
        click(adding.getWindow().getDecorView(), R.id.addToBasketButton);

        assertEquals("Service added to basket", ShadowToast.getTextOfLatestToast());
        assertTrue(adding.isFinishing());
        // The basket is read from the session copy of the user; a fresh login holds only this one
        // item, so the first value is the item that was just added.
        Map<?, ?> basket = (Map<?, ?>) loggedUser().get("user-basket-map");
        Map<?, ?> item = (Map<?, ?>) basket.values().iterator().next();
        // The attendant count is stored as an Integer and the occasion date as a Date, not as the
        // typed strings.
        assertEquals(40, item.get("attendant"));
        assertEquals("16-12-2026", new SimpleDateFormat("dd-MM-yyyy").format(item.get("occasion-date")));
    }

    @Test
    public void bookNowAddsTheServiceAndShowsTheCheckout() throws Exception {
        MainActivity main = startLoggedIn();
        clickService(main, "Wedding buffet", R.id.bookNowButton);
        // Robolectric never returns activity results by itself, so the recorded intent is kept to
        // hand a result back below.
        Intent bookIntent = awaitStarted(main, BookNowActivity.class);
        BookNowActivity booking = start(BookNowActivity.class, bookIntent);
        pickOccasion(booking);
        click(booking.getWindow().getDecorView(), R.id.bookNowButton);
        assertTrue(booking.isFinishing());
        // The result code is RESULT_CANCELED and the checkout still follows, so MainActivity opens
        // it without checking for RESULT_OK.
        shadowOf(main).receiveResult(bookIntent, Activity.RESULT_CANCELED, null);

        View checkout = awaitContent(main, R.id.cashOnDeliveryButton, null);
        ViewGroup services = checkout.findViewById(R.id.checkoutServiceListLinearLayout);
        assertEquals("Wedding buffet", text(services.getChildAt(0), R.id.serviceNameTextView));
        // Only the buffet is in this basket, so the amount is its price alone.
        assertEquals("Amount : Rs. 1,25,000.00", text(checkout, R.id.totalAmountButton));
    }

    @Test
    public void basketListsItsItemsRemovesOneAndNeedsAnAddressToCheckOut() throws Exception {
        // A fresh login has an empty basket, so a message is shown in place of the list.
        startLoggedIn().setBasketListViewCurrent(null);
        assertEquals("Basket is empty", awaitMessage());

        // Overwrites the saved login, so startMain opens as this second user with two items.
        saveLoginWithBasket(false);
        MainActivity main = startMain();
        main.setBasketListViewCurrent(null);
        View basket = content(main);
        ViewGroup items = basket.findViewById(R.id.basketListLinearLayout);
        assertEquals(2, items.getChildCount());
        // 1,25,000.00 for the buffet plus 850.00 for the high tea.
        assertEquals("Rs. 1,25,850.00", text(basket, R.id.totalAmountButton));
        // The rows come in no fixed order, so the buffet is found by its name.
        View buffet = text(items.getChildAt(0), R.id.serviceNameTextView).equals("Wedding buffet") ? items.getChildAt(0) : items.getChildAt(1);
        assertEquals("Date : 16-12-2026", text(buffet, R.id.dateTextView));
        assertEquals("Time : 02:05 PM", text(buffet, R.id.timeTextView));
        assertEquals("40 Person attendants", text(buffet, R.id.personsTextView));

        // This user has no address (withAddress is false), so checkout is refused.
        click(basket, R.id.checkoutButton);
        assertEquals("Please add an address first.", awaitMessage());

        // Removing the buffet leaves only the high tea, so the total drops to 850.00.
        click(buffet, R.id.removeFromBasketButton);
        View rest = awaitContent(main, R.id.basketListLinearLayout, basket);
        assertEquals(1, ((ViewGroup) rest.findViewById(R.id.basketListLinearLayout)).getChildCount());
        assertEquals("Rs. 850.00", text(rest, R.id.totalAmountButton));
    }

    @Test
    public void cashOnDeliveryPlacesTheOrderAndEmptiesTheBasket() throws Exception {
        saveLoginWithBasket(true);
        MainActivity main = startMain();
        // Addresses exist but none is ticked, and the message is the same as when there are none.
        click(showCheckout(main), R.id.cashOnDeliveryButton);
        assertEquals("Please add an address first.", awaitMessage());

        click(tickFirstAddress(main), R.id.cashOnDeliveryButton);

        View order = awaitContent(main, R.id.orderNumberTextView, null);
        assertTrue(text(order, R.id.orderNumberTextView).matches("Order # : \\d+"));
        // City "1" comes out as Mumbai, placed after the street and before the pincode.
        assertEquals("Address : 5 Park Street, Mumbai 400001", text(order, R.id.deliveryAddressTextView));
        // 1,25,850.00 plus tax 22,542.50 (18% of 1,25,000.00 is 22,500.00, plus 42.50 on the
        // 850.00 high tea) gives 1,48,392.50.
        assertEquals("Amount : Rs. 1,48,392.50", text(order, R.id.paymentAmountTextView));
        // Leaves the order view before opening the basket again; the empty-basket message shows
        // that placing the order cleared it.
        main.setMyAccountCurrentView(null);
        main.setBasketListViewCurrent(null);
        assertEquals("Basket is empty", awaitMessage());
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void onlinePaymentPostsTheAddressAndLoginAndBackLeadsHome() throws Exception {
        String mobileNumber = saveLoginWithBasket(true);
        MainActivity main = startMain();
        showCheckout(main);

        click(tickFirstAddress(main), R.id.onlinePaymentButton);

        // Online payment replaces the content with a WebView that posts the payment form instead
        // of loading a page.
        await(() -> content(main) instanceof WebView);
        PostRecordingWebView payment = Shadow.extract(content(main));
        assertEquals("http://www.eventhost.example/mpmt/bankPmtRequest.jsp", payment.postedUrl);
        // The body carries a numeric address id, the mobile number and the saved password in plain
        // form fields; the assertion message prints the actual body if it fails.
        assertTrue(payment.postedData, payment.postedData.matches("addr=\\d+&mobile=" + mobileNumber + "&password=pass1234"));
        // From the payment page, back returns to home, and a second back on home finishes the
        // activity.
        main.onBackPressed();
        assertTrue(content(main).findViewById(R.id.homeCategoryListWebView) != null);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginIsSavedAndAWrongPasswordIsRefused() throws Exception {
        String mobileNumber = saveNewLogin("pass1234");
        // Clears the saved login so the app starts logged out, while the user still exists on the
        // backend.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        MainActivity main = startLoggedOut();
        main.setMyAccountCurrentView(null);
        View login = content(main);
        type(login, R.id.mobileNumberEditText, mobileNumber);
        type(login, R.id.passwordEditText, "wrong");
        click(login, R.id.loginButton);
        // After a wrong password the login view stays in place, so the same fields are typed into
        // again.
        assertEquals("Invalid password", awaitMessage());

        type(login, R.id.passwordEditText, "pass1234");
        click(login, R.id.loginButton);

        View account = awaitContent(main, R.id.logoutButton, login);
        assertEquals(mobileNumber, text(account, R.id.mobileNumberEditText));
        // A successful login writes the same preference keys that saveNewLogin writes.
        assertEquals(mobileNumber, PreferenceManager.getDefaultSharedPreferences(main).getString("mobile-number", null));
        assertEquals("pass1234", PreferenceManager.getDefaultSharedPreferences(main).getString("password", null));
    }

    @Test
    public void termsAndPrivacyLinksOpenInTheBrowser() throws Exception {
        MainActivity main = startLoggedOut();
        main.setMyAccountCurrentView(null);
        WebView links = content(main).findViewById(R.id.loginTermsPrivacyWebView);

        // The "privacy" value makes the bridge start an ACTION_VIEW intent; getNextStartedActivity
        // reads it without opening a browser.
        callBridge(links, "privacy");

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.eventhost.example/privacy-policy", view.getDataString());
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void registrationOpensTheAccountAndPasswordsMustMatch() throws Exception {
        MainActivity main = startLoggedOut();
        main.setMyAccountCurrentView(null);
        // The registration form replaces the content at once, so no wait is needed before typing.
        click(content(main), R.id.newUserRegisterButton);
        View form = content(main);
        String mobileNumber = newMobileNumber();
        type(form, R.id.mobileNumberEditText, mobileNumber);
        type(form, R.id.userNameEditText, "Ravi");
        type(form, R.id.emailAddressEditText, "ravi@example.com");
        type(form, R.id.newPasswordEditText, "first");
        type(form, R.id.confirmPasswordEditText, "second");
        click(form, R.id.registerButton);
        // With mismatched passwords the form stays, so only the confirmation is retyped.
        assertEquals("Passwords do not match", awaitMessage());

        type(form, R.id.confirmPasswordEditText, "first");
        click(form, R.id.registerButton);

        View account = awaitContent(main, R.id.logoutButton, form);
        assertEquals(mobileNumber, text(account, R.id.mobileNumberEditText));
        assertEquals("Ravi", text(account, R.id.userNameEditText));

        // The basket and address are added on the backend behind the app's back, so the checkout
        // below only works if the basket view fetches them rather than using the copy kept at
        // registration.
        UserApi.UserBasketApi.createBasket(mobileNumber, "2", "17-12-2026", "10:30 AM", "");
        UserApi.UserAddressApi.createAddress(mobileNumber, "Asha", "9811111111", "5 Park Street", "400001", "1");
        main.setMyAccountCurrentView(null);
        showCheckout(main);
        click(tickFirstAddress(main), R.id.onlinePaymentButton);
        await(() -> content(main) instanceof WebView);
        // The posted password is the one entered at registration, so registering also keeps that
        // password for payment.
        assertTrue(((PostRecordingWebView) Shadow.extract(content(main))).postedData.endsWith("&password=first"));
    }

    @Test
    public void accountUpdateShowsHomeAndLogoutClearsTheLogin() throws Exception {
        MainActivity main = startLoggedIn();
        main.setMyAccountCurrentView(null);
        View account = content(main);
        type(account, R.id.userNameEditText, "Renamed User");
        click(account, R.id.updateButton);

        // Updating the account returns to home rather than staying on the account view.
        awaitContent(main, R.id.homeCategoryListWebView, account);
        // The session copy of the user carries the new name without a fresh login.
        assertEquals("Renamed User", loggedUser().get("user-name"));

        main.setMyAccountCurrentView(null);
        assertEquals("Renamed User", text(content(main), R.id.userNameEditText));
        click(content(main), R.id.logoutButton);
        // Logout shows the login view, clears the session user and removes the saved mobile
        // number.
        assertTrue(content(main).findViewById(R.id.loginButton) != null);
        assertNull(loggedUser());
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("mobile-number", null));
    }

    @Test
    public void addressIsAddedThenDeleted() throws Exception {
        MainActivity main = startLoggedIn();
        main.setMyAccountCurrentView(null);
        click(content(main), R.id.addUserAddress);
        View form = awaitContent(main, R.id.addAddressButton, null);
        Spinner cities = form.findViewById(R.id.citySpinner);
        // The spinner holds three city entries, shown by name; entry 1 is the one the address line
        // later reads as Pune.
        assertEquals(3, cities.getAdapter().getCount());
        cities.setSelection(1);
        type(form, R.id.contactPersonEditText, "Asha");
        type(form, R.id.contactNumberEditText, "9811111111");
        type(form, R.id.addressEditText, "9 Lake Road");
        type(form, R.id.pincodeEditText, "411001");
        click(form, R.id.addAddressButton);

        View account = awaitContent(main, R.id.logoutButton, form);
        ViewGroup addresses = account.findViewById(R.id.userAddresssLinearLayout);
        assertEquals("9 Lake Road, Pune 411001", text(addresses.getChildAt(0), R.id.addressTextView));

        click(addresses.getChildAt(0), R.id.deleteAddressButton);
        // Delete asks for confirmation first, and the positive button confirms it; idling the
        // looper lets the delete start before the redraw is awaited.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
        View after = awaitContent(main, R.id.logoutButton, account);
        // A fresh user had only this one address, so the list is empty afterwards.
        assertEquals(0, ((ViewGroup) after.findViewById(R.id.userAddresssLinearLayout)).getChildCount());
    }

    @Test
    public void myOrdersShowEachOrderAndNoneIsReported() throws Exception {
        // A fresh user has placed no orders, so a message is shown instead of a list.
        MainActivity empty = startLoggedIn();
        empty.setMyAccountCurrentView(null);
        click(content(empty), R.id.myOrdersButton);
        assertEquals("Orders are empty", awaitMessage());

        String mobileNumber = saveLoginWithBasket(true);
        // Login returns the user with its address map; the single address's id is used to place a
        // cash order directly, before the app starts.
        Map<?, ?> addresses = (Map<?, ?>) UserApi.login(mobileNumber, "pass1234").get("user-address-map");
        String addressId = String.valueOf(((Map<?, ?>) addresses.values().iterator().next()).get("user-address-id"));
        new UserApi().checkoutCod(mobileNumber, addressId);
        MainActivity main = startMain();
        main.setMyAccountCurrentView(null);
        click(content(main), R.id.myOrdersButton);

        View order = awaitContent(main, R.id.ordersListLinearLayout, null);
        // An order placed in this test is dated today in the app's "MMM, dd yyyy" form.
        assertEquals("Dated : " + new SimpleDateFormat("MMM, dd yyyy").format(new Date()), text(order, R.id.orderDateTextView));
        ViewGroup services = order.findViewById(R.id.orderServicesLinearLayout);
        // The service rows come in no fixed order, so both tax lines are joined and searched for
        // the buffet's 18% line.
        String buffetTax = text(services.getChildAt(0), R.id.taxRateTextView) + text(services.getChildAt(1), R.id.taxRateTextView);
        assertTrue(buffetTax, buffetTax.contains("Tax @ 18.00% : 22,500.00"));
        assertEquals("Rs. 1,48,392.50", text(order, R.id.totalAmountTextView));
        // The tax label has two spaces before the colon, matched exactly.
        assertEquals("Tax  : Rs. 22,542.50", text(order, R.id.taxAmountTextView));
        assertEquals("Amount : Rs. 1,25,850.00", text(order, R.id.netAmountTextView));
        assertEquals("5 Park Street, Mumbai 400001", text(order, R.id.addressTextView));
    }
}
