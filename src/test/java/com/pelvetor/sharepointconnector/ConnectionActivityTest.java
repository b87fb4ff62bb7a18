/*
 * Drives ConnectionActivity through its buttons and list under Robolectric, with SharePointStub
 * serving tab-separated list files from a temporary folder and ContactsStubProvider registered as
 * the contacts provider. Each test writes a list, fills the form, taps save or sync, then checks
 * the saved sites, the toast, the logs, the notification or the rows in the contacts provider. The
 * sync helper pumps the main looper until a toast appears, so the assertions after it see the
 * finished background work. The paid flag is static and is set back to unpaid after each test.
 */
package com.pelvetor.sharepointconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.pelvetor.sharepointconnector.activities.ConnectionActivity;
import com.pelvetor.sharepointconnector.models.SharepointSite;
import com.pelvetor.sharepointconnector.storage.SharepointSiteManager;
import com.pelvetor.sharepointconnector.stubs.ContactsStubProvider;
import com.pelvetor.sharepointconnector.stubs.SharePointStub;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs as the launcher screen runs them, against the SharePoint and contacts stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {

    /**
     * Header row; each contact row gives its values in this column order, separated by tabs.
     */
    private static final String FIELDS = "FirstName\tLastName\tEmailAddress\tCompany\tJobTitle\tBusinessPhone"
            + "\tHomePhone\tMobileNumber\tFaxNumber\tAddress\tCity\tStateProvince\tZIPPostalCode\tCountryRegion";
    /**
     * First and last name are empty while email and company are set, so the contact has no name at
     * all.
     */
    private static final String NAMELESS = "\t\tnobody@example.com\tNoCompany\t\t\t\t\t\t\t\t\t\t\n";

    @Rule
    public TemporaryFolder lists = new TemporaryFolder();
    private SharePointStub server;
    private String site;
    private ConnectionActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server accepts the user and password that fillForm and the sign-in post send, and is
        // given the temporary folder that writeList fills.
        server = new SharePointStub(0, lists.getRoot(), "alice", "s3cret");
        // Ends in a slash, the case SharepointSite.fixURL folds doubled slashes for.
        site = server.getUrl() + "/sites/team/";
        // Registered under the contacts authority, so resolver queries and PhoneContact's
        // applyBatch reach ContactsStubProvider.
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        // setup() runs onCreate and the later lifecycle steps, so listeners are attached and saved
        // sites loaded.
        activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // The flag is static and would otherwise carry into the next test, e.g. into the
        // fifty-contact limit test.
        PaidVersionHandler.setAppPaid(false);
    }

    // Writes the list "Contacts" of contacts numbered 1 to count; a row of its own may follow.
    private void writeList(int count, String extraRow) throws Exception {
        // With count 2 the file holds the header, rows for Given1 and Given2 with every column
        // filled, then extraRow.
        StringBuilder text = new StringBuilder(FIELDS).append('\n');
        for (int i = 1; i <= count; i++) {
            text.append(String.format("Given%1$d\tFamily%1$d\tp%1$d@example.com\tCompany%1$d\tTitle%1$d\tb%1$d"
                    + "\th%1$d\tm%1$d\tf%1$d\tStreet%1$d\tCity%1$d\tState%1$d\tZip%1$d\tCountry%1$d\n", i));
        }
        // Stored as Contacts.tsv in the folder passed to SharePointStub.
        Files.write(new File(lists.getRoot(), "Contacts.tsv").toPath(),
                (text + extraRow).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The username is always the server's user; checking the web-form button fires showWebForm,
     * which loads the address into the WebView.
     */
    private void fillForm(String address, String list, int authentication, String password) {
        ((EditText) activity.findViewById(R.id.site_address)).setText(address);
        ((EditText) activity.findViewById(R.id.list_name)).setText(list);
        ((RadioGroup) activity.findViewById(R.id.authentication)).check(
                authentication == SharepointSite.AUTH_WEB_FORM ? R.id.auth_web_form : R.id.auth_ntlm);
        ((EditText) activity.findViewById(R.id.username)).setText("alice");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    // Taps sync and waits for the toast that ends it.
    private String sync() throws InterruptedException {
        // Reset so that a toast from an earlier sync in the same test is not taken as this one's.
        ShadowToast.reset();
        activity.findViewById(R.id.sync).performClick();
        long deadline = System.currentTimeMillis() + 120000;
        // Idling the main looper lets onPostExecute and other work posted to the UI thread run;
        // after two minutes it stops waiting and returns the latest toast text as it stands.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private int count(android.net.Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            // Counts every row of the uri, with no selection.
            return cursor.getCount();
        }
    }

    // Every value of the phone's contact with this display name.
    private Set<String> contact(String displayName) {
        Set<String> values = new HashSet<String>();
        // The subquery finds raw contacts having any data row whose data1 equals the name, and for
        // structured-name rows data1 is the display name. The values of data1 to data10 of all
        // their rows are collected, nulls included.
        try (Cursor cursor = activity.getContentResolver().query(Data.CONTENT_URI, null,
                "raw_contact_id IN (SELECT raw_contact_id FROM data WHERE data1 = ?)",
                new String[]{displayName}, null)) {
            while (cursor.moveToNext()) {
                for (int i = 1; i <= 10; i++) {
                    values.add(cursor.getString(cursor.getColumnIndexOrThrow("data" + i)));
                }
            }
        }
        return values;
    }

    private ListView savedSites() {
        ListView view = activity.findViewById(R.id.saved_sites);
        // Makes the ListView create its row views, so item clicks at a position reach the
        // listeners.
        shadowOf(view).populateItems();
        return view;
    }

    @Test
    public void savedSiteShowsInTheListAndWhenTheScreenOpensAgain() {
        fillForm(site, "Contacts", SharepointSite.AUTH_NTLM, "s3cret");
        activity.findViewById(R.id.save_site).performClick();
        assertEquals(site + " – Contacts", savedSites().getItemAtPosition(0));

        // A new activity reads storage again, so the site must outlive the first screen.
        activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        assertEquals(1, savedSites().getCount());
        assertEquals(site + " – Contacts", savedSites().getItemAtPosition(0));
    }

    @Test
    public void openedSiteFillsTheFormAndIsUpdatedWhenSavedAgain() {
        fillForm(site, "Contacts", SharepointSite.AUTH_WEB_FORM, "s3cret");
        activity.findViewById(R.id.save_site).performClick();
        // Cleared so that the values checked below can only come from openSite.
        fillForm("", "", SharepointSite.AUTH_NTLM, "");

        // The tap runs openSite for the first saved site.
        shadowOf(savedSites()).performItemClick(0);
        assertEquals(site, ((EditText) activity.findViewById(R.id.site_address)).getText().toString());
        assertEquals("s3cret", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        assertEquals(R.id.auth_web_form,
                ((RadioGroup) activity.findViewById(R.id.authentication)).getCheckedRadioButtonId());

        ((EditText) activity.findViewById(R.id.list_name)).setText("Partners");
        activity.findViewById(R.id.save_site).performClick();
        // Still one site: saving an opened site updates it rather than inserting another.
        assertEquals(1, savedSites().getCount());
        SharepointSite saved = SharepointSiteManager.loadSite(SharepointSiteManager.loadSavedSites().get(0).getId());
        assertEquals("Partners", saved.getList());
        assertEquals(SharepointSite.AUTH_WEB_FORM, saved.getAuthentication());
    }

    @Test
    public void longPressDeletesTheSite() {
        fillForm(site, "Contacts", SharepointSite.AUTH_NTLM, "s3cret");
        activity.findViewById(R.id.save_site).performClick();
        fillForm(site, "Partners", SharepointSite.AUTH_NTLM, "s3cret");
        activity.findViewById(R.id.save_site).performClick();

        Long deleted = SharepointSiteManager.loadSavedSites().get(0).getId();
        ListView view = savedSites();
        // The listener is called directly with position 0, the first saved site, whose id was read
        // just before.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
        assertEquals(1, savedSites().getCount());
        assertEquals(site + " – Partners", savedSites().getItemAtPosition(0));
        assertEquals(1, SharepointSiteManager.loadSavedSites().size());
        // The test expects loadSite of a deleted id to give a site with a null id rather than
        // throw.
        assertNull(SharepointSiteManager.loadSite(deleted).getId());
    }

    @Test
    public void ntlmSyncCopiesEveryContactAndASecondSyncDoublesNone() throws Exception {
        writeList(3, "");
        // Lowercase list name; the sync is expected to go on with the name the site gives.
        fillForm(site, "contacts", SharepointSite.AUTH_NTLM, "s3cret");
        ShadowLog.clear();

        assertEquals("3 contacts added.", sync());
        // Each request is executed once; a second execute on the same client fails and logs an error.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XMLParser")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
        assertEquals(3, count(RawContacts.CONTENT_URI));
        assertTrue(contact("Given2 Family2").containsAll(java.util.Arrays.asList("Given2", "Family2",
                "p2@example.com", "Company2", "Title2", "b2", "h2", "m2", "f2", "Street2", "City2",
                "State2", "Zip2", "Country2")));
        Notification done = shadowOf((NotificationManager) activity.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Complete!", shadowOf(done).getContentTitle());
        assertEquals("3 contacts added.", shadowOf(done).getContentText());

        assertEquals("3 contacts added.", sync());
        assertEquals(3, count(RawContacts.CONTENT_URI));
        // Each contact writes 8 data rows: name, four phones, email, organization and postal
        // address. The second sync matches all three by display name, deletes their rows and
        // inserts them again, so 3 raw contacts and 3 × 8 = 24 data rows remain.
        assertEquals(3 * 8, count(Data.CONTENT_URI));
    }

    @Test
    public void webFormSyncRunsOnTheSignedInSessionCookie() throws Exception {
        // The nameless row is dropped, so the pages give fewer contacts than the site counts.
        writeList(2, NAMELESS);
        // Posts the credentials to the site and keeps the session cookie it sets, putting it into
        // the CookieManager as a WebView sign-in would.
        HttpURLConnection signIn = (HttpURLConnection) new URL(site).openConnection();
        signIn.setDoOutput(true);
        try (OutputStream out = signIn.getOutputStream()) {
            out.write("username=alice&password=s3cret".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, signIn.getResponseCode());
        CookieManager.getInstance().setCookie(site, signIn.getHeaderField("Set-Cookie"));

        // The password is empty: the web-form sync carries no credentials, only the cookie.
        fillForm(site, "Contacts", SharepointSite.AUTH_WEB_FORM, "");
        // Checking the web-form button has loaded the site address in the WebView.
        assertEquals(site, shadowOf((android.webkit.WebView) activity.findViewById(R.id.web_form)).getLastLoadedUrl());
        // Two named rows are added; the nameless one is dropped and the message tells of it.
        assertTrue(sync().startsWith("Sorry, your SharePoint site language is not supported yet."));
        assertEquals(2, count(RawContacts.CONTENT_URI));
    }

    @Test
    public void webFormSyncWithoutSignInFailsAndAddsNothing() throws Exception {
        writeList(2, "");
        fillForm(site, "Contacts", SharepointSite.AUTH_WEB_FORM, "");
        // With no session cookie the request fails and the status code reaches the toast.
        assertTrue(sync().contains("401"));
        assertEquals(0, count(RawContacts.CONTENT_URI));
    }

    @Test
    public void wrongListNameIsToldAndNothingSyncs() throws Exception {
        writeList(2, "");
        fillForm(site, "Partners", SharepointSite.AUTH_NTLM, "s3cret");
        // Nothing is written when the list name check fails.
        assertEquals("List not found, please double-check your list name!", sync());
        assertEquals(0, count(RawContacts.CONTENT_URI));
    }

    @Test
    public void wrongPasswordFailsAndReachesTheTracker() throws Exception {
        writeList(2, "");
        fillForm(site, "Contacts", SharepointSite.AUTH_NTLM, "wrong");
        ShadowLog.clear();
        // A wrong password gives the same toast as a wrong list name; the tracker log carries the
        // 401 status line.
        assertEquals("List not found, please double-check your list name!", sync());
        assertEquals(0, count(RawContacts.CONTENT_URI));
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("HTTP/1.1 401"));
    }

    @Test
    public void namelessContactIsDroppedWithTheLanguageMessage() throws Exception {
        writeList(2, NAMELESS);
        fillForm(site, "Contacts", SharepointSite.AUTH_NTLM, "s3cret");
        assertTrue(sync().startsWith("Sorry, your SharePoint site language is not supported yet."));
        assertEquals(2, count(RawContacts.CONTENT_URI));
    }

    @Test
    public void freeAppWritesFiftyContacts() throws Exception {
        writeList(60, "");
        fillForm(site, "Contacts", SharepointSite.AUTH_NTLM, "s3cret");
        // Sixty rows, but the unpaid app stops at fifty.
        assertEquals("50 contacts added.", sync());
        assertEquals(50, count(RawContacts.CONTENT_URI));
    }

    @Test
    public void paidAppWritesAllOfAListLongerThanOnePage() throws Exception {
        PaidVersionHandler.setAppPaid(true);
        // More than a thousand rows, so every page must be read.
        writeList(1001, "");
        fillForm(site, "Contacts", SharepointSite.AUTH_NTLM, "s3cret");
        assertEquals("1001 contacts added.", sync());
        assertEquals(1001, count(RawContacts.CONTENT_URI));
    }
}
