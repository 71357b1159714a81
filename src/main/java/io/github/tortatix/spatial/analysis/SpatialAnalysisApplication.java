package io.github.tortatix.spatial.analysis;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 空间分析模块，基于栅格数据库完成常见的空间分析功能，主要包括
 * 1. 等高线
 * 2. 通视分析
 * 3. 区域高程极值分析
 * 4. 坡向分析
 * 5. 坡度分析
 * 6. 可视域分析
 * 7. 挖方分析
 * 等功能
 */
@SpringBootApplication
public class SpatialAnalysisApplication {

    public static void main(String[] args) {
        // Scanning starts at this package, so beans in its subpackages are registered.
        SpringApplication.run(SpatialAnalysisApplication.class, args);
    }

}
