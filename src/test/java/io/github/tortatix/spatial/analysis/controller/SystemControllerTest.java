/*
 * Exercises the DEM upload endpoint. Uploading after dropping the table creates it, and a second
 * upload appends. Pixel values are then checked against the cone formula. Empty and non-raster
 * files are refused, with the error text returned in the response body.
 */
package io.github.tortatix.spatial.analysis.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SystemControllerTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void uploadDemCreatesTableAndAppendsTiles() {
        jdbcTemplate.execute("DROP TABLE IF EXISTS dem");

        ResponseEntity<String> response = TestDem.upload(rest, TestDem.CONE);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).contains("上传并导入DEM成功");
        // The second upload's status is not checked; its effect shows in the count of 2, which
        // also means each upload stores the 50x50 raster as one tile.
        TestDem.upload(rest, TestDem.CONE);

        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM dem WHERE ST_SRID(rast) = 4326", Integer.class))
                .isEqualTo(2);
        // 第 10 列、第 20 行像素（从 1 开始），像素中心 (100.0019, 0.0061)
        Double value = jdbcTemplate.queryForObject("SELECT ST_Value(rast, 1, 10, 20) FROM dem LIMIT 1", Double.class);
        // Column 10 has its centre at 100 + 9.5 × 0.0002 = 100.0019, and row 20, counted down from
        // the top edge at 0.01, at 0.01 − 19.5 × 0.0002 = 0.0061.
        assertThat(value).isCloseTo(TestDem.elevation(100.0019, 0.0061), within(0.01));
    }

    @Test
    void uploadDemRefusesEmptyAndNonRasterFiles() {
        // A zero-byte file must be refused before any import is attempted.
        ResponseEntity<String> empty = TestDem.upload(rest, named(new byte[0]));
        assertThat(empty.getStatusCode().isError()).isTrue();
        assertThat(empty.getBody()).contains("文件不能为空");

        // Text bytes named dem.tif pass the emptiness check but cannot be read as a raster, so the
        // body carries both the import-failure prefix and the reader's message.
        ResponseEntity<String> text = TestDem.upload(rest, named("not a raster".getBytes()));
        assertThat(text.getStatusCode().isError()).isTrue();
        assertThat(text.getBody()).contains("导入 DEM 失败:", "Unable to read raster file");
    }

    /**
     * A ByteArrayResource has no filename by default; the override names it so the multipart part
     * is sent as a file.
     */
    private static ByteArrayResource named(byte[] bytes) {
        return new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return "dem.tif";
            }
        };
    }
}
