/*
 * Request body for regional elevation extreme analysis, holding only the polygon to examine.
 */
package io.github.tortatix.spatial.analysis.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import org.locationtech.jts.geom.Polygon;

@Data
@Schema(description = "区域高程极值分析参数")
public class AreaElevationExtremeDTO {

    @Schema(description = "区域", requiredMode = Schema.RequiredMode.REQUIRED)
    private Polygon polygon;

}
