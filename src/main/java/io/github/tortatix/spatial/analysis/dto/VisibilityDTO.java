/*
 * Request body for line-of-sight analysis between two GeoJSON points, each carrying its elevation
 * as the third coordinate.
 */
package io.github.tortatix.spatial.analysis.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import org.locationtech.jts.geom.Point;

@Data
@Schema(description = "通视分析参数")
public class VisibilityDTO {

    @Schema(description = "观察点geojson（带高程）", requiredMode = Schema.RequiredMode.REQUIRED, type = "java.lang.String", example = "{\"type\":\"Point\",\"coordinates\":[100.1,0.5,100.0]}")
    private Point point1;

    /**
     * By their schema descriptions, point1 is the observer and point2 is the target.
     */
    @Schema(description = "目标点geojson（带高程）", requiredMode = Schema.RequiredMode.REQUIRED, type = "java.lang.String", example = "{\"type\":\"Point\",\"coordinates\":[100.9,0.5,100.0]}")
    private Point point2;

}
