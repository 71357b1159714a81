/*
 * Shares the cone raster fixture between controller tests. elevation reproduces the cone
 * analytically so results can be checked against exact values. upload posts a resource as the
 * multipart part named file to the DEM upload endpoint.
 */
package io.github.tortatix.spatial.analysis.controller;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 测试用 DEM：50x50 像素、0.0002 度，覆盖经度 100~100.01、纬度 0~0.01 的圆锥，
 * 中心 (100.005, 0.005) 高 200 米，到半径 0.005 度处降为 0（由 gdal_translate 生成）
 */
final class TestDem {

    static final Resource CONE = new ClassPathResource("dem/cone.tif");

    private TestDem() {
    }

    /**
     * 圆锥在像素中心 (x, y) 处的高程
     */
    static double elevation(double x, double y) {
        // Heights beyond radius 0.005 are clamped to 0; for example, (100.0019, 0.0061) lies
        // 0.00329 from the centre, giving 200 × (1 − 0.658) ≈ 68.4 m.
        return Math.max(0, 200 * (1 - Math.hypot(x - 100.005, y - 0.005) / 0.005));
    }

    static ResponseEntity<String> upload(TestRestTemplate rest, Resource file) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", file);
        return rest.postForEntity("/system/uploadDem", body, String.class);
    }
}
