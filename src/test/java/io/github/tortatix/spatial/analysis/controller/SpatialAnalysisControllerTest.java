/*
 * Drops the dem table and uploads the cone raster once before all tests; the PER_CLASS lifecycle
 * allows a non-static @BeforeAll. Each test then posts JSON to one /spatial-analysis endpoint and
 * compares the result with the cone's known shape. Most analyses answer with
 * data[0].featurecollection, which features unpacks. Slope returns its collection as a JSON
 * string, and view-field returns an st_asgeojson string.
 */
package io.github.tortatix.spatial.analysis.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 七种分析在测试 DEM（见 TestDem）上的结果
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SpatialAnalysisControllerTest {

    /**
     * Covers the whole DEM extent, 100 to 100.01 east and 0 to 0.01 north, so every analysis sees
     * the full cone.
     */
    private static final String AREA = "{\"type\":\"Polygon\",\"coordinates\":[[[100.0,0.0],[100.01,0.0],[100.01,0.01],[100.0,0.01],[100.0,0.0]]]}";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    @BeforeAll
    void importDem() {
        // Dropping first lets the upload create a fresh table holding one copy of the tiles, since
        // uploads append to an existing table.
        jdbcTemplate.execute("DROP TABLE IF EXISTS dem");
        assertThat(TestDem.upload(rest, TestDem.CONE).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void contourLinesLieAtMultiplesOfTheInterval() throws Exception {
        List<JsonNode> features = features(analyse("contour", "{\"polygon\":" + AREA + ",\"interval\":50}"));
        // With a 200 m cone and a 50 m interval, the expected levels are 50, 100 and 150;
        // containsOnly bars any other value, and contains requires each of them.
        assertThat(features).extracting(f -> f.at("/properties/elevation").asDouble())
                .containsOnly(50.0, 100.0, 150.0).contains(50.0, 100.0, 150.0);
        assertThat(features.get(0).at("/geometry/type").asText()).isEqualTo("LineString");
    }

    @Test
    void areaElevationExtremeFindsPeakAndFoot() throws Exception {
        Map<String, Double> extremes = new HashMap<>();
        for (JsonNode feature : features(analyse("area-elevation-extreme", "{\"polygon\":" + AREA + "}"))) {
            extremes.put(feature.at("/properties/point_type").asText(), feature.at("/properties/elevation").asDouble());
        }
        // The pixel centre nearest the peak is (100.0049, 0.0049), 0.000141° from (100.005,
        // 0.005), giving 200 × (1 − 0.000141/0.005) ≈ 194.3 m, not the full 200.
        assertThat(extremes.get("maximum")).isCloseTo(TestDem.elevation(100.0049, 0.0049), within(0.01));
        // The corner pixels lie more than 0.005° from the centre, so the cone formula clamps them
        // to exactly 0.
        assertThat(extremes.get("minimum")).isEqualTo(0.0);
    }

    @Test
    void slopeIsSteepOnTheCone() throws Exception {
        // 坡度结果是一个 JSON 字符串
        JsonNode collection = objectMapper.readTree(analyse("slope", "{\"polygon\":" + AREA + "}").get("data").asText());
        // Running maximum over every feature's slope; atan(200/556) ≈ 19.8°, hence the band around
        // 20.
        double steepest = 0;
        for (JsonNode feature : collection.get("features")) {
            steepest = Math.max(steepest, feature.at("/properties/slope").asDouble());
        }
        // 200 米高差、约 556 米水平距离：约 20 度
        assertThat(steepest).isBetween(15.0, 25.0);
    }

    @Test
    void slopeDirectionFacesAwayFromThePeak() throws Exception {
        Map<String, Double> aspects = new HashMap<>();
        for (JsonNode feature : features(analyse("slope-direction", "{\"polygon\":" + AREA + "}"))) {
            JsonNode properties = feature.get("properties");
            // Cells are keyed as "row,col" so they can be looked up by grid position; a repeated
            // row and column would keep only the last aspect.
            aspects.put(properties.get("row").asInt() + "," + properties.get("col").asInt(), properties.get("avg_aspect").asDouble());
        }
        // 第 2 行第 2 列在峰的西南，第 3 行第 3 列在峰的东北
        assertThat(aspects.get("2,2")).isCloseTo(225.0, within(5.0));
        // Aspect points downhill as a compass bearing: 225° faces southwest and 45° faces
        // northeast, each within 5°.
        assertThat(aspects.get("3,3")).isCloseTo(45.0, within(5.0));
    }

    @Test
    void visibilityThroughTheHillIsPartlyHidden() throws Exception {
        // At each end the ground is 200 × (1 − 0.004/0.005) = 40 m, below the 50 m eye height,
        // while the line between them crosses the 200 m peak, so both visible and hidden segments
        // must appear.
        String body = "{\"point1\":{\"type\":\"Point\",\"coordinates\":[100.001,0.005,50]},"
                + "\"point2\":{\"type\":\"Point\",\"coordinates\":[100.009,0.005,50]}}";
        List<JsonNode> features = features(analyse("visibility", body));
        assertThat(features).extracting(f -> f.at("/properties/visibility").asText()).contains("visible", "hidden");
        // 线段带有视线高程
        assertThat(features.get(0).at("/geometry/coordinates/0/2").asDouble()).isEqualTo(50.0);
    }

    @Test
    void viewFieldSurroundsTheObserver() throws Exception {
        // The observer stands 50 m above the 200 m summit, with a 500 m radius; the polygon must
        // reach past ±0.001° (about 111 m) from the peak on both axes.
        JsonNode response = analyse("view-field", "{\"point\":{\"type\":\"Point\",\"coordinates\":[100.005,0.005,250]},\"radius\":500}");
        JsonNode polygon = objectMapper.readTree(response.at("/data/0/st_asgeojson").asText());
        assertThat(polygon.get("type").asText()).isEqualTo("Polygon");
        // Min bounds start at MAX_VALUE and max bounds at -MAX_VALUE (MIN_VALUE is positive), so
        // the first coordinate sets every bound.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        // Only the outer ring is scanned.
        for (JsonNode coordinate : polygon.at("/coordinates/0")) {
            minX = Math.min(minX, coordinate.get(0).asDouble());
            maxX = Math.max(maxX, coordinate.get(0).asDouble());
            minY = Math.min(minY, coordinate.get(1).asDouble());
            maxY = Math.max(maxY, coordinate.get(1).asDouble());
        }
        assertThat(minX).isLessThan(100.004);
        assertThat(maxX).isGreaterThan(100.006);
        assertThat(minY).isLessThan(0.004);
        assertThat(maxY).isGreaterThan(0.006);
    }

    @Test
    void viewFieldRefusesObserverOutsideTheDemWithoutElevation() {
        // The point (120, 30) lies far outside the DEM and has no Z, so the server cannot take the
        // elevation from the DEM and must fail with that message.
        ResponseEntity<String> response = post("view-field", "{\"point\":{\"type\":\"Point\",\"coordinates\":[120.0,30.0]},\"radius\":500}");
        assertThat(response.getStatusCode().isError()).isTrue();
        assertThat(response.getBody()).contains("Cannot get elevation at center point from DEM");
    }

    @Test
    void digHoleCutsBelowThePeakAndFillsMoreHigher() throws Exception {
        // The same area is evaluated at reference altitudes 100 m and 150 m; the cone rises above
        // 100 m, so cut_volume is positive, and the higher reference must give a larger
        // fill_volume.
        JsonNode low = features(analyse("dig-hole", "{\"polygon\":" + AREA + ",\"altitude\":100}")).get(0).get("properties");
        JsonNode high = features(analyse("dig-hole", "{\"polygon\":" + AREA + ",\"altitude\":150}")).get(0).get("properties");
        assertThat(low.get("cut_volume").asDouble()).isPositive();
        assertThat(high.get("fill_volume").asDouble()).isGreaterThan(low.get("fill_volume").asDouble());
    }

    /**
     * Returns the response without checking its status, so the error-case tests can inspect it.
     */
    private ResponseEntity<String> post(String analysis, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForEntity("/spatial-analysis/" + analysis, new HttpEntity<>(json, headers), String.class);
    }

    /**
     * Requires HTTP 200 before parsing, so a failed analysis fails the test here.
     */
    private JsonNode analyse(String analysis, String json) throws Exception {
        ResponseEntity<String> response = post(analysis, json);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        return objectMapper.readTree(response.getBody());
    }

    /**
     * at() yields a missing node when the path is absent, and iterating it adds nothing, so the
     * result is then an empty list rather than an exception.
     */
    private static List<JsonNode> features(JsonNode response) {
        List<JsonNode> features = new ArrayList<>();
        response.at("/data/0/featurecollection/features").forEach(features::add);
        return features;
    }
}
