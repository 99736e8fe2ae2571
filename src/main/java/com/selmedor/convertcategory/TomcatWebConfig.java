/*
 * Widens which raw characters the embedded Tomcat accepts in query strings, via a connector
 * customizer applied when Spring Boot builds the server factory.
 */
package com.selmedor.convertcategory;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TomcatWebConfig implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {
    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        // Tomcat otherwise answers 400 to query strings holding these characters unencoded; the
        // escaped backslash stands for one backslash.
        factory.addConnectorCustomizers((Connector connector) ->
                connector.setProperty("relaxedQueryChars", "<>[\\]^`{|}"));
    }
}
