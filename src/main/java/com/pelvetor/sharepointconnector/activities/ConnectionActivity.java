/*
 * Connects the connection form to saved-site storage and to the contact sync. onCreate finds the
 * views, loads the saved sites into the list and attaches listeners. Save inserts or updates the
 * form's site, a tap loads a site into the form, a long press deletes one, and changing the
 * authentication button shows or hides the sign-in page. Sync reads the form on the UI thread,
 * checks the list name in the background, then starts ContactCounterTask with the name returned.
 * The static error fields are public; sync clears them and showError reads them for the toast and
 * the analytics event.
 */
package com.pelvetor.sharepointconnector.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvetor.sharepointconnector.ContactCounterTask;
import com.pelvetor.sharepointconnector.MyApplication;
import com.pelvetor.sharepointconnector.R;
import com.pelvetor.sharepointconnector.XmlParser;
import com.pelvetor.sharepointconnector.models.SharepointSite;
import com.pelvetor.sharepointconnector.storage.SharepointSiteManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the connection form, the saved sites, and the web sign-in form.
 */
public class ConnectionActivity extends Activity {

    private static final String TAG = "ConnectionActivity";

    /** The text the user sees when something fails. */
    public static String errorMessage;
    /** The same failure's text for analytics. */
    public static String errorMessageForTracker;

    private EditText addressText, listText, usernameText, passwordText;
    private RadioGroup authenticationGroup;
    private ListView savedSitesView;
    private WebView webView;
    private Tracker tracker;
    /**
     * Kept in the same order as the adapter rows built in showSavedSites, so a click position
     * indexes it directly; it is replaced each time the list is reloaded.
     */
    private List<SharepointSite> savedSites;
    // The site opened from the saved sites, null while the form holds a new one.
    private Long openedSiteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        addressText = findViewById(R.id.site_address);
        listText = findViewById(R.id.list_name);
        usernameText = findViewById(R.id.username);
        passwordText = findViewById(R.id.password);
        authenticationGroup = findViewById(R.id.authentication);
        savedSitesView = findViewById(R.id.saved_sites);
        webView = findViewById(R.id.web_form);
        // Sign-in pages stay in the WebView, which keeps their cookies in the CookieManager.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // Constructed before any static SharepointSiteManager call below, the first being in
        // showSavedSites; the instance itself is not kept.
        new SharepointSiteManager(this);
        // Used only by showError, to send failure events.
        tracker = ((MyApplication) getApplication()).getTracker();
        showSavedSites();

