/*
 * Runs a single-activity UI that swaps whole screens in and out of the homeContentView container:
 * home categories, category and provider lists, provider detail with services, gallery and
 * reviews, login, registration, account and addresses, basket, checkout, payment and orders. Each
 * build method inflates a layout, fills it from maps returned by the Api classes or held in
 * SessionStore, wires click and JavaScript-bridge callbacks, and returns the view to showView,
 * which also records a view code in currentViewCode. onBackPressed reads that code to choose the
 * previous screen, and onActivityResult rebuilds a screen when the search, filter and book-now
 * activities return. The logged-in user, the chosen address, the category and the filter state
 * pass between methods and activities through SessionStore keys such as logged-user.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Screen state is kept in static fields and in SessionStore, so every build method can be called
 * again at any time to produce a fresh copy of its screen from the current session data.
 */
public class MainActivity extends Activity {

    /**
     * Screen identifiers: showView stores one in currentViewCode and onBackPressed compares
     * against them, so each must differ from the others; their actual values carry no other
     * meaning in this class.
     */
    private static int onlinePaymentViewCode = 1000014;
    private static int providerReviewFormCode = 1000013;
    private static int myOrdersViewCode = 1000012;
    private static int codOrderViewCode = 1000011;
    private static int checkoutViewCode = 1000010;
    private static int basketViewCode = 1000009;
    private static int registerViewCode = 1000008;
    private static int addAddressViewCode = 1000007;
    private static int myAccountViewCode = 1000006;
    private static int loginViewCode = 1000005;
    /**
     * Package-visible rather than private because ProviderJsBridge passes it to showView when it
     * opens a provider detail screen.
     */
    static int providerDetailViewCode = 1000004;
    private static int categoryProvidersViewCode = 1000003;
    private static int servicesViewCode = 1000002;
    private static int categoryListViewCode = 1000001;
    private static int homeViewCode = 1000000;

    /**
     * Request codes handed to startActivityForResult; onActivityResult dispatches on them, so they
     * must stay distinct from each other.
     */
    private static int searchRequestCode = 1001;
    static int filterRequestCode = 1002;
    public static int bookNowRequestCode = 1003;

    /**
     * Static, so it belongs to the class rather than to one activity instance; it starts as the
     * home code, which is the one code onBackPressed does not handle, so Back from home reaches
     * the default behaviour.
     */
    private static int currentViewCode = homeViewCode;

