/*
 * Boots the full application on a random port and checks two outcomes of startup. The database has
 * the PostGIS and raster extensions installed. The generated OpenAPI document lists exactly eight
 * operations across two tags, and the Swagger UI page answers 200.
 */
package io.github.tortatix.spatial.analysis;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SpatialAnalysisApplicationTests {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ObjectMapper objectMapper;

    @Test
    void startupEnablesPostgisAndRaster() {
        List<String> extensions = jdbcTemplate.queryForList("SELECT extname FROM pg_extension", String.class);
        assertThat(extensions).contains("postgis", "postgis_raster");
    }

    @Test
    void apiDocsListTheEightOperationsUnderTwoTags() throws Exception {
        JsonNode docs = objectMapper.readTree(rest.getForObject("/v3/api-docs", String.class));
        Set<String> tags = new HashSet<>();
        int operations = 0;
        // Each entry under paths is one URL, and every field inside it is counted as an operation,
        // so a path with both GET and POST adds two.
        for (JsonNode path : docs.get("paths")) {
            for (JsonNode operation : path) {
                operations++;
                operation.get("tags").forEach(tag -> tags.add(tag.asText()));
            }
        }
        assertThat(operations).isEqualTo(8);
        // containsExactlyInAnyOrder fails on an extra tag as well as on a missing one.
        assertThat(tags).containsExactlyInAnyOrder("空间分析", "空间分析-运维");
        assertThat(rest.getForEntity("/swagger-ui.html", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
