/*
 * Drives browsing from the home view through Robolectric: home categories, picking requirements or
 * a theme party and sending the query, category and services pages leading to provider lists,
 * filters, provider detail, gallery images, search and the back chain. Most screens are WebView
 * pages loaded from PAGES. The tests run no page script: callBridge invokes the page bridge's
 * showToast with the value the page would pass, and the test then checks the next loaded URL, the
 * new content view or the activity that was started. Activities started from MainActivity are
 * built by hand from the intents it records, and their results are handed back with receiveResult.
 * AccountTest reuses the static helpers here.
 */
package cysavan.makeyourfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 11, 23 and 24: browsing from the home view. */
public class BrowseTest extends AppTestSupport {

    /**
     * Base URL of every app page; assertions append the page name and its query.
     */
    static final String PAGES = "http://www.eventhost.example/appcontent/";

    /**
     * Only valid while home is the content; on other views findViewById returns null.
     */
    static WebView home(MainActivity main) {
        return content(main).findViewById(R.id.homeCategoryListWebView);
    }

    static MainActivity startLoggedOut() {
        // Builds MainActivity directly and skips the launcher, so no saved login is applied,
        // unlike startMain.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> content(main) != null);
        return main;
    }

    static CategoryListSelectedActivity chooseThemeParty(MainActivity main, String theme) throws Exception {
        // The value "theme-party" opens the theme activity instead of a list of picked categories.
        callBridge(home(main), "theme-party");
        ThemeCategoryListSelectableActivity themes = start(ThemeCategoryListSelectableActivity.class,
                awaitStarted(main, ThemeCategoryListSelectableActivity.class));
        ((EditText) themes.findViewById(R.id.themeNameEditText)).setText(theme);
        // The click handlers are called with a null view, so they must not read their argument.
        themes.selectedCategorysListOnClick(null);
        return start(CategoryListSelectedActivity.class, awaitStarted(themes, CategoryListSelectedActivity.class));
    }

    /** Opens the category list, then the providers of one category through its bridge. */
    static WebView showProviders(MainActivity main, String categoryId) throws Exception {
        // The category list is itself the content WebView, hence the cast; the provider list is a
        // WebView found inside its content view.
        main.setCategoryListViewCurrent(null);
        WebView categories = (WebView) content(main);
        assertEquals(PAGES + "homecategorylistview", loadedUrl(categories));
        callBridge(categories, categoryId);
        // The categories WebView is passed as the old view, so the wait ends only once the
        // provider list has replaced it.
        return awaitContent(main, R.id.providerListWebView, categories).findViewById(R.id.providerListWebView);
    }

    static ScrollView showProvider(MainActivity main, String providerId) throws Exception {
        // Always goes through category 1, whatever the provider id.
        callBridge(showProviders(main, "1"), providerId);
        awaitContent(main, R.id.providerNameTextView, null);
        return (ScrollView) content(main);
    }

    @Test
    public void homeCategoriesNeedALogin() throws Exception {
        MainActivity main = startLoggedOut();
        // When logged out, home loads the parent-category page.
        assertEquals(PAGES + "homeparentcategorylistview", loadedUrl(home(main)));

        callBridge(home(main), "Catering");

        assertEquals("User login required.", awaitMessage());

        // The client loads an empty page only when the failure is for the main frame; a failed
        // part of the page leaves it untouched.
        WebViewClient client = shadowOf(home(main)).getWebViewClient();
        client.onReceivedError(home(main), loadOf(false), null);
        assertNull(shadowOf(home(main)).getLastLoadData());
        client.onReceivedError(home(main), loadOf(true), null);
        assertEquals("", shadowOf(home(main)).getLastLoadData().data);

        // recreate stands in for a rotation; the new content must use the recreated activity as
        // its context, not a view kept from the old one.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> content(rotated.get()) != null);
        MainActivity recreated = rotated.recreate().get();
        await(() -> content(recreated) != null);
        assertSame(recreated, content(recreated).getContext());
    }