    /**
     * Builds a WebView that form-posts the address id, mobile number and password to the bank
     * payment request page and shows the response. Each value goes through String.valueOf before
     * encoding, so a null argument is sent as the text "null" instead of failing. URLEncoder turns
     * spaces into '+' and escapes reserved characters; for example a mobile value "98 76" is sent
     * as mobile=98+76.
     */
    private WebView buildBankPaymentView(String userAddressId, String mobileNumber, String password) {

        WebView webView = new WebView(this);
        // JavaScript is enabled before postUrl so that scripts on the payment pages can run.
        webView.getSettings().setJavaScriptEnabled(true);
        try {
            String postData = "addr=" + URLEncoder.encode(String.valueOf(userAddressId), "UTF-8")
                    + "&mobile=" + URLEncoder.encode(String.valueOf(mobileNumber), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
            webView.postUrl("http://www.eventhost.example/mpmt/bankPmtRequest.jsp",
                    postData.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }

        return webView;
    }

    /**
     * Builds the provider list screen for one category by loading the list page with the category
     * id, plus a filter string when FilterActivity produced one for this same category. The page
     * talks back through ProviderJsBridge, which opens a provider's detail screen.
     */
    private LinearLayout buildProviderListView(Map<String, Object> category) throws ApiException {

        // The filter string is read and then reset to "" straight away, so a filter applies to
        // only one list build; later builds see "" rather than null, and when the category ids
        // still match the URL then ends with an empty filters parameter.
        String filterValue = (String) SessionStore.get("filters-string");
        SessionStore.put("filters-string", "");

        // Set by the filter button below; it tells which category the pending filter string
        // belongs to.
        Integer filterCategoryId = (Integer) SessionStore.get("filters-string-category-id");
        // Integer.equals is true only for another Integer with the same value, so a filter
        // survives only if the category-id entry is an Integer equal to the stored id; otherwise
        // the filter is dropped and the plain URL is used.
        if (filterCategoryId != null && !filterCategoryId.equals(category.get("category-id"))) filterValue = null;

        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.provider_list_view, null);
        WebView webView = linearLayout.findViewById(R.id.providerListWebView);
        Button filterButton = linearLayout.findViewById(R.id.filterButton);
        // Before FilterActivity starts, the category id and the whole category map are saved so
        // that onActivityResult can rebuild this list for the same category with the filter that
        // comes back.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionStore.put("filters-string-category-id", category.get("category-id"));
                SessionStore.put("filter-category-map", category);
                Intent filterReqIntent = new Intent(MainActivity.this, FilterActivity.class);
                startActivityForResult(filterReqIntent, filterRequestCode);
            }
        });
        webView.setWebViewClient(WebUtils.createWebViewClient());
        // Filters are appended only when both a filter value and a filter category id survived the
        // checks above; a null category gives an empty category_id parameter in either URL.
        webView.loadUrl((filterValue != null && filterCategoryId != null)
                ? "http://www.eventhost.example/appcontent/providerlistview?category_id="
                + (category == null ? "" : category.get("category-id")) + "&filters="
                + (filterValue == null ? "" : filterValue)
                : "http://www.eventhost.example/appcontent/providerlistview?category_id="
                + (category == null ? "" : category.get("category-id")));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The bridge gets the activity and the category map so that, when the page calls
        // Android.showToast(providerId), it can open the detail screen and record the category for
        // the Back key.
        ProviderJsBridge jsInterface = new ProviderJsBridge(this, this, category);
        webView.addJavascriptInterface(jsInterface, "Android");

        return linearLayout;
    }

    /**
     * Builds the write-review form for a provider. Its button reads the form fields, sends the
     * review with the user's mobile number, fetches the provider again and shows the refreshed
     * detail screen, or shows the ApiException message.
     */
    private LinearLayout buildReviewFormView(final Map<String, Object> providerMap,
                                             final Map<String, Object> userMap) {

        final LinearLayout processReviewFormLayout
                = (LinearLayout) getLayoutInflater().inflate(R.layout.provider_write_review_form, null);
        Button button = processReviewFormLayout.findViewById(R.id.writeReviewButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Field reads and API calls happen inside WebUtils.runWithProgress; every screen
                // change or message from inside is posted through runOnUiThread.
                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {

                        // String.valueOf turns a missing map entry into the text "null" rather
                        // than throwing, so these ids are always non-null strings.
                        final String providerId = String.valueOf(providerMap.get("provider-id"));
                        final String mobileNumber = String.valueOf(userMap.get("mobile-number"));
                        final String name = String.valueOf(((EditText)
                                processReviewFormLayout.findViewById(R.id.reviewNameEditText)).getText());
                        final String email = String.valueOf(((EditText)
                                processReviewFormLayout.findViewById(R.id.reviewEmailEditText)).getText());
                        final String comment = String.valueOf(((EditText)
                                processReviewFormLayout.findViewById(R.id.reviewCommentEditText)).getText());
                        // The star rating is a float truncated toward zero by intValue; 3.5 stars
                        // is sent as "3" and 4.0 as "4".
                        int rating = Float.valueOf(((RatingBar)
                                processReviewFormLayout.findViewById(R.id.reviewRatingBar)).getRating()).intValue();

                        try {

                            // The review is created first and the provider is fetched afterwards,
                            // so the rebuilt detail screen comes from the server's state after the
                            // review was added; if creation throws, no fetch happens and only the
                            // message is shown.
                            UserApi.UserReviewApi.createReview(providerId, mobileNumber, name, email, comment, String.valueOf(rating));
                            final Map<String, Object> providerDetail = ProviderApi.getProvider(providerId);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // buildProviderDetailView inflates views, so it is called
                                        // inside the UI-thread runnable rather than on the
                                        // runWithProgress path.
                                        showView(buildProviderDetailView(providerDetail), providerDetailViewCode);
                                    } catch (final ApiException exception) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (final ApiException exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                }
                            });
                        }
                    }
                });
            }
        });

        return processReviewFormLayout;
    }

    /**
     * Replaces whatever is in the content container with the given view and records its code. The
     * container is emptied first, and the view is detached from any earlier parent, because a View
     * may have only one parent and addView throws IllegalStateException otherwise; this matters
     * for the cached home view, which is reused. currentViewCode changes only after addView
     * succeeds.
     */
    void showView(View view, int viewCode) {
        LinearLayout content = findViewById(R.id.homeContentView);
        // Children are removed from index 0 until none remain, so the screen always shows exactly
        // one content view.
        while (content.getChildCount() > 0) {
            content.removeViewAt(0);
        }
        ViewParent viewParent = view.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(view);
        }
        content.addView(view);
        currentViewCode = viewCode;
    }

    /**
     * Builds the provider detail screen from a provider map: the header fields, then headings, an
     * about-us page, services with basket and book-now buttons, gallery images, reviews and a
     * write-review button. Each section map may be null, and then that section stays empty; the
     * entries appear in the map's iteration order. It is package-visible and final because
     * ProviderJsBridge calls it.
     */
    final ScrollView buildProviderDetailView(final Map<String, Object> provider) throws ApiException {

        // The logo is drawn by the image page in a WebView; the text fields are cast to String, so
        // a non-string value in any of them throws ClassCastException.
        ScrollView scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.provider_view, null);
        ((WebView) scrollView.findViewById(R.id.logoImageWebView)).setWebViewClient(WebUtils.createWebViewClient());
        ((WebView) scrollView.findViewById(R.id.logoImageWebView))
                .loadUrl("http://www.eventhost.example/appcontent/imageview?image_url=" + provider.get("logo-url"));
        ((TextView) scrollView.findViewById(R.id.providerNameTextView)).setText((String) provider.get("business-name"));
        ((TextView) scrollView.findViewById(R.id.contactPersonTextView)).setText((String) provider.get("contact-person"));
        ((TextView) scrollView.findViewById(R.id.contactNumberTextView)).setText((String) provider.get("contact-number"));
        ((TextView) scrollView.findViewById(R.id.websiteTextView)).setText((String) provider.get("website"));
        ((TextView) scrollView.findViewById(R.id.addressTextView)).setText((String) provider.get("address-description"));

        // Each entry holds a heading map with heading and description; the keys of the outer map
        // are not read.
        Map<String, Map<String, Object>> providerHeadingsMap = (Map<String, Map<String, Object>>) provider.get("provider-heading-map");
        LinearLayout providerHeadingsLayout = scrollView.findViewById(R.id.providerHeadingLinearLayout);
        if (providerHeadingsMap != null) {

            for (Map.Entry<String, Map<String, Object>> headingEntry : providerHeadingsMap.entrySet()) {

                Map<String, Object> heading = headingEntry.getValue();
                LinearLayout headingView = (LinearLayout)
                        getLayoutInflater().inflate(R.layout.provider_heading_view, null);
                ((TextView) headingView.findViewById(R.id.headingTextView)).setText((String) heading.get("heading"));
                ((TextView) headingView.findViewById(R.id.descriptionTextView)).setText((String) heading.get("description"));
                providerHeadingsLayout.addView(headingView);
            }
        }

        WebView aboutUsWebView = scrollView.findViewById(R.id.aboutUsWebView);
        // Only this WebView uses createStrictWebViewClient; the other web views in this screen use
        // createWebViewClient.
        aboutUsWebView.setWebViewClient(WebUtils.createStrictWebViewClient());
        aboutUsWebView.loadUrl("http://www.eventhost.example/appcontent/provideraboutusview?provider_id="
                + provider.get("provider-id"));

        Map<String, Map<String, Object>> providerServiceMap = (Map<String, Map<String, Object>>) provider.get("provider-service-map");
        LinearLayout providerServiceLinearLayout = scrollView.findViewById(R.id.providerServiceLinearLayout);
        if (providerServiceMap != null) {

            for (Map.Entry<String, Map<String, Object>> mapEntry : providerServiceMap.entrySet()) {

                final Map<String, Object> theService = mapEntry.getValue();
                LinearLayout providerServiceView = (LinearLayout) getLayoutInflater().inflate(R.layout.provider_service_view, null);
                ((TextView) providerServiceView.findViewById(R.id.serviceNameTextView)).setText((String) theService.get("service-name"));
                ((TextView) providerServiceView.findViewById(R.id.servicePriceTextView)).setText(WebUtils.formatPrice("INR", (Double) theService.get("service-price")));
                Button addToBasketButton = providerServiceView.findViewById(R.id.addToBasketButton);
                // Add-to-basket requires a logged-in user. Without one, a message is shown and
                // nothing else happens; with one, the service map is handed to AddToBasketActivity
                // through SessionStore, and the activity is started without a result code.
                addToBasketButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                            @Override
                            public void run() {

                                // Checked on each click rather than when the screen is built, so a
                                // login made after the detail screen appeared is taken into
                                // account.
                                final Map<String, Object> loggedUser = (Map<String, Object>) SessionStore.get("logged-user");
                                if (loggedUser == null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WebUtils.showMessage(MainActivity.this, "User registration required");
                                        }
                                    });
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SessionStore.put("service-for-add-to-basket", theService);
                                        Intent addToBasketIntent = new Intent(MainActivity.this, AddToBasketActivity.class);
                                        startActivity(addToBasketIntent);
                                    }
                                });
                            }
                        });
                    }
                });

                Button bookNowButton = providerServiceView.findViewById(R.id.bookNowButton);
                // Book-now works like add-to-basket, but it starts BookNowActivity for a result,
                // so onActivityResult then shows the checkout screen.
                bookNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                            @Override
                            public void run() {

                                final Map<String, Object> loggedUser = (Map<String, Object>) SessionStore.get("logged-user");
                                if (loggedUser == null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WebUtils.showMessage(MainActivity.this, "User registration required");
                                        }
                                    });
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The service travels to BookNowActivity under
                                        // service-for-book-now rather than as an Intent extra.
                                        SessionStore.put("service-for-book-now", theService);
                                        Intent bookNowIntent = new Intent(MainActivity.this, BookNowActivity.class);
                                        startActivityForResult(bookNowIntent, bookNowRequestCode);
                                    }
                                });
                            }
                        });
                    }
                });
                providerServiceLinearLayout.addView(providerServiceView);
            }
        }

        Map<String, Map<String, Object>> providerGalleryMap = (Map<String, Map<String, Object>>) provider.get("provider-gallery-map");
        LinearLayout providerGalleryLinearLayout = scrollView.findViewById(R.id.providerGalleryLinearLayout);
        // Each gallery entry gets its own WebView that loads the image page for its image-url,
        // with JavaScript enabled and an ImageViewBridge exposed as Android.
        if (providerGalleryMap != null) {

            for (Map.Entry<String, Map<String, Object>> mapEntry : providerGalleryMap.entrySet()) {

                Map<String, Object> galleryItem = mapEntry.getValue();
                LinearLayout galleryItemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.provider_gallery_view, null);
                WebView imageWebView = galleryItemLayout.findViewById(R.id.imageWebView);
                imageWebView.setWebViewClient(WebUtils.createWebViewClient());
                imageWebView.loadUrl("http://www.eventhost.example/appcontent/imageview?image_url="
                                    + galleryItem.get("image-url"));
                WebSettings webSettings = imageWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                // Local bridge class whose showToast receives an image URL from the page and opens
                // ImageViewActivity with that URL in the image-url extra.
                class ImageViewBridge {
                    Context context;

                    ImageViewBridge(Context context) {
                        this.context = context;
                    }

                    @android.webkit.JavascriptInterface
                    public void showToast(final String imageURL) {

                        Intent viewImageIntent = new Intent(MainActivity.this, ImageViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("image-url", imageURL);
                        viewImageIntent.putExtras(bundle);
                        startActivity(viewImageIntent);
                    }
                }
                // One bridge instance per gallery WebView; the bridge does not depend on which
                // item it belongs to, since the URL comes in from the page.
                ImageViewBridge jsInterface = new ImageViewBridge(this);
                imageWebView.addJavascriptInterface(jsInterface, "Android");
                providerGalleryLinearLayout.addView(galleryItemLayout);
            }

        }

        Map<String, Map<String, Object>> providerReviewMap = (Map<String, Map<String, Object>>) provider.get("provider-review-map");
        LinearLayout providerReviewLinearLayout = scrollView.findViewById(R.id.providerReviewLinearLayout);
        // Each review shows its name and comment as text and its rating through the rating page,
        // loaded with the rating value as a query parameter.
        if (providerReviewMap != null) {

            for (Map.Entry<String, Map<String, Object>> mapEntry : providerReviewMap.entrySet()) {

                Map<String, Object> review = mapEntry.getValue();
                LinearLayout reviewLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.provider_review_view, null);
                ((TextView) reviewLayout.findViewById(R.id.nameTextView)).setText((String) review.get("name"));
                ((WebView) reviewLayout.findViewById(R.id.ratingWebView)).setWebViewClient(WebUtils.createWebViewClient());
                ((WebView) reviewLayout.findViewById(R.id.ratingWebView)).loadUrl("http://www.eventhost.example/appcontent/ratingview?rating=" + review.get("rating"));
                ((TextView) reviewLayout.findViewById(R.id.commentTextView)).setText((String) review.get("comment"));
                providerReviewLinearLayout.addView(reviewLayout);
            }

        }

        // The provider map is saved under provider-review before the login check, so once the form
        // is open onBackPressed can rebuild this same detail screen from it. Without a logged-in
        // user only a message is shown.
        Button writeReviewButton = scrollView.findViewById(R.id.writeAReviewButton);
        writeReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {

                        SessionStore.put("provider-review", provider);
                        final Map<String, Object> loggedUser = (Map<String, Object>) SessionStore.get("logged-user");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loggedUser == null) {
                                    WebUtils.showMessage(MainActivity.this, "User login required to right a review");
                                    return;
                                }
                                showView(buildReviewFormView(provider, loggedUser), providerReviewFormCode);
                            }
                        });
                    }
                });
            }
        });

        return scrollView;
    }

    /**
     * Builds the cash-on-delivery confirmation from the order map returned by checkoutCod. The one
     * address entry fills both the delivery and billing lines. The amount goes through
     * String.valueOf and then the Double constructor, so a number 1500 or a string "1500" both
     * become 1500.0, while a missing entry becomes "null" and throws NumberFormatException.
     */
    private ScrollView buildCodOrderView(Map<String, Object> order) {

        ScrollView scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.cod_order_view, null);

        ((TextView) scrollView.findViewById(R.id.orderNumberTextView)).setText("Order # : " + order.get("user-order-id"));
        ((TextView) scrollView.findViewById(R.id.deliveryAddressTextView)).setText("Address : " +  order.get("address"));
        ((TextView) scrollView.findViewById(R.id.billingAddressTextView)).setText("Billing Address : " +  order.get("address"));
        ((TextView) scrollView.findViewById(R.id.paymentAmountTextView)).setText("Amount : " +  "Rs. " + WebUtils.formatPrice(
                "INR", new Double(String.valueOf(order.get("order-amount")))));

        return scrollView;
    }

    /**
     * Returns the home screen, built once and then cached in SessionStore under home-page, so
     * later calls hand back the same LinearLayout with its loaded WebView. Because that instance
     * is reused, showView detaches it from its old parent before adding it again, and onDestroy
     * clears the cache so a new activity does not receive views inflated for the destroyed one.
     */
    private LinearLayout buildHomeView() throws ApiException {

        if (SessionStore.get("home-page") != null) {
            return (LinearLayout) SessionStore.get("home-page");
        }

        LinearLayout homeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.home_content, null);
        WebView webView = homeLayout.findViewById(R.id.homeCategoryListWebView);
        webView.setWebViewClient(WebUtils.createWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Local bridge for the home category page. showToast(categoryId) needs a logged-in user
        // with a non-empty map, ignores a null or empty id, stores the id under
        // category-list-option and opens the theme-party chooser for "theme-party" or the general
        // category chooser for any other id.
        class CategoryJsBridge {
            Context context;

            CategoryJsBridge(Context context) {
                this.context = context;
            }

            @android.webkit.JavascriptInterface
            public void showToast(final String categoryId) {

                // A missing user and an empty user map are treated the same, so a user map with no
                // entries still gets the login message.
                final Map<String, Object> user = (Map<String, Object>)
                        SessionStore.get("logged-user");
                if (user == null || user.isEmpty()) {
                    WebUtils.showMessage(MainActivity.this, "User login required.");
                    return;
                }
                if (categoryId == null || categoryId.length() == 0) {
                    return;
                }
                // "theme-party" is the one id that goes to ThemeCategoryListSelectableActivity;
                // every other non-empty id goes to CategoryListSelectableActivity.
                if ("theme-party".equals(categoryId)) {
                    WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            SessionStore.put("category-list-option", categoryId);
                            Intent categoryListIntent
                                    = new Intent(MainActivity.this, ThemeCategoryListSelectableActivity.class);
                            startActivity(categoryListIntent);
                        }
                    });
                    return;
                }
                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        SessionStore.put("category-list-option", categoryId);
                        Intent categoryListIntent
                                = new Intent(MainActivity.this, CategoryListSelectableActivity.class);
                        startActivity(categoryListIntent);
                    }
                });
            }
        }
        // The bridge is registered before loadUrl because an object added with
        // addJavascriptInterface is visible to page script only after the next page load.
        CategoryJsBridge jsInterface = new CategoryJsBridge(this);
        webView.addJavascriptInterface(jsInterface, "Android");

        webView.loadUrl("http://www.eventhost.example/appcontent/homeparentcategorylistview");
        // Cached only after the page load has started, so an early return above always yields a
        // fully wired view.
        SessionStore.put("home-page", homeLayout);
        return homeLayout;
    }

    /**
     * Builds the category list screen, whose layout root is the WebView itself. When the page
     * calls Android.showToast(categoryId), the bridge fetches all categories, finds the first one
     * whose category-id text equals the given id, and shows that category's provider list; if no
     * id matches, nothing changes on screen.
     */
    private WebView buildCategoryListView() throws ApiException {

        WebView webView = (WebView) getLayoutInflater().inflate(R.layout.category_list_view, null);
        webView.setWebViewClient(WebUtils.createWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        class CategoryProvidersJsBridge {

            Context context;

            CategoryProvidersJsBridge(Context context) {
                this.context = context;
            }

            @android.webkit.JavascriptInterface
            public void showToast(final String categoryId) {

                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        try {

                            final Map<String, Object> categoryMap = CategoryApi.getCategories();
                            if (categoryMap != null) {
                                // Linear scan over the category map: ids are compared as strings,
                                // so an Integer 7 in the map matches the page's "7". A category
                                // without a category-id entry throws NullPointerException at
                                // toString.
                                for (final Map.Entry<String, Object> categoryEntry : categoryMap.entrySet()) {
                                    final Map<String, Object> category = (Map<String, Object>) categoryEntry.getValue();
                                    if (category.get("category-id").toString().equals(categoryId)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showView(buildProviderListView(category), categoryProvidersViewCode);
                                                } catch (final ApiException exception) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        // Stops at the first match, so when several categories
                                        // have the same id only the first in iteration order is
                                        // shown.
                                        break;
                                    }
                                }
                            }

                        } catch (final ApiException exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                }
                            });
                        }
                    }
                });
            }
        }
        CategoryProvidersJsBridge jsInterface = new CategoryProvidersJsBridge(this);
        webView.addJavascriptInterface(jsInterface, "Android");

        webView.loadUrl("http://www.eventhost.example/appcontent/homecategorylistview");
        return webView;
    }

    /**
     * Builds the services screen. Its bridge behaves like the category list bridge: it fetches all
     * categories, matches the given id as a string and shows that category's provider list, with
     * API failures shown as messages.
     */
    private LinearLayout buildServicesView() throws ApiException {

        LinearLayout servicesLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.services_view, null);
        WebView webView = servicesLayout.findViewById(R.id.servicesWebView);
        webView.setWebViewClient(WebUtils.createWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        class ServicesJsBridge {
            Context context;

            ServicesJsBridge(Context context) {
                this.context = context;
            }

            @android.webkit.JavascriptInterface
            public void showToast(final String categoryId) {

                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {

                        try {

                            final Map<String, Object> categoryMap = CategoryApi.getCategories();
                            if (categoryMap != null) {
                                for (final Map.Entry<String, Object> categoryEntry : categoryMap.entrySet()) {
                                    final Map<String, Object> category = (Map<String, Object>) categoryEntry.getValue();
                                    if (category.get("category-id").toString().equals(categoryId)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showView(buildProviderListView(category), categoryProvidersViewCode);
                                                } catch (final ApiException exception) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        // Only the first matching category is used; later entries
                                        // are not examined.
                                        break;
                                    }
                                }
                            }

                        } catch (final ApiException exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                }
                            });
                        }
                    }
                });
            }
        }
        ServicesJsBridge jsInterface = new ServicesJsBridge(this);
        webView.addJavascriptInterface(jsInterface, "Android");
        webView.loadUrl("http://www.eventhost.example/appcontent/homecategoryserviceview");

        return servicesLayout;
    }

    /**
     * Builds the login screen. Login sends the entered mobile number and password to UserApi.login
     * and, on success, saves both in the default SharedPreferences, stores the user and password
     * in SessionStore and shows the account screen. The register button switches to the
     * registration screen, and a small HTML footer links to the terms and privacy pages through
     * TermsJsBridge.
     */
    private LinearLayout buildLoginView() {

        LinearLayout loginLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login_view, null);
        Button loginButton = loginLayout.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {

                        Editable mobileNumberProvided = ((EditText) loginLayout
                                .findViewById(R.id.mobileNumberEditText)).getText();
                        Editable passwordProvided = ((EditText) loginLayout
                                .findViewById(R.id.passwordEditText)).getText();
                        try {

                            // Null text becomes "" here, but the preference writes below call
                            // toString on the same Editables directly; they are reached only after
                            // login returned without an ApiException.
                            Map<String, Object> user = UserApi.login(mobileNumberProvided == null ? "" : mobileNumberProvided.toString(),
                                    passwordProvided == null ? "" : passwordProvided.toString());
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("mobile-number", mobileNumberProvided.toString());
                            editor.putString("password", passwordProvided.toString());
                            // commit writes synchronously, so the saved credentials are on disk
                            // before the account screen appears.
                            editor.commit();
                            SessionStore.put("logged-user", user);
                            // The Editable itself is stored, not a String; the online-payment
                            // button later reads it through String.valueOf, which gives its text.
                            SessionStore.put("logged-user-password", passwordProvided);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showView(buildMyAccountView(), myAccountViewCode);
                                    } catch (final ApiException exception) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                            }
                                        });
                                    }
                                }
                            });

                        } catch (final ApiException exception) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                }
                            });
                        }
                    }
                });
            }
        });

        // Switching to registration happens synchronously on the click, since building that screen
        // makes no API calls.
        Button newUserRegisterButton = loginLayout.findViewById(R.id.newUserRegisterButton);
        newUserRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showView(buildRegisterView(), registerViewCode);
            }
        });

        WebView loginTermsPrivacyWebView = loginLayout.findViewById(R.id.loginTermsPrivacyWebView);
        loginTermsPrivacyWebView.setWebViewClient(WebUtils.createWebViewClient());
        // Inline page whose two links call Android.showToast with "terms" or "privacy"; the bridge
        // below maps those two words to pages and ignores any other value.
        String termsAndPrivacyHtml = "<html><head><script type=\"text/javascript\">function showAndroidToast(toast) "
                + "{Android.showToast(toast);}</script></head><body style=\"text-align: center; padding 50px;\">"
                + "By logging in you agree to the our <a href=\"#\" onclick=\"showAndroidToast('terms')\">"
                + "terms and conditions<a/> and <a href=\"#\" onclick=\"showAndroidToast('privacy')\">privacy policy</a>"
                + "</body></html>";
        loginTermsPrivacyWebView.loadData(termsAndPrivacyHtml, "text/html", "UTF-8");

        WebSettings termsWebViewSettings = loginTermsPrivacyWebView.getSettings();
        termsWebViewSettings.setJavaScriptEnabled(true);

        class TermsJsBridge {
            Context context;

            TermsJsBridge(Context context) {
                this.context = context;
            }

            @android.webkit.JavascriptInterface
            public void showToast(final String linkName) {

                // Activities are started inside runOnUiThread so that the JavaScript call reaches
                // Android's UI thread before startActivity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The two checks are independent, so a value matching neither opens
                        // nothing.
                        if ("terms".equals(linkName)) {
                            Intent viewIntent =
                                    new Intent("android.intent.action.VIEW",
                                            Uri.parse("http://www.eventhost.example/terms-and-conditions"));
                            startActivity(viewIntent);
                        }
                        if ("privacy".equals(linkName)) {
                            Intent viewIntent =
                                    new Intent("android.intent.action.VIEW",
                                            Uri.parse("http://www.eventhost.example/privacy-policy"));
                            startActivity(viewIntent);
                        }
                    }
                });
            }
        }
        TermsJsBridge jsInterface = new TermsJsBridge(this);
        loginTermsPrivacyWebView.addJavascriptInterface(jsInterface, "Android");
        return loginLayout;
    }

    /**
     * Builds the account screen. If a user is in SessionStore, it first logs in again with that
     * user's mobile number and password to get a fresh user map with addresses, and then fills the
     * fields and wires update, add-address and per-address delete. The orders and logout buttons
     * are wired in every case, even with no user.
     */
    private ScrollView buildMyAccountView() throws ApiException {

        ScrollView scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.my_account_view, null);

        Map<String, Object> user = (Map<String, Object>) SessionStore.get("logged-user");
        if (user != null) {
            // The refresh calls UserApi.login on the thread that builds the screen; its result
            // replaces logged-user, so any screen built afterwards sees the latest addresses,
            // basket and orders. An ApiException here leaves the screen unbuilt and goes to the
            // caller.
            user = UserApi.login(String.valueOf(user.get("mobile-number")), (String) user.get("password"));
            // The fields below are filled from the refreshed map; the mobile number goes through
            // String.valueOf, so a numeric entry is shown as its digits.
            SessionStore.put("logged-user", user);

            ((EditText) scrollView.findViewById(R.id.mobileNumberEditText)).setText(String.valueOf(user.get("mobile-number")));
            ((EditText) scrollView.findViewById(R.id.userNameEditText)).setText((String) user.get("user-name"));
            ((EditText) scrollView.findViewById(R.id.emailAddressEditText)).setText((String) user.get("email-address"));

            Button updateButton = scrollView.findViewById(R.id.updateButton);
            updateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            Editable mobileNumberProvided = ((EditText) scrollView
                                    .findViewById(R.id.mobileNumberEditText)).getText();
                            Editable emailProvided = ((EditText) scrollView
                                    .findViewById(R.id.emailAddressEditText)).getText();
                            Editable nameProvided = ((EditText) scrollView
                                    .findViewById(R.id.userNameEditText)).getText();
                            Editable newPasswordProvided = ((EditText) scrollView
                                    .findViewById(R.id.newPasswordEditText)).getText();
                            Editable confirmNewPasswordProvided = ((EditText) scrollView
                                    .findViewById(R.id.confirmPasswordEditText)).getText();
                            try {

                                // Arguments are passed in the order mobile, email, name, new
                                // password and confirmation; null fields become "". On success the
                                // returned user replaces logged-user and the home screen is shown.
                                Map<String, Object> updatedUser = UserApi.updateUser(mobileNumberProvided == null ? "" : mobileNumberProvided.toString(),
                                        emailProvided == null ? "" : emailProvided.toString(),
                                        nameProvided == null ? "" : nameProvided.toString(),
                                        newPasswordProvided == null ? "" : newPasswordProvided.toString(),
                                        confirmNewPasswordProvided == null ? "" : confirmNewPasswordProvided.toString());

                                SessionStore.put("logged-user", updatedUser);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            showView(buildHomeView(), homeViewCode);
                                        } catch (final ApiException exception) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                                }
                                            });
                                        }
                                    }
                                });

                            } catch (final ApiException exception) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                    }
                                });
                            }
                        }
                    });
                }
            });

            Button addAddressButton = scrollView.findViewById(R.id.addUserAddress);
            addAddressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The form is built inside runOnUiThread because buildUserAddressFormView
                    // inflates views as well as fetching the city list.
                    WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showView(buildUserAddressFormView(), addAddressViewCode);
                                    } catch (final ApiException exception) {
                                        WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                    }
                                }
                            });
                        }
                    });
                }
            });

            // Addresses are listed in map iteration order; a null map leaves the list empty.
            Map<String, Map<String, Object>> addressMap = (Map<String, Map<String, Object>>) user.get("user-address-map");
            if (addressMap != null) {

                LinearLayout addressLayout = scrollView.findViewById(R.id.userAddresssLinearLayout);
                for (Map.Entry<String, Map<String, Object>> address : addressMap.entrySet()) {

                    final Map<String, Object> addressItem = address.getValue();
                    // Each address row shows contact person, contact number and description, all
                    // cast to String.
                    LinearLayout addressItemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.user_address_view, null);
                    ((TextView) addressItemLayout.findViewById(R.id.contactPersonTextView)).setText((String) addressItem.get("contact-person"));
                    ((TextView) addressItemLayout.findViewById(R.id.contactNumberTextView)).setText((String) addressItem.get("contact-number"));
                    ((TextView) addressItemLayout.findViewById(R.id.addressTextView)).setText((String) addressItem.get("address-description"));

                    Button deleteAddressButton = addressItemLayout.findViewById(R.id.deleteAddressButton);
                    deleteAddressButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Deletion happens only after the user confirms; "No" just dismisses
                            // the dialog.
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle("Delete keyword")
                                    .setMessage("Are you sure you want to delete this address?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {

                                                        // The mobile number is read from SessionStore at
                                                        // confirmation time rather than captured when the
                                                        // row was built, so it follows the current session
                                                        // user.
                                                        Map<String, Object> currentUser = (Map<String, Object>) SessionStore.get("logged-user");
                                                        String mobileNumber = String.valueOf(currentUser.get("mobile-number"));
                                                        UserApi.UserAddressApi.deleteAddress(mobileNumber, String.valueOf(addressItem.get("user-address-id")));
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    // The account screen is rebuilt, which logs in
                                                                    // again, so the deleted address drops out of the new
                                                                    // list.
                                                                    showView(buildMyAccountView(), myAccountViewCode);
                                                                } catch (final ApiException innerException) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            WebUtils.showMessage(MainActivity.this, innerException.getMessage());
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });

                                                    } catch (final ApiException exception) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton("No", null)
                                    .show();
                        }
                    });
                    addressLayout.addView(addressItemLayout);
                }
            }
        }

        Button myOrdersButton = scrollView.findViewById(R.id.myOrdersButton);
        myOrdersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // buildMyOrdersView throws ApiException with "Orders are
                                    // empty" when there are no orders, and that text is shown as a
                                    // message.
                                    showView(buildMyOrdersView(), myOrdersViewCode);
                                } catch (final ApiException exception) {
                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                }
                            }
                        });
                    }
                });
            }
        });

        Button logoutButton = scrollView.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Logging out clears logged-user and every entry in the default SharedPreferences,
                // not only the two credential keys written at login, and then shows the login
                // screen.
                SessionStore.put("logged-user", null);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.commit();
                showView(buildLoginView(), loginViewCode);
            }
        });
        return scrollView;
    }

    /**
     * Builds the add-address form. The city spinner is filled from CityApi.getCities, one CityItem
     * with id and name per city map. The add button reads the fields and the selected city's id,
     * creates the address for the logged-in user's mobile number and shows the account screen
     * again.
     */
    private LinearLayout buildUserAddressFormView() throws ApiException {

        LinearLayout addressFormLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.user_address_form, null);
        ArrayAdapter<CityItem> spinnerArrayAdapter
                = new ArrayAdapter<CityItem>(this, android.R.layout.simple_spinner_dropdown_item);
        Map<String, Object> cityMap = CityApi.getCities();

        // Cities appear in the spinner in the city map's iteration order; each city map needs both
        // city-id and city-name, or toString throws NullPointerException.
        for (Map.Entry<String, Object> mapEntry : cityMap.entrySet()) {

            Map<String, Object> city = (Map<String, Object>) mapEntry.getValue();
            spinnerArrayAdapter.add(new CityItem(city.get("city-id").toString(), city.get("city-name").toString()));
        }
        Spinner citySpinner = addressFormLayout.findViewById(R.id.citySpinner);
        citySpinner.setAdapter(spinnerArrayAdapter);

        Button addAddressButton = addressFormLayout.findViewById(R.id.addAddressButton);
        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {

                        // The user is read from SessionStore when the button is pressed; this form
                        // is reached from the account screen, which wires its add button only when
                        // a user is present.
                        Map<String, Object> currentUser = (Map<String, Object>) SessionStore.get("logged-user");
                        String mobileNumber = String.valueOf(currentUser.get("mobile-number"));
                        Editable contactPersonProvided = ((EditText) addressFormLayout
                                .findViewById(R.id.contactPersonEditText)).getText();
                        Editable contactNumberProvided = ((EditText) addressFormLayout
                                .findViewById(R.id.contactNumberEditText)).getText();
                        Editable addressProvided = ((EditText) addressFormLayout
                                .findViewById(R.id.addressEditText)).getText();
                        Editable pinCodeProvided = ((EditText) addressFormLayout
                                .findViewById(R.id.pincodeEditText)).getText();
                        String cityIdSelected = ((CityItem) ((Spinner) addressFormLayout
                                .findViewById(R.id.citySpinner)).getSelectedItem()).getCityId();

                        try {

                            // Null text becomes "" for contact person, contact number and address,
                            // but becomes null for the pin code.
                            UserApi.UserAddressApi.createAddress(mobileNumber, contactPersonProvided == null ? "" : contactPersonProvided.toString(),
                                    contactNumberProvided == null ? "" : contactNumberProvided.toString(), addressProvided == null ? ""
                                    : addressProvided.toString(), pinCodeProvided == null ? null : pinCodeProvided.toString(),
                                    cityIdSelected);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showView(buildMyAccountView(), myAccountViewCode);
                                    } catch (final ApiException exception) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                            }
                                        });
                                    }
                                }
                            });

                        } catch (final ApiException exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                }
                            });
                        }
                    }
                });
            }
        });
        return addressFormLayout;
    }

    /**
     * Builds the registration screen. Sign-up sends mobile number, password, confirmation, name
     * and email; here null text stays null rather than becoming "". On success the returned user
     * and the new password are stored in SessionStore and the account screen is shown.
     */
    private ScrollView buildRegisterView() {

        ScrollView scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.register_user_view, null);

        Button registerButton = scrollView.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        Editable mobileNumberProvided = ((EditText) scrollView
                                .findViewById(R.id.mobileNumberEditText)).getText();
                        Editable nameProvided = ((EditText) scrollView
                                .findViewById(R.id.userNameEditText)).getText();
                        Editable emailProvided = ((EditText) scrollView
                                .findViewById(R.id.emailAddressEditText)).getText();
                        Editable newPasswordProvided = ((EditText) scrollView
                                .findViewById(R.id.newPasswordEditText)).getText();
                        Editable confirmNewPasswordProvided = ((EditText) scrollView
                                .findViewById(R.id.confirmPasswordEditText)).getText();

                        try {

                            Map<String, Object> user = UserApi.signUp(mobileNumberProvided == null ? null : mobileNumberProvided.toString(),
                                    newPasswordProvided == null ? null : newPasswordProvided.toString(),
                                    confirmNewPasswordProvided == null ? null : confirmNewPasswordProvided.toString(),
                                    nameProvided == null ? null : nameProvided.toString(),
                                    emailProvided == null ? null : emailProvided.toString());
                            SessionStore.put("logged-user", user);
                            // Stored as a String here, while login stores the Editable; both forms
                            // give the same text through String.valueOf at payment time.
                            SessionStore.put("logged-user-password", newPasswordProvided.toString());

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showView(buildMyAccountView(), myAccountViewCode);
                                    } catch (final ApiException exception) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                            }
                                        });
                                    }
                                }
                            });

                        } catch (final ApiException exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                }
                            });
                        }
                    }
                });
            }
        });
        return scrollView;
    }

    /**
     * Builds the basket screen from the session user's user-basket-map. With no user, an empty
     * user map, or no basket entries it throws ApiException "Basket is empty", which callers show
     * as a message. Each item shows its service name, net amount, occasion date and time and
     * attendant count, with a remove button, and the screen ends with a total and a checkout
     * button.
     */
    private ScrollView buildBasketView() throws ApiException {

        final ScrollView scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.basket_list_view, null);

        Map<String, Object> user = (Map<String, Object>) SessionStore.get("logged-user");
        if (user == null || user.isEmpty()) throw new ApiException("Basket is empty");
        Map<String, Map<String, Object>> userBasketMap = (Map<String, Map<String, Object>>) user.get("user-basket-map");
        if (userBasketMap == null || userBasketMap.isEmpty()) throw new ApiException("Basket is empty");

        // Running sum of each item's provider-service net-amount, parsed from its string form; an
        // item whose amount cannot be parsed adds nothing. For example, items of 1200 and 800 give
        // 2000.0.
        double totalAmount = 0;
        LinearLayout basketServicesLayout = scrollView.findViewById(R.id.basketListLinearLayout);
        for (Map.Entry<String, Map<String, Object>> basketItemEntry : userBasketMap.entrySet()) {

            final Map<String, Object> basketItem = basketItemEntry.getValue();
            try {
                totalAmount += new Double(((Map<String, Object>)basketItem.get("provider-service")).get("net-amount").toString());
            } catch (Exception e) { }
            // Unlike the total above, the price line parses net-amount without a try, so an item
            // missing that entry throws out of this method.
            LinearLayout serviceLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.basket_service_view, null);
            ((TextView) serviceLayout
                    .findViewById(R.id.serviceNameTextView))
                    .setText((String) ((Map<String, Object>) basketItem
                    .get("service")).get("service-name"));
            ((TextView) serviceLayout
                    .findViewById(R.id.servicePriceTextView))
                    .setText(WebUtils
                            .formatPrice("INR", new Double(((Map<String, Object>) basketItem
                                    .get("provider-service")).get("net-amount").toString())));
            // The date must be a java.sql.Date and is shown as day-month-year; a null or another
            // type throws inside the try, the trace is printed and the row keeps the layout's
            // default text.
            try {
                ((TextView) serviceLayout.findViewById(R.id.dateTextView))
                        .setText("Date : " + new SimpleDateFormat("dd-MM-yyyy").format(
                        ((java.sql.Date) basketItem.get("occasion-date"))));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The time uses a 12-hour clock with AM/PM, so 18:30 is shown as 06:30 PM; a null or
            // wrong type is caught like the date.
            try {
                ((TextView) serviceLayout.findViewById(R.id.timeTextView))
                        .setText("Time : " + new SimpleDateFormat("hh:mm a")
                                .format(((java.sql.Time) basketItem.get("occasion-time"))));
            } catch (Exception e) { e.printStackTrace(); }
            // The attendant count is shown only when greater than zero; a missing entry becomes
            // "null", which throws NumberFormatException and is caught.
            try {
                int persons = new Integer(String.valueOf(basketItem.get("attendant")));
                if (persons > 0) {
                    ((TextView) serviceLayout.findViewById(R.id.personsTextView))
                    .setText(persons + " Person attendants");
                }
            } catch (Exception e) { e.printStackTrace(); }

            serviceLayout.findViewById(R.id.removeFromBasketButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                        public void run() {

                            try {
                                // Removal sends the session user's mobile number and the item's
                                // user-basket-id; the returned user map replaces logged-user, so
                                // the rebuilt screen shows the basket after deletion.
                                final Map<String, Object> updatedUser = UserApi.UserBasketApi.deleteBasket(
                                        String.valueOf(((Map<String, Object>) SessionStore
                                                .get("logged-user")).get("mobile-number")),
                                        String.valueOf(basketItem.get("user-basket-id")));
                                SessionStore.put("logged-user", updatedUser);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ViewGroup viewGroup = null;
                                            int viewCode = 0;
                                            // An empty or missing basket after removal goes home,
                                            // because buildBasketView would otherwise throw
                                            // "Basket is empty"; a basket that still has items
                                            // gets a rebuilt basket screen.
                                            if (updatedUser.get("user-basket-map") == null
                                                    || ((Map<String, Object>) updatedUser.get("user-basket-map")).isEmpty()) {
                                                viewCode = homeViewCode;
                                                viewGroup = buildHomeView();
                                            } else {
                                                viewCode = basketViewCode;
                                                viewGroup = buildBasketView();
                                            }
                                            showView(viewGroup, viewCode);
                                        } catch (final ApiException exception) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    WebUtils.showMessage(MainActivity.this,
                                                            exception.getMessage());
                                                }
                                            });
                                        }
                                    }
                                });
                            } catch (final ApiException exception) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                    }
                                });
                            }
                        }
                    });
                }
            });
            basketServicesLayout.addView(serviceLayout);

            ((Button) scrollView.findViewById(R.id.totalAmountButton)).setText("Rs. "
                    + WebUtils.formatPrice("INR", totalAmount));
            // Both the total text just above and this listener are set again on every pass of the
            // loop, so after the last item the button shows the full sum; with items of 1200 and
            // 800 it first reads 1200 and then 2000. Checkout needs at least one address, checked
            // on the user map read when this screen was built.
            scrollView.findViewById(R.id.checkoutButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            try {

                                Map<String, Object> userAddressMap = (Map<String, Object>) user.get("user-address-map");
                                if (userAddressMap == null || userAddressMap.isEmpty()) {
                                    throw new ApiException("Please add an address first.");
                                }

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            showView(buildCheckoutView(), checkoutViewCode);
                                        } catch (final ApiException exception) {
                                            MainActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                                }
                                            });
                                        }
                                    }
                                });

                            } catch (final ApiException exception) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
        return scrollView;
    }

    /**
     * Builds the checkout screen. It validates and lists basket items like buildBasketView, with
     * remove buttons that rebuild checkout or go home, then lists the user's addresses as
     * single-choice checkboxes and shows the total. The online-payment and cash-on-delivery
     * buttons both require an address chosen here.
     */
    private LinearLayout buildCheckoutView()  throws ApiException {

        final LinearLayout checkoutLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.checkout_view, null);
        Map<String, Object> user = (Map<String, Object>) SessionStore.get("logged-user");
        if (user == null || user.isEmpty()) throw new ApiException("Basket is empty");
        Map<String, Map<String, Object>> userBasketMap = (Map<String, Map<String, Object>>) user.get("user-basket-map");
        if (userBasketMap == null || userBasketMap.isEmpty()) throw new ApiException("Basket is empty");

        // Summed the same way as in the basket screen; an amount that cannot be parsed adds
        // nothing to the total.
        double totalAmount = 0;
        LinearLayout basketServicesLayout = checkoutLayout.findViewById(R.id.checkoutServiceListLinearLayout);
        for (Map.Entry<String, Map<String, Object>> basketItemEntry : userBasketMap.entrySet()) {

            final Map<String, Object> basketItem = basketItemEntry.getValue();
            try {
                totalAmount += new Double(((Map<String, Object>)basketItem.get("provider-service")).get("net-amount").toString());
            } catch (Exception e) { }
            LinearLayout serviceLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.checkout_service_view, null);
            ((TextView) serviceLayout
                    .findViewById(R.id.serviceNameTextView))
                    .setText((String) ((Map<String, Object>) basketItem
                            .get("service")).get("service-name"));
            ((TextView) serviceLayout
                    .findViewById(R.id.servicePriceTextView))
                    .setText(WebUtils
                            .formatPrice("INR", new Double(((Map<String, Object>) basketItem
                                    .get("provider-service")).get("net-amount").toString())));
            // Date, time and attendant lines follow the basket screen's rules, but failures here
            // are caught without printing a trace.
            try {
                ((TextView) serviceLayout.findViewById(R.id.dateTextView))
                        .setText("Date : " + new SimpleDateFormat("dd-MM-yyyy").format(
                                ((java.sql.Date) basketItem.get("occasion-date"))));
            } catch (Exception e) {
            }

            try {
                ((TextView) serviceLayout.findViewById(R.id.timeTextView))
                        .setText("Time : " + new SimpleDateFormat("hh:mm a")
                                .format(((java.sql.Time) basketItem.get("occasion-time"))));
            } catch (Exception e) { }
            try {
                int persons = new Integer(String.valueOf(basketItem.get("attendant")));
                if (persons > 0) {
                    ((TextView) serviceLayout.findViewById(R.id.personsTextView))
                            .setText(persons + " Person attendants");
                }
            } catch (Exception e) { }

            serviceLayout.findViewById(R.id.removeFromCheckoutButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                        public void run() {

                            try {
                                final Map<String, Object> updatedUser = UserApi.UserBasketApi.deleteBasket(
                                        String.valueOf(((Map<String, Object>) SessionStore
                                                .get("logged-user")).get("mobile-number")),
                                        String.valueOf(basketItem.get("user-basket-id")));
                                SessionStore.put("logged-user", updatedUser);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LinearLayout viewGroup = null;
                                            int viewCode = 0;
                                            // After removal, an empty basket leads home; otherwise
                                            // checkout is rebuilt, so the list and total reflect
                                            // the returned user map.
                                            if (updatedUser.get("user-basket-map") == null
                                                    || ((Map<String, Object>) updatedUser.get("user-basket-map")).isEmpty()) {
                                                viewCode = homeViewCode;
                                                viewGroup = buildHomeView();
                                            } else {
                                                viewCode = checkoutViewCode;
                                                viewGroup = buildCheckoutView();
                                            }
                                            showView(viewGroup, viewCode);
                                        } catch (final ApiException exception) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    WebUtils.showMessage(MainActivity.this,
                                                            exception.getMessage());
                                                }
                                            });
                                        }
                                    }
                                });
                            } catch (final ApiException exception) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                    }
                                });
                            }
                        }
                    });
                }
            });
            basketServicesLayout.addView(serviceLayout);
        }

        // A null address map leaves the address list empty; the payment buttons then report that
        // an address is needed.
        Map<String, Map<String, Object>> addressMap = (Map<String, Map<String, Object>>) user.get("user-address-map");
        if  (addressMap != null) {
            LinearLayout addressListLayout = checkoutLayout.findViewById(R.id.userAddressListLinearLayout);
            for (Map.Entry<String, Map<String, Object>> addressEntry : addressMap.entrySet()) {

                final Map<String, Object> address = addressEntry.getValue();
                LinearLayout addressItemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.checkout_user_address_view, null);
                // Checkboxes act as a single choice: a click unchecks every row in the list,
                // checks the clicked one and stores that address under selected-user-address.
                addressItemLayout.findViewById(R.id.selectCheckbox).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int idx = 0; idx < addressListLayout.getChildCount(); idx ++) {
                            View childView = addressListLayout.getChildAt(idx);
                            // Only LinearLayout children are searched, and a child without the
                            // checkbox id returns null from findViewById and is skipped.
                            if (childView instanceof LinearLayout) {
                                CheckBox checkBox = childView.findViewById(R.id.selectCheckbox);
                                if (checkBox != null) {
                                    checkBox.setChecked(false);
                                }
                            }
                        }
                        ((CheckBox) view).setChecked(true);
                        // The choice lives in SessionStore, and both payment buttons read only
                        // that key, not the checkbox states.
                        SessionStore.put("selected-user-address", address);
                    }
                });
                ((TextView) addressItemLayout.findViewById(R.id.contactPersonTextView)).setText((String) address.get("contact-person"));
                ((TextView) addressItemLayout.findViewById(R.id.contactNumberTextView)).setText((String) address.get("contact-number"));
                ((TextView) addressItemLayout.findViewById(R.id.addressTextView)).setText((String) address.get("address-description"));

                addressListLayout.addView(addressItemLayout);
            }
        }
        ((Button) checkoutLayout.findViewById(R.id.totalAmountButton)).setText("Amount : " + "Rs. " + WebUtils.formatPrice("INR", totalAmount));
        // The total text just above is set once, after all items are summed. Online payment needs
        // a chosen address, then shows the bank payment WebView with the address id, the session
        // mobile number and the stored password.
        checkoutLayout.findViewById(R.id.onlinePaymentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {

                        try {

                            final Map<String, Object> selectedAddress = (Map<String, Object>)
                                    SessionStore.get("selected-user-address");
                            if (selectedAddress == null || selectedAddress.isEmpty()) {
                                throw new ApiException("Please add an address first.");
                            }
                            final String mobileNumber = String.valueOf(((Map<String, Object>)
                                    SessionStore.get("logged-user")).get("mobile-number"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // String.valueOf turns a missing password entry into the text
                                    // "null", and an Editable into its current text.
                                    showView(buildBankPaymentView(String.valueOf(selectedAddress.get("user-address-id")),
                                            mobileNumber, String.valueOf(SessionStore.get("logged-user-password"))),
                                            onlinePaymentViewCode);
                                }
                            });

                        } catch (final ApiException exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                }
                            });
                        }
                    }
                });
            }
        });
        // Cash on delivery needs a chosen address, places the order through checkoutCod with the
        // mobile number and address id, and shows the returned order map on the confirmation
        // screen.
        checkoutLayout.findViewById(R.id.cashOnDeliveryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebUtils.runWithProgress(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {

                        try {

                            final Map<String, Object> selectedAddress = (Map<String, Object>) SessionStore.get("selected-user-address");
                            if (selectedAddress == null || selectedAddress.isEmpty()) {
                                throw new ApiException("Please add an address first.");
                            }

                            String mobileNumber = String.valueOf(((Map<String, Object>)SessionStore.get("logged-user")).get("mobile-number"));
                            // checkoutCod is called on a new UserApi instance, unlike the static
                            // UserApi calls elsewhere in this class.
                            final Map<String, Object> order = new UserApi().checkoutCod(mobileNumber,
                                    String.valueOf(selectedAddress.get("user-address-id")));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showView(buildCodOrderView(order), codOrderViewCode);
                                }
                            });

                        } catch (final ApiException exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                                }
                            });
                        }
                    }
                });
            }
        });

        return checkoutLayout;
    }

    /**
     * Builds the orders screen from the session user's user-order-map, throwing ApiException
     * "Orders are empty" when there is no user or no orders. Each order shows its number, date,
     * services with tax lines, contact details, address and the total, tax and net amounts.
     */
    private ScrollView buildMyOrdersView() throws ApiException {
        ScrollView scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.my_orders_view, null);

        Map<String, Object> user = (Map<String, Object>) SessionStore.get("logged-user");
        if (user == null || user.isEmpty()) throw new ApiException("Orders are empty");
        Map<String, Map<String, Object>> userOrderMap = (Map<String, Map<String, Object>>) user.get("user-order-map");
        if (userOrderMap == null || userOrderMap.isEmpty()) throw new ApiException("Orders are empty");

        LinearLayout ordersLayout = scrollView.findViewById(R.id.ordersListLinearLayout);
        for (Map.Entry<String, Map<String, Object>> orderEntry : userOrderMap.entrySet()) {

            final Map<String, Object> order = orderEntry.getValue();
            // The order date is formatted as abbreviated month, day and year;
            // SimpleDateFormat.format accepts a Date or a Number here and throws
            // IllegalArgumentException for anything else.
            LinearLayout orderLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.order_view, null);
            ((TextView) orderLayout.findViewById(R.id.orderNumberTextView)).setText("Order # : " + order.get("user-order-id"));
            ((TextView) orderLayout.findViewById(R.id.orderDateTextView)).setText("Dated : "
                    + new SimpleDateFormat("MMM, dd yyyy").format(order.get("order-date")));
            Map<String, Map<String, Object>> orderServiceMap = (Map<String, Map<String, Object>>) order.get("order-service-map");

            if (orderServiceMap != null) {

                LinearLayout orderServicesLayout = orderLayout.findViewById(R.id.orderServicesLinearLayout);
                for (Map.Entry<String, Map<String, Object>> orderServiceEntry : orderServiceMap.entrySet()) {

                    Map<String, Object> orderService = orderServiceEntry.getValue();
                    // DecimalFormat "0.00" always shows two decimals, so a tax rate of 18 is shown
                    // as 18.00% and 5.5 as 5.50%; amounts go through String.valueOf and the Double
                    // constructor before formatting.
                    LinearLayout orderServiceLayout = (LinearLayout) getLayoutInflater()
                            .inflate(R.layout.order_service_view, null);
                    ((TextView) orderServiceLayout.findViewById(R.id.serviceNameTextView)).setText(String.valueOf(orderService.get("service-name")));
                    ((TextView) orderServiceLayout.findViewById(R.id.taxRateTextView)).setText("Tax @ "
                            + new DecimalFormat("0.00").format(orderService.get("tax-rate")) + "%"
                            + " : " + WebUtils.formatPrice("INR", new Double(String.valueOf(orderService.get("tax-amount")))));
                    ((TextView) orderServiceLayout.findViewById(R.id.servicePriceTextView)).setText("Amount : Rs. "
                            + WebUtils.formatPrice("INR", new Double(String.valueOf(orderService.get("service-price")))));
                    orderServicesLayout.addView(orderServiceLayout);
                }
            }
            ((TextView) orderLayout.findViewById(R.id.contactPersonTextView)).setText(String.valueOf(order.get("contact-person")));
            ((TextView) orderLayout.findViewById(R.id.contactNumberTextView)).setText(String.valueOf(order.get("contact-number")));
            ((TextView) orderLayout.findViewById(R.id.addressTextView)).setText(String.valueOf(order.get("address")));
            ((TextView) orderLayout.findViewById(R.id.totalAmountTextView)).setText("Rs. " + WebUtils.formatPrice("INR",
                    new Double(String.valueOf(order.get("order-amount")))));
            ((TextView) orderLayout.findViewById(R.id.taxAmountTextView)).setText("Tax  : Rs. " + WebUtils.formatPrice("INR",
                    new Double(String.valueOf(order.get("order-tax-amount")))));
            ((TextView) orderLayout.findViewById(R.id.netAmountTextView)).setText("Amount : Rs. " + WebUtils.formatPrice("INR",
                    new Double(String.valueOf(order.get("order-net-amount")))));

            ordersLayout.addView(orderLayout);
        }
        return scrollView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three request codes are tested separately; only search also checks resultCode, so
        // filter and book-now rebuild their screens even when the started activity was cancelled.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == searchRequestCode && resultCode == RESULT_OK) {
            WebUtils.runWithProgress(this, new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // SearchActivity leaves the chosen provider id under
                                // searched-provider-id; the provider is fetched and its detail
                                // screen shown.
                                String searchedProviderId = (String) SessionStore.get("searched-provider-id");
                                final Map<String, Object> providerDetail = ProviderApi.getProvider(searchedProviderId);
                                showView(buildProviderDetailView(providerDetail), providerDetailViewCode);
                            } catch (ApiException exception) {
                                WebUtils.showMessage(MainActivity.this, exception.getMessage());
                            }
                        }
                    });
                }
            });
        }
        if (requestCode == filterRequestCode) {
            WebUtils.runWithProgress(this, new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Rebuilds the list from the category map saved by the filter
                                // button; buildProviderListView then consumes the filter string
                                // FilterActivity left in SessionStore.
                                showView(buildProviderListView((Map<String, Object>) SessionStore.get("filter-category-map")), categoryProvidersViewCode);
                            } catch (ApiException exception) {
                                WebUtils.showMessage(MainActivity.this, exception.getMessage());
                            }
                        }
                    });
                }
            });
        }
        if (requestCode == bookNowRequestCode) {
            WebUtils.runWithProgress(this, new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // After booking, the checkout screen is shown; if the basket is
                                // empty, buildCheckoutView throws and the message is shown
                                // instead.
                                showView(buildCheckoutView(), checkoutViewCode);
                            } catch (final ApiException exception) {
                                WebUtils.showMessage(MainActivity.this, exception.getMessage());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Maps each screen code to the screen Back leads to. Every handled branch returns even when
     * the build throws, so a failure leaves the current screen in place with a message. Only the
     * home code, which no branch handles, reaches super.onBackPressed.
     */
    @Override
    public void onBackPressed() {

        if (currentViewCode == categoryListViewCode) {
            try {
                showView(buildHomeView(), homeViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        if (currentViewCode == servicesViewCode) {
            try {
                showView(buildHomeView(), homeViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        if (currentViewCode == categoryProvidersViewCode) {
            try {
                showView(buildCategoryListView(), categoryListViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        if (currentViewCode == providerDetailViewCode) {
            try {
                // The category map comes from category-map, which ProviderJsBridge stores when it
                // opens a provider's detail screen.
                showView(buildProviderListView((Map<String, Object>) SessionStore.get("category-map")),
                        categoryProvidersViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        if (currentViewCode == loginViewCode) {
            try {
                showView(buildHomeView(), homeViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        if (currentViewCode == myAccountViewCode) {
            try {
                showView(buildHomeView(), homeViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        // Leaving the address form rebuilds the account screen, which logs in again to refresh the
        // user.
        if (currentViewCode == addAddressViewCode) {
            try {
                showView(buildMyAccountView(), myAccountViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        // The login screen needs no API call, so this branch has no try.
        if (currentViewCode == registerViewCode) {
            showView(buildLoginView(), loginViewCode);
            return;
        }

        if (currentViewCode == basketViewCode) {
            try {
                showView(buildHomeView(), homeViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        // Back from checkout returns to the basket screen, which throws "Basket is empty" if the
        // basket emptied meanwhile.
        if (currentViewCode == checkoutViewCode) {
            try {
                showView(buildBasketView(), basketViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        if (currentViewCode == codOrderViewCode) {
            try {
                showView(buildHomeView(), homeViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        if (currentViewCode == myOrdersViewCode) {
            try {
                showView(buildMyAccountView(), myAccountViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        if (currentViewCode == onlinePaymentViewCode) {
            try {
                showView(buildHomeView(), homeViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }

        if (currentViewCode == providerReviewFormCode) {
            try {
                // The provider map saved by the write-review button is taken and the key cleared,
                // and the detail screen is rebuilt from that saved map without fetching it again.
                Map<String, Object> providerReviewMap = (Map<String, Object>) SessionStore.get("provider-review");
                SessionStore.put("provider-review", null);
                showView(buildProviderDetailView(providerReviewMap), providerDetailViewCode);
                return;
            } catch (ApiException exception) {
                WebUtils.showMessage(this, exception.getMessage());
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // permitAll turns off StrictMode's checks on this thread, including the one against
        // network access on the main thread; that allows API calls made inside build methods that
        // run on the UI thread, such as the login refresh in buildMyAccountView.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_main);
        // The first screen is the home screen, built inside runOnUiThread because it inflates
        // views.
        WebUtils.runWithProgress(this, new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showView(buildHomeView(), homeViewCode);
                        } catch (final ApiException exception) {
                            WebUtils.showMessage(MainActivity.this, exception.getMessage());
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the cached home view so the next activity instance inflates its own instead of
        // reusing views from this destroyed one.
        SessionStore.put("home-page", null);
    }

    /**
     * These public methods take a View, the signature Android requires for a method named in a
     * layout's android:onClick attribute; the argument is not read. Each shows its screen and
     * reports an ApiException as a message.
     */
    public void setBasketListViewCurrent(View listItemView) {

        try {
            showView(buildBasketView(), basketViewCode);
        } catch (final ApiException exception) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                }
            });
        }
    }

    public void setCategoryListViewCurrent(View categoryListView) {

        try {
            showView(buildCategoryListView(), categoryListViewCode);
        } catch (final ApiException exception) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                }
            });
        }
    }

    public void setHomeViewCurrent(View homeView) {
        try {
            showView(buildHomeView(), homeViewCode);
        } catch (final ApiException exception) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                }
            });
        }
    }

    /**
     * Shows the login screen when there is no session user and the account screen otherwise;
     * unlike the other switch methods, an ApiException from buildMyAccountView goes to the caller.
     */
    public void setMyAccountCurrentView(View myAccount) throws ApiException {

        int viewCode;
        ViewGroup viewGroup;
        if (SessionStore.get("logged-user") == null) {
            viewCode = loginViewCode;
            viewGroup = buildLoginView();
        } else {
            viewCode = myAccountViewCode;
            viewGroup = buildMyAccountView();
        }
        showView(viewGroup, viewCode);
    }

    public void setServicesViewViewCurrent(View servicesView) {
        try {
            showView(buildServicesView(), servicesViewCode);
        } catch (final ApiException exception) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebUtils.showMessage(MainActivity.this, exception.getMessage());
                }
            });
        }
    }

    /**
     * Starts SearchActivity for a result; on RESULT_OK onActivityResult opens the provider it left
     * under searched-provider-id.
     */
    public void showSearchActivity(View view) {

        Intent searchReqIntent = new Intent(MainActivity.this, SearchActivity.class);
        startActivityForResult(searchReqIntent, searchRequestCode);
    }
}
