/*
 * Checks that fixURL folds doubled slashes in the path to single ones while leaving the two
 * slashes after the scheme intact.
 */
package com.pelvetor.sharepointconnector;

import static org.junit.Assert.assertEquals;

import com.pelvetor.sharepointconnector.models.SharepointSite;

import org.junit.Test;

public class SharepointSiteTest {

    @Test
    public void fixUrlMakesDoubledSlashesAfterTheSchemeSingle() {
        assertEquals("https://host/sites/team/_vti_bin/ListData.svc/",
                SharepointSite.fixURL("https://host/sites//team//_vti_bin/ListData.svc/"));
    }
}
