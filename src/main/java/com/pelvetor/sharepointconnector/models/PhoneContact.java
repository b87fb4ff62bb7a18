package com.pelvetor.sharepointconnector.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * One contact of a SharePoint list, on its way into the phone's contacts.
 */
public class PhoneContact {

    private static final String TAG = "PhoneContact";

    /** The list's total from its m:count, -1 until one is read and after each sync. */
    public static int totalNumberOfContacts = -1;
    /** Contacts written to the phone, added or updated, in the running sync. */
    public static int contactsAdded = 0;

    public String familyName, givenName, fullName, emailAddress, company, jobTitle;
    public String phoneBusiness, phoneHome, phoneMobile, faxNumber;
    public String street, city, state, postalCode, countryRegion;

    /**
     * @return - true when the contact has no given name, family name or full name
     */
    public boolean isTotallyNameless() {
        return TextUtils.isEmpty(givenName) && TextUtils.isEmpty(familyName)
                && TextUtils.isEmpty(fullName);
    }

    /**
     * Writes this contact into the phone's contacts: a contact of the same name already there gets
     * this contact's data in place of its own, else a new raw contact is inserted.
     *
     * @param contentResolver - resolver of the phone's contacts provider
     */
    public void addOrUpdateContact(ContentResolver contentResolver)
            throws RemoteException, OperationApplicationException {
        String displayName = TextUtils.isEmpty(fullName)
                ? ((givenName == null ? "" : givenName) + " " + (familyName == null ? "" : familyName)).trim()
                : fullName;
        long rawContactId = findRawContact(contentResolver, displayName);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        if (rawContactId < 0) {
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build());
        } else {
            ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(Data.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(rawContactId)})
                    .build());
        }
        addRow(ops, rawContactId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, displayName,
                StructuredName.GIVEN_NAME, givenName, StructuredName.FAMILY_NAME, familyName);
        addRow(ops, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phoneBusiness, Phone.TYPE, Phone.TYPE_WORK);
        addRow(ops, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phoneHome, Phone.TYPE, Phone.TYPE_HOME);
        addRow(ops, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phoneMobile, Phone.TYPE, Phone.TYPE_MOBILE);
        addRow(ops, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, faxNumber, Phone.TYPE, Phone.TYPE_FAX_WORK);
        addRow(ops, rawContactId, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, emailAddress, Email.TYPE, Email.TYPE_WORK);
        addRow(ops, rawContactId, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, company,
                Organization.TITLE, jobTitle, Organization.TYPE, Organization.TYPE_WORK);
        addRow(ops, rawContactId, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, street,
                StructuredPostal.CITY, city, StructuredPostal.REGION, state,
                StructuredPostal.POSTCODE, postalCode, StructuredPostal.COUNTRY, countryRegion,
                StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);

        contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        contactsAdded++;
        Log.d(TAG, (rawContactId < 0 ? "Added " : "Updated ") + displayName);
    }

    // Raw contact id of the phone's contact with this display name, or -1 when there is none.
    private static long findRawContact(ContentResolver contentResolver, String displayName) {
        Cursor cursor = contentResolver.query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID},
                Data.MIMETYPE + " = ? AND " + StructuredName.DISPLAY_NAME + " = ?",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, displayName}, null);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    // Adds a data row of columns and values, unless none of its text values is filled in.
    private static void addRow(ArrayList<ContentProviderOperation> ops, long rawContactId,
                               String mimeType, Object... columnsAndValues) {
        ContentProviderOperation.Builder row = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.MIMETYPE, mimeType);
        boolean filled = false;
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof String && TextUtils.isEmpty((String) value)) {
                continue;
            }
            filled |= value instanceof String;
            row.withValue((String) columnsAndValues[i], value);
        }
        if (!filled) {
            return;
        }
        if (rawContactId < 0) {
            row.withValueBackReference(Data.RAW_CONTACT_ID, 0);
        } else {
            row.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        ops.add(row.build());
    }
}
