/*
 * Fetches OData feeds from a SharePoint site's ListData.svc endpoint and reads them with a pull
 * parser. It can confirm a list name, count a list's entries, or turn entries into PhoneContact
 * objects. Web-form entry points send the WebView's stored cookies over HttpURLConnection, while
 * NTLM entry points authenticate with an Apache DefaultHttpClient. Problems are reported mostly by
 * writing text into ConnectionActivity.errorMessage and errorMessageForTracker, and the NTLM
 * variants also rethrow as IllegalArgumentException. parseContacts also stores the feed's m:count
 * value in the static PhoneContact.totalNumberOfContacts.
 */
package com.pelvetor.sharepointconnector;

import android.util.Log;
import android.webkit.CookieManager;

import com.pelvetor.sharepointconnector.activities.ConnectionActivity;
import com.pelvetor.sharepointconnector.models.PhoneContact;
import com.pelvetor.sharepointconnector.services.NTLMSchemeFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handles the parsing of the XML received in response to get call to webservice.
 *
 */
public class XmlParser {

    /**
     * Appended to the site url; for a list feed the list name follows it, so site S and list
     * Contacts give S/_vti_bin/ListData.svc/Contacts, while the bare path returns the service
     * document that getListName searches.
     */
    private static final String COLLECTION = "/_vti_bin/ListData.svc/";
    private static String TAG = "XMLParser";

    /**
     * This method returns the list name.
     *
     * @param url  - url of the webservice
     * @param list - name of the SharePoint list
     * @return - verified list name (String)
     * @throws Exception
     */
    public static String getListNameWebForm(String url, String list) throws Exception {
        // Returns null, not an exception, when no name in the service document matches.
        return getListName(list, getDataWebForm(url + COLLECTION));
    }

