/*
 * Collects helpers the screens share: a blocking image download, price formatting, running work
 * off the UI thread behind a progress dialog, reading EditText text, showing a message dialog, and
 * two WebViewClient variants. All the helpers are static and keep no state between calls.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class WebUtils {

    /**
     * Reads the whole body into memory one byte at a time and closes the stream even on failure.
     * An empty body gives null, and BitmapFactory also returns null for bytes it cannot decode.
     * The call blocks the calling thread.
     */
    public static Bitmap downloadBitmap(String location) throws IOException
    {
        URL url = new URL(location);
        URLConnection conn = url.openConnection();
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            do{
                int ch = is.read();
                if(ch == -1)
                    break;
                baos.write(ch);
            }while( true);
        } finally {
            is.close();
        }
        if(baos.size() != 0)
            return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
        else
            return null;

    }
    
    // INR amounts of 1000 and above use Indian digit grouping (e.g. 12,34,567.00)
    public static String formatPrice(String currency, double priceValue) {
        if ( currency != null && currency.toUpperCase().compareTo("INR") == 0 && 
                             priceValue >= 1000 ) {
            // Trace for 1234567 INR: "#.00" gives 1234567.00 and the last six characters, 567.00,
            // are kept. 1234 is then formatted with a grouping size of two as 12,34, giving
            // 12,34,567.00. At exactly 1000, the parts 1 and 000.00 give 1,000.00.
            DecimalFormat formatter = new DecimalFormat("#.00");
            String formattedPrice = formatter.format(priceValue);
            String prePart = formattedPrice.substring(0, formattedPrice.length() - 6);
            String postPart = formattedPrice.substring(formattedPrice.length() - 6, formattedPrice.length());
            DecimalFormat pairGroupingFormat = new DecimalFormat("##,##");
            return pairGroupingFormat.format(Double.parseDouble(prePart)) + "," + postPart;
        } else {
            // Other currencies, a null currency and INR below 1000 use three-digit grouping, so
            // 1234567 USD gives 1,234,567.00 and 999.5 gives 999.50.
            DecimalFormat formatter = new DecimalFormat("#,##0.00");
            return formatter.format(priceValue);
        }
    }    
    
    /**
     * Shows a non-cancelable dialog, then runs run on a new thread and dismisses the dialog in
     * finally, even when run throws. Because run is off the UI thread, it must post any view
     * changes back to that thread.
     */
    public static void runWithProgress(Activity activity, final Runnable run) {
        final ProgressDialog pd = new ProgressDialog(activity);
        pd.setTitle("Loading");
        pd.setCancelable(false);
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    run.run();
                } finally {
                    pd.dismiss();
                }
            }
        }).start();
    }
    
    public static String getText(EditText editText) {
        // Null only when the view has no editable text; an empty box gives an empty string.
        if ( editText.getText() != null ) {
            return editText.getText().toString();
        } else {
            return null;
        }
        
    }
    
    public static void showMessage(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle("Message");
        builder.show();
    }
    
    public static WebViewClient createWebViewClient() {
        return new WebViewClient() {
            
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                // A failed main page load is replaced by a blank page, while failures of resources
                // inside the page are ignored.
                if (webResourceRequest.isForMainFrame()) webView.loadData("", "text/html", "UTF-8");
            }
            
            // Left empty, so a page with an error status still shows whatever the server sent.
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            }
            
        };
    }

    // Same error handling, but blocks all navigation away from the loaded page
    public static WebViewClient createStrictWebViewClient() {
        return new WebViewClient() {
            
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                if (webResourceRequest.isForMainFrame()) webView.loadData("", "text/html", "UTF-8");
            }
            
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // Returning true cancels the navigation. This overload serves newer WebView
                // versions and the String overload below serves older ones.
                return true;
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return true;
            }
            
        };
    }
    
}
