/*
 * Starts SharePointStub and the launcher screen under Robolectric, prints how to reach the sample
 * site, then walks the screen's view tree depth-first from the content view and prints one line
 * per view before stopping the server. Each line names the view's class and adds its text, hint,
 * checked state, saved-site count or hidden mark where they apply.
 */
package com.pelvetor.sharepointconnector;

import android.app.Activity;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvetor.sharepointconnector.activities.ConnectionActivity;
import com.pelvetor.sharepointconnector.stubs.ContactsStubProvider;
import com.pelvetor.sharepointconnector.stubs.SharePointStub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the launcher screen under Robolectric, with the SharePoint stand-in serving the
 * sample list of stubs/lists and the contacts stand-in registered, and prints what it shows.
 * Run with: mvn -B test -Dtest=StartApp (kept out of the plain test run by its name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from the sharepoint.port system property, 0 when unset; the list folder
        // path is relative to the working directory.
        SharePointStub server = new SharePointStub(Integer.getInteger("sharepoint.port", 0),
                new File("stubs/lists"), "alice", "s3cret");
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();

        System.out.println("SharePoint stand-in: site " + server.getUrl() + "/sites/demo, list Contacts,"
                + " user alice, password s3cret (NTLM or web form)");
        System.out.println("Screen: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "");
        server.stop();
    }

    /**
     * Each level of depth adds two spaces of indent. EditText is tested before TextView because it
     * is a subclass; its line shows the hint in brackets, then the text. Any view not VISIBLE,
     * whether invisible or gone, is marked hidden.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view instanceof EditText) {
            line += " [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText();
        } else if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof AdapterView) {
            line += " with " + ((AdapterView<?>) view).getCount() + " saved sites";
        }
        if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
            line += " (checked)";
        }
        System.out.println(line + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // Children of an AdapterView are not walked; its own line gives the adapter's item count
        // instead.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
