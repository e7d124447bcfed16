/*
 * Registered as a Spring MVC configurer, but it overrides nothing, so all defaults stay.
 */
package com.prinono.dentalstation.frame.config;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Component
public class WebConfig implements WebMvcConfigurer {
}
