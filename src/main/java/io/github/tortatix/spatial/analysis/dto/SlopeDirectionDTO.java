/*
 * Request body for aspect analysis, carrying only the polygon (shown in the API docs as a GeoJSON
 * string) that bounds the analysed area.
 */
package io.github.tortatix.spatial.analysis.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import org.locationtech.jts.geom.Polygon;

@Data
@Schema(description = "坡向分析参数")
public class SlopeDirectionDTO {

    @Schema(description = "坡向分析区域geojson", requiredMode = Schema.RequiredMode.REQUIRED, type = "java.lang.String", example = "{\"type\":\"Polygon\",\"coordinates\":[[[100.0,0.0],[101.0,0.0],[101.0,1.0],[100.0,1.0],[100.0,0.0]]]}")
    private Polygon polygon;

}
