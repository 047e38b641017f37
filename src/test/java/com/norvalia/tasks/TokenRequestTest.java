package com.norvalia.tasks;

import static org.junit.Assert.assertEquals;

import com.norvalia.BackendTest;

import org.junit.Test;

public class TokenRequestTest extends BackendTest {

    @Test
    public void tokenXmlCarriesTheSessionCredentialsAndTheDevice() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        assertEquals("<MRREQ><REQTYPE>MDI</REQTYPE><MOBILENO>9000000004</MOBILENO><SMSPWD>Ravi@1234</SMSPWD>"
                + "<DEVID>abc</DEVID></MRREQ>", TokenRequest.buildTokenXml("abc"));
    }
}
