/*
 * Imports an uploaded DEM raster into a PostGIS table. uploadDem first checks the parameters and
 * fills in defaults. It then creates the target table and its GiST index if no table of that name
 * exists. Next it writes the upload to a temporary TIFF, has Raster2pgsqlUtil turn it into a
 * temporary SQL file, and runs that file through executeSqlFile. executeSqlFile streams the
 * statements over one manually committed JDBC connection and consults isNonTransactionalCommand to
 * decide which statements need autocommit. Both temporary files are removed in a finally block
 * through deleteFile.
 */
package io.github.tortatix.spatial.analysis.service;

import io.github.tortatix.config.springboot.exception.BizException;
import io.github.tortatix.gis.convert.util.Raster2pgsqlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class SystemService {
    private static final Logger log = LoggerFactory.getLogger(SystemService.class);

    // 表名会直接拼接进 SQL，只允许普通标识符
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    // raster2pgsql 的 SRID 参数格式：[<from>:]<srid>
    private static final Pattern SRID_PATTERN = Pattern.compile("(\\d+:)?\\d+");

    // raster2pgsql 的切片大小参数格式：WIDTHxHEIGHT 或 auto
    private static final Pattern TILE_SIZE_PATTERN = Pattern.compile("\\d+x\\d+|auto");

    /**
     * Used for the existence check and DDL, and as the source of the raw connection in
     * executeSqlFile.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * 上传并导入DEM数据
     *
     * 过程：
     * 1. 检查目标表是否存在，不存在则创建表及索引
     * 2. 将上传的TIFF保存到临时目录
     * 3. 使用raster2pgsql生成SQL文件
     * 4. 通过JDBC流式执行SQL文件
     * 5. 清理临时文件
     */
    public void uploadDem(MultipartFile file, String srid, String tableName, String tileSize) {
        // 参数校验
        if (file == null || file.isEmpty()) {
            // Rejected before any database or file work happens.
            throw new IllegalArgumentException("文件不能为空");
        }

        // 默认参数
        String finalSrid = StringUtils.hasText(srid) ? srid : "4326";
        String finalTableName = StringUtils.hasText(tableName) ? tableName : "dem";
        String finalTileSize = StringUtils.hasText(tileSize) ? tileSize : "100x100";
        // Checked after defaults are applied, so the defaults must also match; the table name is
        // formatted straight into DDL, e.g. "dem_2" passes but "dem;x" fails.
        if (!TABLE_NAME_PATTERN.matcher(finalTableName).matches()) {
            throw new IllegalArgumentException("表名不合法");
        }
        // Accepts a plain or prefixed SRID, e.g. "4326" or "3857:4326".
        if (!SRID_PATTERN.matcher(finalSrid).matches()) {
            throw new IllegalArgumentException("SRID不合法");
        }
        if (!TILE_SIZE_PATTERN.matcher(finalTileSize).matches()) {
            throw new IllegalArgumentException("切片大小不合法");
        }

        // 步骤1: 检查表是否存在，不存在则创建
        String checkTableSql = "SELECT count(*) FROM information_schema.tables WHERE table_name = ?";
        // PostgreSQL folds unquoted identifiers to lower case, so "Dem" is looked up as "dem"; the
        // query has no schema filter, so a match in any visible schema counts.
        Integer count = jdbcTemplate.queryForObject(checkTableSql, Integer.class, finalTableName.toLowerCase());

        if (count == 0) {
            log.info("表 {} 不存在，正在创建...", finalTableName);
            // 创建表
            String createTableSql = String.format(
                    "CREATE TABLE %s (rid SERIAL PRIMARY KEY, rast RASTER)",
                    finalTableName
            );
            // These statements run outside the try block below, so their exceptions propagate
            // without being wrapped in BizException.
            jdbcTemplate.execute(createTableSql);

            // 创建索引
            String createIndexSql = String.format(
                    "CREATE INDEX idx_%s_rast ON %s USING GIST (ST_ConvexHull(rast))",
                    finalTableName, finalTableName
            );
            // The index name follows the table name, e.g. table "dem" gives idx_dem_rast.
            jdbcTemplate.execute(createIndexSql);

            log.info("表 {} 及其索引创建完成", finalTableName);
        }
        log.info("开始导入DEM文件: {}, 数据库：{}，目标表: {}, SRID: {}, 切片大小: {}",
                file.getOriginalFilename(),
                jdbcTemplate.getDataSource(),
                finalTableName,
                finalSrid, finalTileSize);

        File tempFile = null;
        File tempSqlFile = null;

        // Every exception from saving, converting or executing is wrapped in a BizException
        // carrying the original message.
        try {
            // 步骤2: 将MultipartFile保存到临时文件
            tempFile = Files.createTempFile("dem_upload_", ".tif").toFile();
            file.transferTo(tempFile);

            // 步骤3: 使用raster2pgsql生成SQL到临时文件
            tempSqlFile = Files.createTempFile("dem_sql_", ".sql").toFile();

            log.debug("正在将 TIFF 转换为 SQL...");
            // Reads the saved TIFF and writes insert SQL for the validated SRID, table and tile
            // size into tempSqlFile.
            Raster2pgsqlUtil.convertToSql(tempFile, tempSqlFile, finalSrid, finalTableName, finalTileSize);

            // 步骤4: 流式执行导入SQL，避免将整个文件读入内存
            log.debug("正在流式执行导入 SQL...");
            executeSqlFile(tempSqlFile);

            log.info("DEM文件 {} 导入成功", file.getOriginalFilename());

        } catch (Exception e) {
            log.error("导入 DEM 失败: {}", e.getMessage(), e);
            throw new BizException("导入 DEM 失败: " + e.getMessage(), e);
        } finally {
            // 步骤5: 清理临时文件
            deleteFile(tempFile);
            // deleteFile accepts null, which covers a failure before either temp file was created.
            deleteFile(tempSqlFile);
        }
    }

    /**
     * 流式执行 SQL 文件 (VACUUM / ANALYZE 在自动提交模式下执行)
     */
    private void executeSqlFile(File sqlFile) throws Exception {
        // The connection is taken straight from the DataSource so commit mode can be switched by
        // hand; try-with-resources closes both the connection and the reader.
        try (Connection conn = jdbcTemplate.getDataSource().getConnection();
             BufferedReader reader = new BufferedReader(new FileReader(sqlFile))) {

            // 1. 初始设为 false (开启事务)
            conn.setAutoCommit(false);

            try (Statement stmt = conn.createStatement()) {
                String line;
                StringBuilder sqlBuilder = new StringBuilder();

                // Lines accumulate until one ends with ";", e.g. "INSERT ... (" followed by
                // "...);" runs as one newline-joined statement.
                while ((line = reader.readLine()) != null) {
                    // Only lines whose first characters are "--" are skipped, because the check
                    // uses the untrimmed line.
                    if (line.trim().isEmpty() || line.startsWith("--")) {
                        continue;
                    }

                    sqlBuilder.append(line).append("\n");

                    // 遇到分号，执行完整语句
                    if (line.trim().endsWith(";")) {
                        String fullSql = sqlBuilder.toString().trim();

                        // 2. 检测是否是不能在事务中执行的命令 (VACUUM / ANALYZE)
                        if (isNonTransactionalCommand(fullSql)) {
                            // 先提交之前的事务
                            conn.commit();
                            // 切换为自动提交，执行命令，然后切回手动
                            conn.setAutoCommit(true);
                            // PostgreSQL refuses VACUUM inside a transaction block, so pending
                            // work is committed first and autocommit is enabled just for this
                            // statement.
                            stmt.execute(fullSql);
                            // Restores manual mode so the following statements are grouped into
                            // the next transaction.
                            conn.setAutoCommit(false);
                        } else {
                            stmt.execute(fullSql);
                        }
                        // Clears the buffer so the next statement starts empty.
                        sqlBuilder.setLength(0);
                    }
                }

                // Trailing text with no closing semicolon is still executed.
                if (sqlBuilder.length() > 0) {
                    stmt.execute(sqlBuilder.toString());
                }
            }

            // 3. 收尾提交
            conn.commit();
        }
    }

    /**
     * 判断是否必须使用 AutoCommit 模式执行的命令
     */
    private boolean isNonTransactionalCommand(String sql) {
        // 将 SQL 转大写进行判断
        String upperSql = sql.toUpperCase();

        // VACUUM / ANALYZE 命令
        if (upperSql.startsWith("VACUUM") || upperSql.startsWith("ANALYZE")) {
            // Matches by prefix on the upper-cased text, so "analyze dem;" also returns true.
            return true;
        }

        return  false;
    }

    /**
     * 删除临时文件
     */
    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                // Only logs, so a failed delete in the finally block never hides the original
                // import error.
                log.warn("无法删除临时文件: {}", file.getAbsolutePath());
            }
        }
    }

    /**
     * The JdbcTemplate is injected through the constructor.
     */
    public SystemService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
