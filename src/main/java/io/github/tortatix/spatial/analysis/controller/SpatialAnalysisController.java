/*
 * Exposes each spatial analysis as a POST endpoint under /spatial-analysis. Each handler binds the
 * JSON body to its DTO and passes it unchanged to the matching SpatialAnalysisService method. It
 * then wraps the returned value in ResultBody.success. No validation or transformation happens in
 * this class. Exceptions raised by the service, including the JsonProcessingException that five
 * handlers declare, leave the handler without being caught here.
 */
package io.github.tortatix.spatial.analysis.controller;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.github.tortatix.config.springboot.config.ResultBody;
import io.github.tortatix.spatial.analysis.dto.AreaElevationExtremeDTO;
import io.github.tortatix.spatial.analysis.dto.ContourQueryDTO;
import io.github.tortatix.spatial.analysis.dto.DigHoleDTO;
import io.github.tortatix.spatial.analysis.dto.SlopDTO;
import io.github.tortatix.spatial.analysis.dto.SlopeDirectionDTO;
import io.github.tortatix.spatial.analysis.dto.ViewFieldDTO;
import io.github.tortatix.spatial.analysis.dto.VisibilityDTO;
import io.github.tortatix.spatial.analysis.service.SpatialAnalysisService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "空间分析")
@RestController
@RequestMapping("/spatial-analysis")
public class SpatialAnalysisController {

    @Operation(summary = "等高线分析", description = "等高线分析")
    @PostMapping("/contour")
    public ResultBody<Object> contour(@RequestBody ContourQueryDTO contourQueryDTO) {
        // The DTO's required fields are marked only in the schema and no validation runs. An
        // omitted polygon or interval reaches the service as null.
        return ResultBody.success(spatialAnalysisService.contour(contourQueryDTO));
    }

    @Operation(summary = "区域高程极值分析", description = "区域高程极值分析")
    @PostMapping("/area-elevation-extreme")
    public ResultBody<Object> areaElevationExtreme(@RequestBody AreaElevationExtremeDTO dto) throws JsonProcessingException {
        // The service result is passed through as Object, so its shape is set entirely by the
        // service.
        return ResultBody.success(spatialAnalysisService.areaElevationExtreme(dto));
    }

    @Operation(summary = "坡向分析", description = "坡向分析")
    @PostMapping("/slope-direction")
    public ResultBody<Object> slopeDirection(@RequestBody SlopeDirectionDTO dto) throws JsonProcessingException {
        return ResultBody.success(spatialAnalysisService.slopeDirection(dto));
    }

    @Operation(summary = "坡度分析", description = "坡度分析")
    @PostMapping("/slope")
    public ResultBody<Object> slope(@RequestBody SlopDTO dto) throws JsonProcessingException {
        // The /slope route binds to SlopDTO, unlike the /slope-direction route, which uses
        // SlopeDirectionDTO.
        return ResultBody.success(spatialAnalysisService.slope(dto));
    }

    @Operation(summary = "通视分析", description = "通视分析")
    @PostMapping("/visibility")
    public ResultBody<Object> visibility(@RequestBody VisibilityDTO visibilityDTO) throws JsonProcessingException {
        return ResultBody.success(spatialAnalysisService.visibility(visibilityDTO));
    }

    @Operation(summary = "可视域分析", description = "可视域分析")
    @PostMapping("/view-field")
    public ResultBody<Object> viewField(@RequestBody ViewFieldDTO viewFieldDTO) throws JsonProcessingException {
        return ResultBody.success(spatialAnalysisService.viewField(viewFieldDTO));
    }

    @Operation(summary = "挖方分析", description = "挖方分析")
    @PostMapping("/dig-hole")
    public ResultBody<Object> digHole(@RequestBody DigHoleDTO digHoleDTO) {
        // Like contour, this handler declares no checked exception. The other five declare
        // JsonProcessingException.
        return ResultBody.success(spatialAnalysisService.digHole(digHoleDTO));
    }

    /**
     * This field is set once through the constructor and is never reassigned.
     */
    private final SpatialAnalysisService spatialAnalysisService;

    public SpatialAnalysisController(SpatialAnalysisService spatialAnalysisService) {
        this.spatialAnalysisService = spatialAnalysisService;
    }

}
