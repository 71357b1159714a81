/*
 * Request body for excavation analysis. It holds the polygon outlining the dig area and the target
 * elevation to dig to.
 */
package io.github.tortatix.spatial.analysis.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import org.locationtech.jts.geom.Polygon;

@Data
@Schema(description = "挖方参数")
public class DigHoleDTO {

    @Schema(description = "挖方区域geojson", requiredMode = Schema.RequiredMode.REQUIRED, example = "{\"type\":\"Polygon\",\"coordinates\":[[[100.0,0.0],[101.0,0.0],[101.0,1.0],[100.0,1.0],[100.0,0.0]]]}")
    private Polygon polygon;

    /**
     * Boxed type, so an absent target elevation arrives as null, not 0.0.
     */
    @Schema(description = "挖方目标高程", requiredMode = Schema.RequiredMode.REQUIRED, example = "10.0")
    private Double altitude;

}
