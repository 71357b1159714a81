package io.github.tortatix.gis.convert.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * raster2pgsql 工具类：调用 PostGIS 的 raster2pgsql 程序将栅格文件转换为 SQL
 */
public class Raster2pgsqlUtil {
    private static final Logger log = LoggerFactory.getLogger(Raster2pgsqlUtil.class);

    private Raster2pgsqlUtil() {
    }

    /**
     * 将 TIFF 转换为向已有表追加切片的 SQL 文件（-a 追加，-M 末尾执行 VACUUM ANALYZE）
     *
     * @param tif      栅格文件
     * @param sql      输出的 SQL 文件
     * @param srid     SRID，格式 [<from>:]<srid>
     * @param table    目标表名
     * @param tileSize 切片大小，格式 WIDTHxHEIGHT 或 auto
     * @throws IOException raster2pgsql 无法启动或执行失败时抛出，消息中带有其错误输出
     */
    public static void convertToSql(File tif, File sql, String srid, String table, String tileSize)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("raster2pgsql", "-s", srid, "-t", tileSize, "-a", "-M",
                tif.getAbsolutePath(), table);
        builder.redirectOutput(sql);
        log.debug("执行命令: {}", builder.command());
        Process process = builder.start();
        String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("raster2pgsql 执行失败(退出码 " + exitCode + "): " + error);
        }
    }
}
