/*
 * Request body for viewshed analysis: an observer point in GeoJSON, optionally with elevation as
 * its third coordinate, plus a radius in metres.
 */
package io.github.tortatix.spatial.analysis.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import org.locationtech.jts.geom.Point;

@Data
@Schema(description = "可视域分析参数")
public class ViewFieldDTO {

    @Schema(description = "观察点geojson（可带高程，不带时取DEM高程）", requiredMode = Schema.RequiredMode.REQUIRED, type = "java.lang.String", example = "{\"type\":\"Point\",\"coordinates\":[100.5,0.5,250.0]}")
    private Point point;

    /**
     * A primitive double, so a request that omits radius leaves it at 0.
     */
    @Schema(description = "分析半径（米）", requiredMode = Schema.RequiredMode.REQUIRED, example = "20000")
    private double radius;

}