        findViewById(R.id.save_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSite();
            }
        });
        findViewById(R.id.sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sync();
            }
        });
        savedSitesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes savedSites, whose order matches the rows on screen.
                openSite(savedSites.get(position).getId());
            }
        });
        savedSitesView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Long siteId = savedSites.get(position).getId();
                SharepointSiteManager.deleteSite(siteId);
                // If the deleted site is the one in the form, its id is dropped so the next save
                // inserts a new site rather than updating a row that no longer exists.
                if (siteId.equals(openedSiteId)) {
                    openedSiteId = null;
                }
                showSavedSites();
                // Returning true consumes the long press, so the tap listener does not also open
                // the site.
                return true;
            }
        });
        authenticationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any change of the checked button, including one made by openSite, reloads or
                // hides the WebView.
                showWebForm();
            }
        });
    }

    /**
     * Reloads every saved site and rebuilds the adapter. Each row reads address, dash, list, e.g.
     * address "host/sites/team/" and list "Contacts" give "host/sites/team/ – Contacts".
     */
    private void showSavedSites() {
        savedSites = SharepointSiteManager.loadSavedSites();
        List<String> rows = new ArrayList<String>();
        for (SharepointSite site : savedSites) {
            rows.add(site.getAddress() + " – " + site.getList());
        }
        savedSitesView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, rows));
    }

    // The site that the form holds.
    private SharepointSite siteFromForm() {
        SharepointSite site = new SharepointSite();
        // Address and list are trimmed, while username and password are kept as typed; no id is
        // set, so the caller decides between insert and update.
        site.setAddress(addressText.getText().toString().trim());
        site.setList(listText.getText().toString().trim());
        // Only the web-form button gives AUTH_WEB_FORM; the NTLM button, or no button checked,
        // gives AUTH_NTLM.
        site.setAuthentication(isWebForm() ? SharepointSite.AUTH_WEB_FORM : SharepointSite.AUTH_NTLM);
        site.setUsername(usernameText.getText().toString());
        site.setPassword(passwordText.getText().toString());
        return site;
    }

    /**
     * Inserts when the form did not come from the saved list, otherwise overwrites the opened site
     * under its id; the list is then reloaded so the row shows the change.
     */
    private void saveSite() {
        SharepointSite site = siteFromForm();
        if (openedSiteId == null) {
            SharepointSiteManager.insertSite(site);
        } else {
            site.setId(openedSiteId);
            SharepointSiteManager.updateSite(site);
        }
        showSavedSites();
    }

    /**
     * Copies a stored site into the form and remembers its id so a later save updates it. The
     * button is checked last, after the address is set, so that when the checked button changes
     * the listener's showWebForm loads the opened address.
     */
    private void openSite(long id) {
        SharepointSite site = SharepointSiteManager.loadSite(id);
        openedSiteId = site.getId();
        addressText.setText(site.getAddress());
        listText.setText(site.getList());
        usernameText.setText(site.getUsername());
        passwordText.setText(site.getPassword());
        authenticationGroup.check(site.getAuthentication() == SharepointSite.AUTH_WEB_FORM
                ? R.id.auth_web_form : R.id.auth_ntlm);
    }

    private boolean isWebForm() {
        // With no button checked the id is -1, which counts as NTLM.
        return authenticationGroup.getCheckedRadioButtonId() == R.id.auth_web_form;
    }

    // With the web form chosen, the user signs in at the site address in the WebView.
    private void showWebForm() {
        if (isWebForm()) {
            webView.setVisibility(View.VISIBLE);
            // Loads whatever address is in the form at this moment, trimmed, not the saved site's
            // address.
            webView.loadUrl(addressText.getText().toString().trim());
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the list name off the UI thread, then starts the sync with the name the site gives.
     */
    private void sync() {
        // Cleared first so that a message left by an earlier failed sync is not shown for this
        // one.
        errorMessage = null;
        errorMessageForTracker = null;
        SharepointSite site = siteFromForm();
        // Form values are copied into finals here on the UI thread, since the background method
        // must not read the views.
        final boolean webForm = site.getAuthentication() == SharepointSite.AUTH_WEB_FORM;
        final String address = site.getAddress();
        final String list = site.getList();
        final String username = site.getUsername();
        final String password = site.getPassword();

        new AsyncTask<Void, Void, String>() {
            // Message of the exception caught in doInBackground; written on the background thread
            // and read in onPostExecute.
            private String failure;

            @Override
            protected String doInBackground(Void... none) {
                try {
                    // NTLM takes a four-element array of address, list, username and password; the
                    // web-form call takes only address and list.
                    return webForm ? XmlParser.getListNameWebForm(address, list)
                            : XmlParser.getListNameNTLM(new String[]{address, list, username, password});
                } catch (Exception e) {
                    Log.e(TAG, "List name check failed", e);
                    // A null result marks the failure for onPostExecute; a lookup that returns
                    // null without throwing ends there too, with failure still null.
                    failure = e.getMessage();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String listName) {
                if (listName == null) {
                    showError(failure);
                    return;
                }
                // The name returned by the check replaces the typed one, so the sync uses the list
                // name the site gives. Web form passes two elements, NTLM four.
                new ContactCounterTask(getContentResolver(), ConnectionActivity.this).execute(webForm
                        ? new String[]{address, listName}
                        : new String[]{address, listName, username, password});
            }
        }.execute();
    }

    /**
     * Text set in errorMessage takes precedence over the exception message. The analytics event is
     * sent only when errorMessageForTracker was set, whichever text the toast shows.
     */
    private void showError(String failure) {
        Toast.makeText(this, errorMessage != null ? errorMessage : failure, Toast.LENGTH_LONG).show();
        if (errorMessageForTracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Error")
                    .setAction(errorMessageForTracker)
                    .build());
        }
    }
}
