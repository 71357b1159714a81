/*
 * Enables the PostGIS and PostGIS raster extensions in the connected database once Spring has
 * built this bean with its JdbcTemplate. Errors are logged but not rethrown, so the application
 * still starts without the extensions.
 */
package io.github.tortatix.spatial.analysis.config;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 初始化 PostGis 数据库配置
 */
@Configuration
public class initDbConfig {
    private static final Logger log = LoggerFactory.getLogger(initDbConfig.class);
    private final JdbcTemplate jdbcTemplate;

    @PostConstruct
    public void init() {
        // One try covers both statements. If enabling postgis fails, postgis_raster is not
        // attempted, and the success message is not logged.
        try {
            log.info("检查并初始化数据库配置");

            jdbcTemplate.execute("CREATE EXTENSION IF NOT EXISTS postgis;");
            jdbcTemplate.execute("CREATE EXTENSION IF NOT EXISTS postgis_raster;");
            log.info("已启用 PostGIS");
        } catch (Exception e) {
            log.error("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            log.error("!!!空间分析模块不可用!!!");
            log.error("空间分析模块初始化数据库配置失败，必须使用 PostGIS 数据库: {}", e.getMessage());
            log.error("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        }
    }

    public initDbConfig(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