    /** A failed load as the WebView reports it: of the page itself, or of a part of it. */
    static WebResourceRequest loadOf(boolean page) {
        // Every method of the proxy returns the boolean, so only boolean methods such as
        // isForMainFrame can be called on it; one returning another type would throw
        // ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> page);
    }

    @Test
    public void pickedRequirementsAreListed() throws Exception {
        MainActivity main = startLoggedIn();
        // Categories arrive joined by "=" and the HTML entity is decoded, since the picked list
        // later shows "Food & Drinks".
        callBridge(home(main), "Catering=Food &amp; Drinks=Music");
        CategoryListSelectableActivity selectable = start(CategoryListSelectableActivity.class,
                awaitStarted(main, CategoryListSelectableActivity.class));
        LinearLayout boxes = selectable.findViewById(R.id.categoryListSelectableLineaLayout);

        selectable.selectedCategorysListOnClick(null);
        // With nothing ticked, the activity shows a message instead of moving on.
        assertEquals("Please select your requirements", awaitMessage());

        ((CheckBox) boxes.getChildAt(2)).setChecked(true);
        ((CheckBox) boxes.getChildAt(4)).setChecked(true);
        ((CheckBox) boxes.getChildAt(4)).setChecked(false);
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        selectable.selectedCategorysListOnClick(null);

        CategoryListSelectedActivity selected = start(CategoryListSelectedActivity.class,
                awaitStarted(selectable, CategoryListSelectedActivity.class));
        LinearLayout list = selected.findViewById(R.id.selectedCategorysListLinearLayout);
        // Two picks give four children; child 2 was ticked before child 0, and Food & Drinks comes
        // before Catering.
        assertEquals(4, list.getChildCount());
        assertEquals("Food & Drinks", ((CheckBox) list.getChildAt(0)).getText().toString());
        assertEquals("Catering", ((CheckBox) list.getChildAt(2)).getText().toString());
        // Entries in the picked list are disabled checkboxes, shown read-only.
        assertFalse(list.getChildAt(0).isEnabled());
    }

