/*
 * JavaScript bridge exposed as Android in the provider list WebView: showToast(providerId) fetches
 * that provider through ProviderApi and, on the UI thread, saves the category map and shows
 * MainActivity's provider detail screen. A null provider map changes nothing, and an ApiException
 * from the fetch or the build is shown as a message.
 */
package cysavan.makeyourfunction;

import android.content.Context;

import java.util.Map;

class ProviderJsBridge {

    final MainActivity activity;
    /**
     * Raw map of the category whose list created this bridge; kept so the detail screen's Back key
     * can rebuild the same list.
     */
    final Map categoryMap;
    Context context;

    ProviderJsBridge(MainActivity activity, Context context, Map categoryMap) {
        this.activity = activity;
        this.categoryMap = categoryMap;
        this.context = context;
    }

    @android.webkit.JavascriptInterface
    public void showToast(final String providerId) {
        WebUtils.runWithProgress(activity, new Runnable() {
            @Override
            public void run() {
                try {

                    final Map<String, Object> providerMap = ProviderApi.getProvider(providerId);
                    if (providerMap != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Saved before the detail screen is shown, because
                                    // MainActivity.onBackPressed reads category-map when leaving
                                    // providerDetailViewCode.
                                    SessionStore.put("category-map", categoryMap);
                                    activity.showView(activity.buildProviderDetailView(providerMap), activity.providerDetailViewCode);
                                } catch (final ApiException exception) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WebUtils.showMessage(activity, exception.getMessage());
                                        }
                                    });
                                }
                            }
                        });
                    }
                } catch (final ApiException exception) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebUtils.showMessage(activity, exception.getMessage());
                        }
                    });
                }
            }
        });
    }
}
