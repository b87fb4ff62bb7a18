/*
 * Supplies the NTLM negotiate and authenticate messages that HttpClient's NTLM scheme asks its
 * engine for, building them with jcifs and base64-encoding their bytes. The Type1 is sent first;
 * the server answers with a base64 Type2 challenge, which generateType3Msg decodes and answers
 * with the credentials.
 */
package com.pelvetor.sharepointconnector.services;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM messages for HttpClient's NTLMScheme, made by jcifs.
 */
public class JCIFSEngine implements NTLMEngine {

    /**
     * Gives the base64 Type1 (negotiate) message.
     */
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        Type1Message type1 = new Type1Message(Type1Message.getDefaultFlags(), domain, workstation);
        return Base64.encode(type1.toByteArray());
    }

    /**
     * Gives the base64 Type3 (authenticate) message answering the server's base64 Type2.
     */
    public String generateType3Msg(String username, String password, String domain,
                                   String workstation, String challenge) throws NTLMEngineException {
        Type2Message type2;
        try {
            // A challenge that fails to decode or parse is rethrown as NTLMEngineException, the
            // checked exception the interface method declares.
            type2 = new Type2Message(Base64.decode(challenge));
        } catch (IOException e) {
            throw new NTLMEngineException("Invalid NTLM type 2 message", e);
        }
        // The Type3 reuses the server's flags with the two target-type bits cleared.
        int flags = type2.getFlags() & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN
                | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
        Type3Message type3 = new Type3Message(type2, password, domain, username, workstation, flags);
        return Base64.encode(type3.toByteArray());
    }
}
