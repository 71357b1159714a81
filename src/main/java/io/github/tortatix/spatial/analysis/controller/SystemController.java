/*
 * Operations endpoint for importing DEM data. It accepts a multipart file at /system/uploadDem,
 * logs its original name and hands it to SystemService.uploadDem. It then returns a fixed success
 * message.
 */
package io.github.tortatix.spatial.analysis.controller;

import io.github.tortatix.config.springboot.config.ResultBody;
import io.github.tortatix.spatial.analysis.service.SystemService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Tag(name = "空间分析-运维")
@RestController
@RequestMapping("/system")
public class SystemController {

    private static final Logger log = LoggerFactory.getLogger(SystemController.class);

    @Operation(summary = "导入 DEM 数据")
    @PostMapping("/uploadDem")
    public ResultBody<String> uploadDem(@RequestPart MultipartFile file) {
        log.info("接收到上传DEM请求: {}", file.getOriginalFilename());
        // The other three arguments are always null from this endpoint. The success response below
        // is sent whenever this call returns normally, so a failed import must appear as an
        // exception to be reported.
        systemService.uploadDem(file, null, null, null);
        return ResultBody.success("上传并导入DEM成功");
    }

    private final SystemService systemService;

    public SystemController(SystemService systemService) {
        this.systemService = systemService;
    }
}
