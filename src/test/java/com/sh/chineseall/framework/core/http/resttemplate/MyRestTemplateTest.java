/*
 * Round-trips objects through MyRestTemplate and the echo server: an Item sent by POST and a list
 * sent by PUT come back as JSON and are read into an Item and a List of Item.
 */
package com.sh.chineseall.framework.core.http.resttemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import com.sh.chineseall.framework.core.http.httpclient.EchoServer;
import com.sun.net.httpserver.HttpServer;

class MyRestTemplateTest {

    /**
     * The public fields and public no-argument constructor let the JSON mapper write and rebuild
     * instances.
     */
    public static class Item {
        public String name;
        public int count;

        public Item() {
        }

        Item(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    @Test
    void exchangeSendsObjectsAsJsonAndReadsClassesAndLists() throws Exception {
        HttpServer server = EchoServer.start();
        try {
            String url = EchoServer.url(server);
            Item item = MyRestTemplate.exchange(HttpMethod.POST, url, new Item("a", 1), null, Item.class);
            // The object is expected to go out as exactly application/json, with no charset.
            assertEquals("application/json", EchoServer.contentType);
            assertEquals("a", item.name);
            assertEquals(1, item.count);

            // The anonymous ParameterizedTypeReference keeps the List<Item> element type, so each
            // element of the reply is read as an Item.
            List<Item> items = MyRestTemplate.exchange(HttpMethod.PUT, url,
                    Arrays.asList(new Item("b", 2), new Item("c", 3)), null,
                    new ParameterizedTypeReference<List<Item>>() {
                    });
            assertEquals(2, items.size());
            assertEquals("c", items.get(1).name);
            assertEquals(3, items.get(1).count);
        } finally {
            server.stop(0);
        }
    }
}
