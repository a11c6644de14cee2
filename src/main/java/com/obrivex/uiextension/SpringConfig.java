/*
 * Spring configuration that scans the uiextension package and exposes the UIExtension localization
 * bundle, resolved for the current locale, as two ResourceBundle beans, one of them qualified by
 * name.
 */
package com.obrivex.uiextension;

import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContextHolder;

@Configuration
@ComponentScan(basePackages = {"com.obrivex.uiextension"})
public class SpringConfig {

    public static final String DEFAULT_RESOURCE_BUNDLE = "defaultResourceBundle";

    @Bean
    public ResourceBundle resourceBundle() {
        // Inside a @Configuration class this call goes through Spring's proxy, so it yields the
        // same singleton as the qualified bean.
        return defaultResourceBundle();
    }

    @Bean
    @Qualifier(DEFAULT_RESOURCE_BUNDLE)
    public ResourceBundle defaultResourceBundle() {
        // The locale is read from LocaleContextHolder when the bean is created, so the bundle is
        // resolved once for that locale.
        return ResourceBundle.getBundle("com.obrivex.uiextension.localization.UIExtension", LocaleContextHolder.getLocale());
    }

}
