/*
 * Sends HTTP requests through one shared RestTemplate and returns only the response body, dropping
 * status and headers; the two overloads differ only in how the result type is given.
 */
package com.sh.chineseall.framework.core.http.resttemplate;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public final class MyRestTemplate {
    /**
     * Built once when the class loads and shared by every call.
     */
    private static final RestTemplate restTemplate = new RestTemplateConfiguration().buildRestTemplateWithSSL();

    public static <T, R> R exchange(HttpMethod method, String url, T body, HttpHeaders headers, Class<R> rClass) {
        HttpEntity<T> entity = new HttpEntity<>(body, headers);
        ResponseEntity<R> result = restTemplate.exchange(url, method, entity, rClass);
        return result.getBody();
    }

    /**
     * Takes a type reference so generic results such as a list of objects can be read, which a
     * plain Class cannot express.
     */
    public static <T, R> R exchange(HttpMethod method, String url, T body, HttpHeaders headers, ParameterizedTypeReference<R> typeRef) {
        HttpEntity<T> entity = new HttpEntity<>(body, headers);
        ResponseEntity<R> result = restTemplate.exchange(url, method, entity, typeRef);
        return result.getBody();
    }

}
