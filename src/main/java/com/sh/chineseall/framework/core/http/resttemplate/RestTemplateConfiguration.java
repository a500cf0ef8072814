package com.sh.chineseall.framework.core.http.resttemplate;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class RestTemplateConfiguration {

    /**
     * A RestTemplate over Apache HttpClient whose TLS uses the system's default certificate checks.
     */
    public RestTemplate buildRestTemplateWithSSL() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return new RestTemplate(new HttpComponentsClientHttpRequestFactory(HttpClients.custom()
                    .setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext)).build()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
