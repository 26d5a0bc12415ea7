/*
 * Replaces Tomcat's default cookie processor with LegacyCookieProcessor in the embedded server. A
 * customizer bean receives the web server factory before the server is built; for a Tomcat servlet
 * factory it adds a context customizer that sets the processor on the context it configures.
 */
package com.cloud.boot.applicationcontext;

import org.apache.catalina.Context;
import org.apache.tomcat.util.http.LegacyCookieProcessor;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CookieConfig {

    @Bean
    public WebServerFactoryCustomizer cookieProcessorCustomizer() {
        // The raw type lets this customizer receive any WebServerFactory, so the instanceof check
        // below is needed, and other factory types pass through unchanged.
        return new WebServerFactoryCustomizer() {
            @Override
            public void customize(WebServerFactory factory) {
                if (factory instanceof TomcatServletWebServerFactory) {
                    ((TomcatServletWebServerFactory) factory).addContextCustomizers(new TomcatContextCustomizer() {

                        @Override
                        public void customize(Context context) {
                            //使用旧版的LegacyCookieProcessor
                            context.setCookieProcessor(new LegacyCookieProcessor());
                        }
                    });
                }
            }
        };
    }
}
