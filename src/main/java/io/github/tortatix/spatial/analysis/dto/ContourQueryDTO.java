/*
 * Request body for contour analysis. It holds the polygon bounding the query and the elevation
 * step between contour lines.
 */
package io.github.tortatix.spatial.analysis.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import org.locationtech.jts.geom.Polygon;

@Data
@Schema(description = "等高线查询参数")
public class ContourQueryDTO {

    @Schema(description = "等高线查询范围geojson", requiredMode = Schema.RequiredMode.REQUIRED, type = "java.lang.String", example = "{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[0,10],[10,10],[10,0],[0,0]]]}")
    private Polygon polygon;

    /**
     * Boxed type, so a missing interval stays null rather than 0.
     */
    @Schema(description = "等高线间隔", requiredMode = Schema.RequiredMode.REQUIRED, example = "10")
    private Double interval;
}