    @Test
    public void themePartyNeedsAName() throws Exception {
        MainActivity main = startLoggedIn();
        callBridge(home(main), "theme-party");
        ThemeCategoryListSelectableActivity themes = start(ThemeCategoryListSelectableActivity.class,
                awaitStarted(main, ThemeCategoryListSelectableActivity.class));
        themes.selectedCategorysListOnClick(null);
        // An empty theme name gets the same message as an empty pick.
        assertEquals("Please select your requirements", awaitMessage());

        CategoryListSelectedActivity selected = chooseThemeParty(main, "Bollywood night");

        LinearLayout list = selected.findViewById(R.id.selectedCategorysListLinearLayout);
        // The typed theme name becomes the first entry of the picked list.
        assertEquals("Bollywood night", ((CheckBox) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void sentQueryReachesTheBackend() throws Exception {
        MainActivity main = startLoggedIn();
        callBridge(home(main), "Catering=Music");
        CategoryListSelectableActivity selectable = start(CategoryListSelectableActivity.class,
                awaitStarted(main, CategoryListSelectableActivity.class));
        LinearLayout boxes = selectable.findViewById(R.id.categoryListSelectableLineaLayout);
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        ((CheckBox) boxes.getChildAt(2)).setChecked(true);
        selectable.selectedCategorysListOnClick(null);
        CategoryListSelectedActivity selected = start(CategoryListSelectedActivity.class,
                awaitStarted(selectable, CategoryListSelectedActivity.class));
        ((EditText) selected.findViewById(R.id.peopleEditText)).setText("120");
        ((EditText) selected.findViewById(R.id.budgetEditText)).setText("300000");

        // Searching sends the query to the backend and opens QuerySentActivity.
        selected.searchOnClick(null);

        start(QuerySentActivity.class, awaitStarted(selected, QuerySentActivity.class));
        Map<?, ?> user = (Map<?, ?>) SessionStore.get("logged-user");
        // A fresh login reads the queries back from the backend; the number comes from the session
        // user that startLoggedIn created.
        Map<?, ?> queries = (Map<?, ?>) UserApi.login((String) user.get("mobile-number"), "pass1234").get("user-query-map");
        Map<?, ?> query = (Map<?, ?>) queries.values().iterator().next();
        // The query text is "Looking for " followed by the picked names joined with ", ".
        assertEquals("Looking for Catering, Music", query.get("query"));
        assertEquals("120", query.get("people"));
        assertEquals("300000", query.get("budget"));
    }

    @Test
    public void categoryListOpensTheProvidersOfTheChosenCategory() throws Exception {
        MainActivity main = startLoggedOut();

        WebView providers = showProviders(main, "2");

        // The chosen id reaches the page as category_id.
        assertEquals(PAGES + "providerlistview?category_id=2", loadedUrl(providers));
    }

    @Test
    public void servicesOpenTheProvidersOfTheChosenCategory() throws Exception {
        MainActivity main = startLoggedOut();
        main.setServicesViewViewCurrent(null);
        WebView services = content(main).findViewById(R.id.servicesWebView);
        assertEquals(PAGES + "homecategoryserviceview", loadedUrl(services));

        callBridge(services, "3");

        // The old view is read once, before the wait, so the wait ends when the provider list
        // replaces the services view.
        WebView providers = awaitContent(main, R.id.providerListWebView, content(main)).findViewById(R.id.providerListWebView);
        assertEquals(PAGES + "providerlistview?category_id=3", loadedUrl(providers));
    }

    @Test
    public void filtersOfTheCategoryReloadTheProviderList() throws Exception {
        MainActivity main = startLoggedOut();
        showProviders(main, "1");
        View providers = content(main);
        click(providers, R.id.filterButton);
        Intent filterIntent = awaitStarted(main, FilterActivity.class);
        FilterActivity filterActivity = start(FilterActivity.class, filterIntent);
        LinearLayout filters = filterActivity.findViewById(R.id.filtersLinearLayout);
        // Category 1 has two filters, each shown as a checkbox named by the backend.
        assertEquals(2, filters.getChildCount());
        assertEquals("Vegetarian", ((CheckBox) filters.getChildAt(0)).getText().toString());

        ((CheckBox) filters.getChildAt(0)).setChecked(true);
        ((CheckBox) filters.getChildAt(1)).setChecked(true);
        // Clear all unticks every box, so only the box ticked again after it is applied.
        filterActivity.clearAllButtonClick(null);
        assertFalse(((CheckBox) filters.getChildAt(1)).isChecked());
        ((CheckBox) filters.getChildAt(1)).setChecked(true);
        filterActivity.applyFilterButtonClick(null);
        assertTrue(filterActivity.isFinishing());
        // The result code is RESULT_CANCELED, yet the list still reloads, so the reload does not
        // depend on RESULT_OK.
        shadowOf(main).receiveResult(filterIntent, Activity.RESULT_CANCELED, null);

        WebView filtered = awaitContent(main, R.id.providerListWebView, providers).findViewById(R.id.providerListWebView);
        // Each picked filter id is followed by a comma, so the single second filter gives "2,".
        assertEquals(PAGES + "providerlistview?category_id=1&filters=2,", loadedUrl(filtered));
    }

    @Test
    public void providerDetailShowsTheProviderAndAnUnknownOneIsRefused() throws Exception {
        MainActivity main = startLoggedOut();
        ScrollView provider = showProvider(main, "1");

        assertEquals("Royal Caterers", text(provider, R.id.providerNameTextView));
        assertEquals("Anil Mehta", text(provider, R.id.contactPersonTextView));
        assertEquals("9820000001", text(provider, R.id.contactNumberTextView));
        assertEquals("www.royalcaterers.example", text(provider, R.id.websiteTextView));
        assertEquals("12 Marine Drive, Mumbai", text(provider, R.id.addressTextView));
        // Provider 1 has two heading rows, and two gallery images below.
        assertEquals(2, ((ViewGroup) provider.findViewById(R.id.providerHeadingLinearLayout)).getChildCount());
        ViewGroup services = provider.findViewById(R.id.providerServiceLinearLayout);
        String prices = text(services.getChildAt(0), R.id.servicePriceTextView) + " " + text(services.getChildAt(1), R.id.servicePriceTextView);
        // The price rows come in no fixed order, so both are joined and searched.
        assertTrue(prices, prices.contains("1,25,000.00") && prices.contains("850.00"));
        assertEquals(2, ((ViewGroup) provider.findViewById(R.id.providerGalleryLinearLayout)).getChildCount());
        ViewGroup reviews = provider.findViewById(R.id.providerReviewLinearLayout);
        assertEquals("Wonderful food and service", text(reviews.getChildAt(0), R.id.commentTextView));
        assertEquals(PAGES + "ratingview?rating=5", loadedUrl(reviews.getChildAt(0).findViewById(R.id.ratingWebView)));

        // An unknown provider id gives a message and leaves the provider list in place.
        callBridge(showProviders(main, "1"), "99");
        assertEquals("Provider not found", awaitMessage());
    }

    @Test
    public void galleryImageIsDownloadedAndATapTogglesFullScreen() throws Exception {
        MainActivity main = startLoggedOut();
        ViewGroup gallery = showProvider(main, "1").findViewById(R.id.providerGalleryLinearLayout);

        // The gallery WebView's bridge passes the image path, and ImageViewActivity downloads that
        // image from the backend.
        callBridge(gallery.getChildAt(0).findViewById(R.id.imageWebView), "gallery/royal-buffet.png");

        ImageViewActivity imageActivity = start(ImageViewActivity.class, awaitStarted(main, ImageViewActivity.class));
        ImageView image = imageActivity.findViewById(R.id.imageView);
        // The backend's image is 16 pixels wide, which shows the bitmap was really decoded.
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Each tap toggles the width between MATCH_PARENT, with a toast, and WRAP_CONTENT.
        image.performClick();
        assertEquals("FULLSCREEN!", ShadowToast.getTextOfLatestToast());
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, image.getLayoutParams().width);
        image.performClick();
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, image.getLayoutParams().width);
    }

    @Test
    public void searchedProviderIsShown() throws Exception {
        MainActivity main = startLoggedOut();
        main.showSearchActivity(null);
        Intent searchIntent = awaitStarted(main, SearchActivity.class);
        SearchActivity search = start(SearchActivity.class, searchIntent);

        ((EditText) search.findViewById(R.id.searchEditText)).setText("Bloom Deco");
        WebView results = search.findViewById(R.id.searchWebView);
        // Setting the text reloads the results at once, with the space encoded as %20.
        assertEquals(PAGES + "searchview?search=Bloom%20Deco", loadedUrl(results));
        callBridge(results, "3");
        // Choosing a result finishes SearchActivity with a result code, which is then handed back
        // to MainActivity.
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(searchIntent, shadowOf(search).getResultCode(), null);

        awaitContent(main, R.id.providerNameTextView, null);
        assertEquals("Bloom Decorators", text(content(main), R.id.providerNameTextView));
    }

    @Test
    public void backLeadsFromEachViewToItsParent() throws Exception {
        MainActivity main = startLoggedOut();
        showProvider(main, "1");

        // Back steps from provider detail to the provider list, then to the category list, then
        // home.
        main.onBackPressed();
        assertTrue(content(main).findViewById(R.id.providerListWebView) != null);
        main.onBackPressed();
        assertEquals(PAGES + "homecategorylistview", loadedUrl((WebView) content(main)));
        main.onBackPressed();
        assertTrue(home(main) != null);

        main.setServicesViewViewCurrent(null);
        // Back from the services view returns home; back on home finishes the activity.
        main.onBackPressed();
        assertTrue(home(main) != null);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
