package com.fw.bw2;

import com.fw.server.TrackerServer;

import org.junit.rules.ExternalResource;

/** Runs the stand-in tracking server on a free port of 127.0.0.1 around each test. */
public class StandInServer extends ExternalResource {
    public TrackerServer server;

    @Override
    protected void before() throws Throwable {
        server = new TrackerServer("stubs/server/seed.txt");
        server.start(0);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The server address as a user types it into Login. */
    public String address() {
        return "127.0.0.1:" + server.port();
    }
}
