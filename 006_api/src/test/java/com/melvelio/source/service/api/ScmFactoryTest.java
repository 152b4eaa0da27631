/*
 * Checks that ScmFactory.create throws ScmException for the provider id SVN instead of returning
 * an Scm.
 */
package com.melvelio.source.service.api;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melvelio.source.service.api.model.ScmConnection;

import org.junit.jupiter.api.Test;

class ScmFactoryTest {

    @Test
    void unknownProviderRaisesScmException() {
        ScmConnection connection = new ScmConnection();
        // No URL or credentials are set, so the id lookup alone must fail.
        connection.setProviderId("SVN");
        assertThrows(ScmException.class, () -> ScmFactory.create(connection));
    }
}
