/*
 * Checks two rules that need no host: how Utils.getResponseBody cuts the body out of raw HTTP
 * text, and the handshake age of a backend that has just been built.
 */
package com.selbevio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selbevio.android.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void stopKoin() {
        // Koin's global context is stopped after each test, so no context is left running into the
        // next test.
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void responseBodyIsTheTextAfterTheHeadersWhenItsLengthMatches() {
        // CRLF and bare LF line ends both work, and without Content-Length the whole rest is the
        // body. A length that differs from the body, a length that is not a number, a missing
        // blank line, or empty input all give null.
        assertEquals("{}", Utils.getResponseBody("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}"));
        assertEquals("{}", Utils.getResponseBody("HTTP/1.1 200 OK\nContent-Length: 2\n\n{}"));
        assertEquals("{\"a\":1}", Utils.getResponseBody("HTTP/1.1 200 OK\r\nServer: x\r\n\r\n{\"a\":1}"));
        assertNull(Utils.getResponseBody("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n{}"));
        assertNull(Utils.getResponseBody("HTTP/1.1 200 OK\r\nContent-Length: two\r\n\r\n{}"));
        assertNull(Utils.getResponseBody("HTTP/1.1 200 OK Content-Length: 2 {}"));
        assertNull(Utils.getResponseBody(""));
    }

    @Test
    public void withoutATunnelThereIsNoHandshakeAge() {
        // A newly constructed backend has no tunnel and reports -1.
        assertEquals(-1, new GoBackend(RuntimeEnvironment.getApplication()).getLastHandshakeSecondsAgo());
    }
}
