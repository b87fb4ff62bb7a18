/*
 * Fetches a SharePoint list's contacts in the background, one page of up to 1000 entries at a
 * time, and then writes each one to the phone through the content resolver while a progress
 * notification is updated. Callers pass the site address and the list name, plus two more strings
 * when credentials are supplied; without them the web-form parser is used instead. Paging and
 * progress depend on the static PhoneContact.totalNumberOfContacts and PhoneContact.contactsAdded
 * counters. onPostExecute reads these counters for its final notification and toast, then resets
 * them for the next run.
 */
package com.pelvetor.sharepointconnector.services;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.pelvetor.sharepointconnector.PaidVersionHandler;
import com.pelvetor.sharepointconnector.R;
import com.pelvetor.sharepointconnector.XmlParser;
import com.pelvetor.sharepointconnector.activities.ConnectionActivity;
import com.pelvetor.sharepointconnector.models.PhoneContact;
import com.pelvetor.sharepointconnector.models.SharepointSite;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP Async class that connects to the server, and obtains the contact list and performs the operation to add each contact to the phone.
 * 
 *
 */
public class RestService extends AsyncTask<String, Integer, Integer>{

	// Variables
	private static final String TAG = "RestService";
	public static final String COLLECTION = "/_vti_bin/ListData.svc/";
	private static final int MAX_CONTACTS_PER_PAGE = 1000;
	/**
	 * Uses OData query options: $top caps the page at 1000, $inlinecount=allpages asks for the
	 * full row count, and the skip value is appended for each page, e.g.
	 * "?$top=1000&$inlinecount=allpages&$skip=2000" for the third page.
	 */
	private static final String PAGINATION = "?$top=" + MAX_CONTACTS_PER_PAGE + "&$inlinecount=allpages&$skip=";

	// class members
	private InputStream inputStream;
	ContentResolver contentResolver;
	/**
	 * This is static, so each new RestService replaces the context that every instance uses,
	 * including the one that shows the toasts in onPostExecute.
	 */
	public static Context context;
	NotificationManager notificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Counts the contacts processed while the total is known; the final notification reports this
	 * count.
	 */
	int notificationProgress;
	long startTime;

	/**
	 * Constructor.
	 *
     * @param cr Content resolver used to write contacts to the phone
     * @param ctx Context used to create notification
     */
	public RestService(ContentResolver cr, Context ctx) {
		contentResolver = cr;
		context = ctx;

        // notification
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(context);
        builder.setContentTitle("Adding contacts")
                .setContentText("Adding...")
                .setSmallIcon(R.drawable.ic_launcher);
	}




	/**
	 * Background operation that connects to server and obtains contact list.
	 *
     */
	@Override
	protected Integer doInBackground(String... params) {
        int listSize = 0;
		// The list name and paging query are appended to this normalised service URL.
		String url = SharepointSite.fixURL(params[0] + COLLECTION);
        String list = params[1];
		try {
			List<PhoneContact> webContactList = new ArrayList<PhoneContact>();
            int skip;
            int numberRetrieved = 0;
            // Credentials supplied
            if (params.length > 2) {
                startTime = System.currentTimeMillis();
                skip = 0;
                webContactList.addAll(XmlParser.parseContacts(url + list + PAGINATION + skip, params[2], params[3]));
                numberRetrieved += webContactList.size();
                // Trace with a total of 2500: the first page sets numberRetrieved to 1000, skip
                // 1000 fetches the second page and sets it to 2000, skip 2000 fetches the third
                // and sets it to 3000, and the loop ends. If the total is -1 or no larger than the
                // first page, only one page is fetched.
                while(numberRetrieved < PhoneContact.totalNumberOfContacts) {
                    skip += MAX_CONTACTS_PER_PAGE;
                    Log.i(TAG, "Reached MAX_CONTACTS_PER_PAGE, Skipping to " + skip);
                    webContactList.addAll(XmlParser.parseContacts(url + list +  PAGINATION + skip, params[2], params[3]));
                    // Assumes each page is full, so the loop stops once skip + 1000 reaches the
                    // total, whatever the page actually returned.
                    numberRetrieved = skip + MAX_CONTACTS_PER_PAGE;
                }
            }
            else {
                // Web-form path; it pages exactly like the credential path above.
                startTime = System.currentTimeMillis();
                skip = 0;
                webContactList.addAll(XmlParser.parseContactsWebForm(url + list + PAGINATION + skip));
                numberRetrieved += webContactList.size();
                while(numberRetrieved < PhoneContact.totalNumberOfContacts) {
                    skip += MAX_CONTACTS_PER_PAGE;
                    Log.i(TAG, "Reached MAX_CONTACTS_PER_PAGE, Skipping to " + skip);
                    webContactList.addAll(XmlParser.parseContactsWebForm(url + list +  PAGINATION + skip));
                    numberRetrieved = skip + MAX_CONTACTS_PER_PAGE;
                }
    		}

            Log.i(TAG, "List name: " + list);
            Log.i(TAG, "List size: " + webContactList.size());


			// For each contact from the list, add the contact to the phone
            notificationProgress = 0;
            int contactCounter = 0;
			for(PhoneContact contact : webContactList){
                contact.addOrUpdateContact(contentResolver);
                contactCounter++;
                Log.d("ContactCounter:", " " + contactCounter);
                // Progress is shown only when a total is known; -1 means no total.
                if (PhoneContact.totalNumberOfContacts != -1) {
                    notificationProgress++;
                    // Reusing notification id 0 lets onPostExecute replace this progress bar with
                    // the completion message.
                    builder.setProgress(PhoneContact.totalNumberOfContacts, notificationProgress, false);
                    // Displays or updates the progress bar.
                    notificationManager.notify(0, builder.build());
                }
                // Once 50 contacts have been added, free users stop the loop; the contact that
                // reached 50 has already been written.
                if (PhoneContact.contactsAdded >= 50) {
                    if (!PaidVersionHandler.isAppPaid()) {
                        Log.e(TAG, "Limit reached for free user!");
                        break;
                    }
                }

            }
			// This is the number of contacts fetched, not the number added, so it includes any
			// skipped after the free limit; on an exception it stays 0.
			listSize = webContactList.size();
		} catch (Exception e) {
			// TODO error handling
			e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		return listSize;
	}

	/**
	 * Post execute operation for UI thread
	 */
	@Override
	protected void onPostExecute(Integer result){
		Log.d(TAG, "RestService: OnPostExecute reached");
        // The completion message appears only when a positive total was known during this run.
        if (PhoneContact.totalNumberOfContacts > 0) {
            // When the loop is finished, updates the notification
            // and removes the progress bar
            builder.setContentText(notificationProgress + " contacts added.")
                    .setContentTitle("Complete!")
                    .setProgress(0,0,false);
            notificationManager.notify(0, builder.build());
        }

		Resources res = context.getResources();
        String message = res.getString(R.string.toast_contacts_added, PhoneContact.contactsAdded );
        // An error message set by ConnectionActivity takes priority over the count toast.
        if (ConnectionActivity.errorMessage == null) {
            if (PhoneContact.contactsAdded == 0) {
                Toast.makeText(context, message + " Might be an error, please check your settings!", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(context, message , Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(context, ConnectionActivity.errorMessage, Toast.LENGTH_LONG).show();
        }

        // reset values
        PhoneContact.totalNumberOfContacts = -1;
        PhoneContact.contactsAdded = 0;
        // Measures from the first page request, not from construction.
        Log.d("EndTime", "Time taken: " + (System.currentTimeMillis() - startTime));
    }
}
