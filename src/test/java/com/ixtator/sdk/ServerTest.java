package com.ixtator.sdk;

import org.junit.AfterClass;
import org.junit.Before;

import stubs.server.DssServer;

/** Tests against the signature-server stand-in, one server for each test class. */
public abstract class ServerTest {
    protected static DssServer server;

    @Before
    public void startServer() throws Exception {
        // started in a test, where Robolectric has registered its TLS provider (DssServer.start)
        if (server == null) server = DssServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }
}
