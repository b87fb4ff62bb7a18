/*
 * Runs the contact count for a SharePoint list off the UI thread, choosing NTLM or cookie-based
 * access through XmlParser by how many parameters it gets. It then starts a RestService on the UI
 * thread with the same parameters. That follow-up starts whatever the result, including null after
 * a failure.
 */
package com.pelvetor.sharepointconnector;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.pelvetor.sharepointconnector.models.PhoneContact;
import com.pelvetor.sharepointconnector.services.RestService;

import java.io.IOException;
import java.io.InputStream;

public class ContactCounterTask extends AsyncTask<String, Void, Integer> {

    Context context;
    ContentResolver contentResolver;
    String[] params;
    private InputStream inputStream;

    public ContactCounterTask(ContentResolver contentResolver, Context context) {
        this.context = context;
        this.contentResolver = contentResolver;
    }

    @Override
    protected Integer doInBackground(String... params) {

        // Kept in a field because onPostExecute only receives the count but must forward the same
        // url, list and credentials.
        this.params = params;
        try {
            // Username and password follow the url and list name when NTLM is used
            if (params.length > 2) {
                Log.i("ContactCounter", "ListName:" + this.params[1]);
                XmlParser.getNumberOfContactsNTLM(params);

            } else {
                Log.i("ContactCounter", "ListName:" + this.params[1]);
                XmlParser.getNumberOfContactsWebForm(this.params[0], this.params[1]);
            }
            // Returns the static total that XmlParser.parseContacts records from an m:count
            // element; the counting call's own return value is not used here.
            return PhoneContact.totalNumberOfContacts;
        } catch (Exception e) {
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
        // Reached only when a call above threw, such as the IllegalArgumentException from
        // getNumberOfContactsNTLM, so the result is null.
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        try {
            // executeOnExecutor needs API 11, hence the version check and the lint suppression;
            // from that level plain execute() runs tasks one at a time, so the thread pool lets
            // RestService run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new RestService(contentResolver, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                new RestService(contentResolver, context).execute(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
