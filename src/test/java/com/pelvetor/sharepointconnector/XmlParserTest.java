/*
 * Checks XmlParser under Robolectric against two small inputs: a contact feed, whose entries must
 * become PhoneContact objects with their fields filled and whose count must end up in the static
 * PhoneContact.totalNumberOfContacts, and a service document, from which the title of a list must
 * be found.
 */
package com.pelvetor.sharepointconnector;

import static org.junit.Assert.assertEquals;

import com.pelvetor.sharepointconnector.models.PhoneContact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * totalNumberOfContacts is static, so a value set by one test would carry over into the next;
     * it is put back to -1 after each test.
     */
    @After
    public void tearDown() {
        PhoneContact.totalNumberOfContacts = -1;
    }

    @Test
    public void contactFileWithEstonianFieldsGivesItsContactsAndCount() throws Exception {
        // The two entries hold different fields: the first is expected to fill given name, family
        // name, company and mobile phone, and the second full name and city, while m:count gives
        // the total of 2.
        List<PhoneContact> contacts = XmlParser.parseContactFile(xml("<feed xmlns:d=\"d\" xmlns:m=\"m\">"
                + "<m:count>2</m:count><entry><m:properties><d:Eesnimi>Mari</d:Eesnimi>"
                + "<d:Perekonnanimi>Tamm</d:Perekonnanimi><d:Ettevõte>Telia</d:Ettevõte>"
                + "<d:MobiiltelefoniNumber>+372 555</d:MobiiltelefoniNumber></m:properties></entry>"
                + "<entry><m:properties><d:Täisnimi>Jaan Kask</d:Täisnimi><d:Linn>Tartu</d:Linn>"
                + "</m:properties></entry></feed>"));

        assertEquals(2, PhoneContact.totalNumberOfContacts);
        assertEquals(2, contacts.size());
        assertEquals("Mari", contacts.get(0).givenName);
        assertEquals("Tamm", contacts.get(0).familyName);
        assertEquals("Telia", contacts.get(0).company);
        assertEquals("+372 555", contacts.get(0).phoneMobile);
        assertEquals("Jaan Kask", contacts.get(1).fullName);
        assertEquals("Tartu", contacts.get(1).city);
    }

    @Test
    public void listNameMatchesTheServiceDocumentIgnoringSpacesAndCase() throws Exception {
        // The name asked for, "my contacts", has a space and is in lower case, yet the collection
        // "MyContacts" is expected back.
        assertEquals("MyContacts", XmlParser.getListName("my contacts", xml("<service><workspace>"
                + "<collection href=\"MyContacts\"><title>MyContacts</title></collection></workspace></service>")));
    }
}
