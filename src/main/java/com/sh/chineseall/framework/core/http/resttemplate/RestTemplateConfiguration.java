package com.sh.chineseall.framework.core.http.resttemplate;

import org.apache.http.impl.client.HttpClients;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class RestTemplateConfiguration {

    /**
     * A RestTemplate over Apache HttpClient, whose default HTTPS setup uses the system's default
     * certificate checks.
     */
    public RestTemplate buildRestTemplateWithSSL() {
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory(HttpClients.createDefault()));
    }
}
