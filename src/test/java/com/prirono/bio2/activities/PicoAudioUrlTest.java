package com.prirono.bio2.activities;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;

public class PicoAudioUrlTest {

    @Test
    public void extensionsDecideFirstThenTheServersContentType() throws Exception {
        assertEquals(PicoAudioUrl.Kind.AUDIO, PicoAudioUrl.classify("https://media.example/Calm.MP3?token=1"));
        assertEquals(PicoAudioUrl.Kind.VIDEO, PicoAudioUrl.classify("https://media.example/forest.mp4#t=3"));
        assertEquals(PicoAudioUrl.Kind.OTHER, PicoAudioUrl.classify("content://media/42"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String type = exchange.getRequestURI().getPath().contains("sound") ? "audio/mpeg" : "text/html";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(PicoAudioUrl.Kind.AUDIO, PicoAudioUrl.classify(base + "/stream/sound"));
            assertEquals(PicoAudioUrl.Kind.OTHER, PicoAudioUrl.classify(base + "/watch/page"));
        } finally {
            server.stop(0);
        }
        assertEquals(PicoAudioUrl.Kind.OTHER, PicoAudioUrl.classify("http://127.0.0.1:1/sound"));
    }
}