    // Looks up the list name in the service document, ignoring whitespace and case.
    static String getListName(String list, InputStream inputStream) throws Exception {
        XmlPullParser xmlPullParser;
        int event;
        // Whitespace is stripped from the requested name only, so 'My Contacts' matches a text
        // node 'mycontacts' and the server's spelling 'mycontacts' is what gets returned.
        String listWithoutSpace = list.replaceAll("\\s", "");
        Log.i(TAG, "List name in getListName method: " + list);

        xmlPullParser = getParser(inputStream);

        event = xmlPullParser.getEventType();

        // Every text node in the document is a candidate, not only collection names, and the first
        // match ends the scan.
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.TEXT) {
                if (listWithoutSpace.equalsIgnoreCase(xmlPullParser.getText())) {
                    Log.i(TAG, "list name match found with: " + xmlPullParser.getText());
                    return xmlPullParser.getText();
                }
            }
            event = xmlPullParser.next();
        }
        Log.e(TAG, "List with name of '" + list + "' not found.");
        // Sets the user-facing message but returns null, so callers must check for null rather
        // than wait for an exception.
        ConnectionActivity.errorMessage = "List not found, please double-check your list name!";
        return null;
    }

    /**
     * Verifies the list name using NTLM authentication.
     *
     * @param params - url, list name, username and password
     * @return - verified list name (String)
     */
    public static String getListNameNTLM(String[] params) {
        // Expects url, list, username and password at indexes 0 to 3; a shorter array throws
        // ArrayIndexOutOfBoundsException here, outside the try block.
        String username = params[2];
        String password = params[3];
        String url = params[0] + COLLECTION;
        String listName = null;
        try {
            listName = getListName(params[1], getDataNTLM(url, username, password));
        } catch (Exception e) {
            Log.e(TAG, "Params are incorrect! getListName");
            e.printStackTrace();
            // Any network, authentication or parsing failure becomes a message-less
            // IllegalArgumentException with the list-not-found text, whereas a name that simply
            // does not match returns null.
            ConnectionActivity.errorMessage = "List not found, please double-check your list name!";
            throw new IllegalArgumentException();
        }
        return listName;
    }

    /**
     * Parses contacts fetched with the session cookies of the web form login.
     *
     * @param urlString
     * @return - list of PhoneContact objects parsed from the response
     * @throws Exception
     */
    public static List<PhoneContact> parseContactsWebForm(String urlString) throws Exception {
        // The feed url is used as given, with no COLLECTION path added.
        return parseContacts(getDataWebForm(urlString));
    }

    /**
     * For contact file integration.
     *
     * @param inputStream
     * @return - list of PhoneContact objects parsed from the response
     * @throws Exception
     */
    public static List<PhoneContact> parseContactFile(InputStream inputStream) throws Exception {
        // Applies the same rules as a downloaded feed; the stream is not closed here.
        return parseContacts(inputStream);
    }

    /**
     * Makes a single forward pass. An m:properties start tag opens a new PhoneContact, and
     * recognised d: child tags fill its fields. The matching end tag adds the contact to the
     * result unless it has no name at all. An empty feed returns an empty list.
     */
    static List<PhoneContact> parseContacts(InputStream responseDataStream) throws Exception {
        XmlPullParser parser = getParser(responseDataStream);
        PhoneContact contactEntry = null;
        List<PhoneContact> contactEntries = new ArrayList<PhoneContact>();
        int event = parser.getEventType();
        String start, end;

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    start = parser.getName();

                    // Any m:count tag, wherever it appears, overwrites the shared static total.
                    if (start.equals("m:count")) {
                        // parseInt throws NumberFormatException on non-numeric text, which
                        // propagates; nextText leaves the parser on the closing tag, so the next
                        // loop step moves past it.
                        int count = Integer.parseInt(parser.nextText());
                        Log.d(TAG, "XmlParser, inlineCount count: " + count);
                        PhoneContact.totalNumberOfContacts = count;
                    }

                    if (start.equals("m:properties")) {
                        contactEntry = new PhoneContact();
                    } else if (contactEntry != null) {
                        // Each branch fills one field from its English column name or one of
                        // several localized display names, compared exactly and case-sensitively.
                        // The first matching branch wins and unknown tags are skipped; for
                        // example, d:FirstName with text A sets givenName to A.
                        if (start.equals("d:LastName") || start.equals("d:Perekonnanimi") ||
                                start.equals("d:اسم العائلة") || start.equals("d:Apellido") ||
                                start.equals("d:Nachname") || start.equals("d:Sobrenome") ||
                                start.equals("d:Nom")) {
                            contactEntry.familyName = parser.nextText();
                        } else if (start.equals("d:FirstName") || start.equals("d:Eesnimi") ||
                                start.equals("d:الاسم الأول") || start.equals("d:Nombre") ||
                                start.equals("d:Vorname") || start.equals("d:Nome") ||
                                start.equals("d:Prénom")) {
                            contactEntry.givenName = parser.nextText();
                        } else if (start.equals("d:FullName") || start.equals("d:Täisnimi") ||
                                start.equals("d:الاسم الكامل") || start.equals("d:NombreCompleto") ||
                                start.equals("d:Vollständiger Name") || start.equals("d:Nome Completo") ||
                                start.equals("d:Nom complet")) {
                            contactEntry.fullName = parser.nextText();
                        } else if (start.equals("d:EmailAddress") || start.equals("d:Meiliaadress") ||
                                start.equals("d:عنوان البريد الإلكتروني") ||
                                start.equals("d:DirecciónDeCorreoElectrónico") ||
                                start.equals("d:E-Mail-Adresse") ||
                                start.equals("d:Endereço de Email") ||
                                start.equals("d:Adresse de messagerie")) {
                            contactEntry.emailAddress = parser.nextText();
                        } else if (start.equals("d:Company") || start.equals("d:Ettevõte") ||
                                start.equals("d:الشركة") || start.equals("d:Organización") ||
                                start.equals("d:Firma") || start.equals("d:Empresa") ||
                                start.equals("d:Société")) {
                            contactEntry.company = parser.nextText();
                        } else if (start.equals("d:JobTitle") || start.equals("d:Ametinimetus") ||
                                start.equals("d:المسمى الوظيفي") || start.equals("d:Puesto") ||
                                start.equals("d:Position") || start.equals("d:Cargo") ||
                                start.equals("d:Fonction")) {
                            contactEntry.jobTitle = parser.nextText();
                        } else if (start.equals("d:BusinessPhone") || start.equals("d:Töötelefon") ||
                                start.equals("d:هاتف العمل") || start.equals("d:TeléfonoDelTrabajo") ||
                                start.equals("d:Telefon (geschäftlich)") ||
                                start.equals("d:Telefone Comercial") ||
                                start.equals("d:Téléphone professionnel")) {
                            contactEntry.phoneBusiness = parser.nextText();
                        } else if (start.equals("d:HomePhone") || start.equals("d:Kodutelefon") ||
                                start.equals("d:هاتف المنزل") || start.equals("d:TeléfonoParticular") ||
                                start.equals("d:Telefon (privat)") ||
                                start.equals("d:Telefone Residencial") ||
                                start.equals("d:Téléphone personnel")) {
                            contactEntry.phoneHome = parser.nextText();
                        } else if (start.equals("d:MobileNumber") ||
                                start.equals("d:MobiiltelefoniNumber") ||
                                start.equals("d:رقم الهاتف الجوال") ||
                                start.equals("d:NúmeroDeTeléfonoMóvil") ||
                                start.equals("d:Mobiltelefonnummer") ||
                                start.equals("d:Telefone Celular") ||
                                start.equals("d:Numéro de téléphone mobile")) {
                            contactEntry.phoneMobile = parser.nextText();
                        } else if (start.equals("d:FaxNumber") || start.equals("d:Faksinumber") ||
                                start.equals("d:رقم الفاكس") || start.equals("d:NúmeroDeFax") ||
                                start.equals("d:Faxnummer") || start.equals("d:Número do Fax") ||
                                start.equals("d:Numéro de télécopie")) {
                            contactEntry.faxNumber = parser.nextText();
                        } else if (start.equals("d:Address") || start.equals("d:Aadress") ||
                                start.equals("d:العنوان") || start.equals("d:Dirección") ||
                                start.equals("d:Adresse") || start.equals("d:Endereço") ||
                                start.equals("d:Adresse")) {
                            contactEntry.street = parser.nextText();
                        } else if (start.equals("d:City") || start.equals("d:Linn") ||
                                start.equals("d:المدينة") || start.equals("d:Ciudad") ||
                                start.equals("d:Ort") || start.equals("d:Cidade") ||
                                start.equals("d:Ville")) {
                            contactEntry.city = parser.nextText();
                        } else if (start.equals("d:StateProvince") || start.equals("d:Maakond") ||
                                start.equals("d:الولاية/المقاطعة") ||
                                start.equals("d:EstadoOProvincia") ||
                                start.equals("d:Bundesland/Kanton") ||
                                start.equals("d:Estado") || start.equals("d:État/Province")) {
                            contactEntry.state = parser.nextText();
                        } else if (start.equals("d:ZIPPostalCode") || start.equals("d:Sihtnumber") ||
                                start.equals("d:الرمز البريدي") || start.equals("d:CódigoPostal") ||
                                start.equals("d:PLZ") || start.equals("d:CEP")
                                || start.equals("d:Code postal")) {
                            contactEntry.postalCode = parser.nextText();
                        } else if (start.equals("d:CountryRegion") || start.equals("d:RiikRegioon") ||
                                start.equals("d:البلد/المنطقة") ||
                                start.equals("d:PaísORegión") ||
                                start.equals("d:Land/Region") || start.equals("d:País/Região") ||
                                start.equals("d:Pays/Région")) {
                            contactEntry.countryRegion = parser.nextText();
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    end = parser.getName();
                    if (end.equals("m:properties") && contactEntry != null) {
                        // A nameless entry is dropped and both messages are set, but parsing
                        // carries on, so later named entries are still returned alongside the
                        // error text.
                        if (contactEntry.isTotallyNameless()) {
                            ConnectionActivity.errorMessageForTracker = "No names, probably " +
                                    "unsupported language";
                            ConnectionActivity.errorMessage = "Sorry, your SharePoint site language" +
                                    " is not supported yet. Please contact us to let us know!";
                        } else {
                            contactEntries.add(contactEntry);
                        }
                    }
            }
            event = parser.next();
        }
        return contactEntries;
    }

    public static int getNumberOfContactsWebForm(String url, String list) throws Exception {
        // Counts entries in the feed at url + COLLECTION + list.
        return getNumberOfContacts(getDataWebForm(url + COLLECTION + list));
    }

    /**
     * Counts start tags named exactly entry; since prefixes are kept, a prefixed entry tag would
     * not count. The whole stream is read, so the result covers this one response.
     */
    static int getNumberOfContacts(InputStream responseDataStream) throws Exception {

        XmlPullParser parser = getParser(responseDataStream);
        int event = parser.getEventType();
        int numberOfContacts = 0;

        String start;
        long startTime = System.currentTimeMillis();

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    start = parser.getName();
                    if (start.equals("entry")) {
                        ++numberOfContacts;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    break;

                default:
                    break;
            }
            event = parser.next();
        }

        long endTime = System.currentTimeMillis();
        Log.d("Count", "Time taken to count " + numberOfContacts + " contacts: " +
                (endTime - startTime));
        return numberOfContacts;
    }

    private static InputStream getDataWebForm(String urlString) throws Exception {
        Log.d(TAG, "getDataWebForm connection called, url: " + urlString);
        URL url = new URL(urlString);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setDoInput(true);

        // No request body is sent
        conn.setDoOutput(false);

        // Ensure we are not using a cache for the request
        conn.setUseCaches(false);

        // indicate we are doing a GET
        conn.setRequestMethod("GET");

        // pass the session cookies along with the request
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies come from the WebView CookieManager for this url, so a web-form session only
        // carries over if the login stored its cookies there.
        String cookie = cookieManager.getCookie(urlString);
        conn.setRequestProperty("Cookie", cookie);

        // getResponseMessage sends the request, and a success usually reads 'OK'. reportErrors
        // never throws, so for an error status getInputStream is what throws IOException.
        reportErrors(conn.getResponseMessage());
        return conn.getInputStream();
    }

    private static InputStream getDataNTLM(String urlString, String username, String password)
            throws Exception {

        DefaultHttpClient httpclient = new DefaultHttpClient();
        // Registers the NTLM scheme factory under 'ntlm' so the client can answer an NTLM
        // challenge.
        httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());

        // Workstation and domain are empty strings; the username is passed as entered.
        Credentials cred = new NTCredentials(username, password, "", "");
        // AuthScope(null, -1) offers these credentials to any host and port.
        httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), cred);
        HttpGet httpGet = new HttpGet(urlString);
        Log.i(TAG, "HttpGet: " + urlString);

        httpGet.getParams().setBooleanParameter("http.protocol.expect-continue", false);
        HttpResponse httpResponse = null;

        try {
            httpResponse = httpclient.execute(httpGet);
        } catch (Exception e) {
            Log.e(TAG, "ERROR FROM HTTPCLIENT EXECUTE");
            throw e;
        }

        // A status line such as 'HTTP/1.1 200 OK' is checked, but the entity stream is returned
        // even for an error status.
        reportErrors(httpResponse.getStatusLine().toString());
        return httpResponse.getEntity().getContent();

    }

    private static XmlPullParser getParser(InputStream responseDataStream) throws Exception {

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // With namespaces off, getName returns qualified names such as m:properties and
        // d:LastName, which is what every tag comparison in this class expects.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        // auto-detect the encoding from the stream
        parser.setInput(responseDataStream, null);
        return parser;
    }

    public static int getNumberOfContactsNTLM(String[] params) {
        String username = params[2];
        String password = params[3];
        // Same index layout as getListNameNTLM, with the list name appended to the feed path.
        String url = params[0] + COLLECTION + params[1];
        try {
            return getNumberOfContacts(getDataNTLM(url, username, password));
        } catch (Exception e) {
            Log.e(TAG, "Params are incorrect! getNumberOfContacts");
            e.printStackTrace();
            // Unlike getListNameNTLM this sets no message itself; any text comes from
            // reportErrors.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Uses the full feed url as given and, on any failure, sets both messages before throwing a
     * message-less IllegalArgumentException.
     */
    public static List<PhoneContact> parseContacts(String url, String username, String password) {
        try {
            return parseContacts(getDataNTLM(url, username, password));
        } catch (Exception e) {
            Log.e(TAG, "Params are incorrect! parseContacts");
            e.printStackTrace();
            ConnectionActivity.errorMessage = "Incorrect parameters! Please check your settings!";
            ConnectionActivity.errorMessageForTracker = "Incorrect parameters!";
            throw new IllegalArgumentException();
        }
    }

    /**
     * Receives either an HttpURLConnection response message like 'OK' or an HttpClient status line
     * like 'HTTP/1.1 200 OK'; it only logs and sets messages, never throws.
     */
    private static void reportErrors(String errorMessage) {

        if (errorMessage.startsWith("OK") || errorMessage.startsWith("HTTP/1.1 200 OK")) {
            return;
        }

        Log.e(TAG, errorMessage + " | Error from reportErrors");

        // Every non-OK text goes to the tracker message unchanged.
        ConnectionActivity.errorMessageForTracker = errorMessage;
        // Any HTTP/1.1 4xx status line gets the authentication message, so 'HTTP/1.1 404 Not
        // Found' lands here rather than in the Not Found branch, which matches the bare
        // HttpURLConnection message. Other failures such as 5xx leave errorMessage as it was.
        if (errorMessage.startsWith("HTTP/1.1 4")) {
            Log.e(TAG, "401 Error!");
            ConnectionActivity.errorMessage = "401 error! Check your authentication type!";
        } else if (errorMessage.startsWith("Not Found")) {
            Log.e(TAG, "Incorrect List name");
            ConnectionActivity.errorMessage = "List not found, please double-check your list name!";
        }
    }
}
