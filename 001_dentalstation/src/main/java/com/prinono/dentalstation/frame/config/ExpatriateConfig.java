package com.prinono.dentalstation.frame.config;

import lombok.Data;

import org.springframework.context.annotation.Configuration;

/**
 * 外派类配置
 *
 */
@Data
@Configuration
public class ExpatriateConfig {

}
