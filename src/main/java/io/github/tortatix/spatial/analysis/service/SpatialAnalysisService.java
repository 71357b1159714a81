/*
 * Runs terrain analyses against a PostGIS raster table named dem and returns what the database
 * builds, which is mostly a GeoJSON FeatureCollection. Each public method writes the JTS geometry
 * from its DTO as a string with the shared ObjectMapper. It binds that string, plus any number the
 * DTO carries, into one SQL statement and runs it through the shared JdbcTemplate. The class keeps
 * no state beyond these two injected collaborators. The viewshed method differs from the rest: it
 * first looks for a database function named viewshed_dem and creates it from VIEW_SHED_FUNCTION
 * when it is absent, so the function is in place before the query that calls it runs.
 */
package io.github.tortatix.spatial.analysis.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.tortatix.spatial.analysis.dto.AreaElevationExtremeDTO;
import io.github.tortatix.spatial.analysis.dto.ContourQueryDTO;
import io.github.tortatix.spatial.analysis.dto.DigHoleDTO;
import io.github.tortatix.spatial.analysis.dto.SlopDTO;
import io.github.tortatix.spatial.analysis.dto.SlopeDirectionDTO;
import io.github.tortatix.spatial.analysis.dto.ViewFieldDTO;
import io.github.tortatix.spatial.analysis.dto.VisibilityDTO;

import lombok.SneakyThrows;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 空间分析服务类，提供各类空间分析功能
 * 
 * @details
 * 实现功能：
 * 1. 等高线分析：基于DEM数据生成指定区域内的等高线
 * 2. 区域高程极值分析：识别区域内的最高点和最低点
 * 3. 坡度分析：计算区域内的坡度分布
 * 4. 坡向分析：计算区域内的坡向分布
 * 5. 通视分析：判断两点间的视线是否被遮挡
 * 6. 可视域分析：分析从一点出发的可视范围
 * 7. 挖方分析：计算挖填方体积
 * 
 * 技术栈：
 * - PostgreSQL + PostGIS：空间数据库
 * - JDBC：数据库连接
 * - Jackson：JSON序列化
 * 
 * @注意事项
 * 1. 所有输入的几何数据必须使用EPSG:4326坐标系
 * 2. 返回的GeoJSON数据可直接用于前端地图展示
 * 3. 部分功能（如可视域分析）使用了PostgreSQL自定义函数
 */
@Service
public class SpatialAnalysisService {

  /**
   * Shared by every method, each of which logs one info line naming its analysis before doing any
   * work.
   */
  private static final Logger log = LoggerFactory.getLogger(SpatialAnalysisService.class);

  /**
   * Runs every statement in this class; values are bound to the ? placeholders strictly in the
   * order they appear in the SQL text.
   */
  private final JdbcTemplate jdbcTemplate;

  /**
   * Turns the DTO geometries into strings that the SQL hands to ST_GeomFromGeoJSON, so the
   * injected mapper has to write JTS Point and Polygon values as GeoJSON.
   */
  private final ObjectMapper objectMapper;

  /**
   * Source of viewshed_dem. It rejects a center whose SRID is not 4326 and takes the observer
   * height from the point's Z, or from the DEM when Z is NULL or 0. The step is radius/100 with a
   * floor of 1 m, so a radius of 150 gives 1.5 m and a radius of 50 gives 1 m. The ray angles are
   * start_angle + i*fov/rays for i in 0..rays; with 72 rays over 360 that is every 5°, giving 73
   * directions. On each ray, the vertex is the farthest sample whose atan2(dz, d) beats every
   * earlier sample, and NULL cells are skipped. Fewer than 3 vertices, or a ring that fails to
   * build, returns NULL.
   */
  private static final String VIEW_SHED_FUNCTION = "CREATE OR REPLACE FUNCTION viewshed_dem(\n" +
      "    center geometry,          -- 观察点 (SRID 4326，若不带高程则从DEM提取)\n" +
      "    dem raster,               -- DEM栅格 (与center同SRID，波段1为高程)\n" +
      "    radius numeric DEFAULT 150, -- 分析半径（米）\n" +
      "    rays integer DEFAULT 36,    -- 射线条数（方向采样密度）\n" +
      "    heading integer DEFAULT 0,  -- 朝向角度（度，正东为0，逆时针增加）\n" +
      "    fov integer DEFAULT 360     -- 视场角（度，360表示全方向）\n" +
      ") RETURNS geometry AS $$\n" +
      "DECLARE\n" +
      "    srid integer;\n" +
      "    center_geom geometry;\n" +
      "    center_z numeric;\n" +
      "    step numeric;               -- 采样步长（米）\n" +
      "    start_angle numeric;\n" +
      "    arc numeric;\n" +
      "    i integer;\n" +
      "    angle numeric;\n" +
      "    point_geom geometry;\n" +
      "    point_z numeric;\n" +
      "    d numeric;\n" +
      "    max_angle numeric;\n" +
      "    last_visible_geom geometry;\n" +
      "    points_geom geometry[] := '{}';\n" +
      "    geomout geometry;\n" +
      "BEGIN\n" +
      "    -- 检查SRID\n" +
      "    srid := ST_SRID(center);\n" +
      "    IF srid != 4326 THEN\n" +
      "        RAISE EXCEPTION 'Center point SRID must be 4326 (WGS84)';\n" +
      "    END IF;\n\n" +
      "    -- 获取观察点高程（若输入点无Z，则从DEM提取）\n" +
      "    IF ST_Z(center) IS NULL OR ST_Z(center) = 0 THEN\n" +
      "        center_z := ST_Value(dem, 1, center);\n" +
      "        IF center_z IS NULL THEN\n" +
      "            RAISE EXCEPTION 'Cannot get elevation at center point from DEM';\n" +
      "        END IF;\n" +
      "        center_geom := ST_SetSRID(ST_MakePoint(ST_X(center), ST_Y(center), center_z), srid);\n" +
      "    ELSE\n" +
      "        center_geom := center;\n" +
      "        center_z := ST_Z(center);\n" +
      "    END IF;\n\n" +
      "    -- 采样步长：半径/100，至少1米（可根据精度需求调整）\n" +
      "    step := radius / 100.0;\n" +
      "    IF step < 1 THEN step := 1; END IF;\n\n" +
      "    -- 计算射线角度范围\n" +
      "    IF fov = 360 THEN\n" +
      "        start_angle := 0;\n" +
      "    ELSE\n" +
      "        start_angle := heading - fov/2.0;\n" +
      "    END IF;\n" +
      "    arc := fov::numeric / rays::numeric;\n\n" +
      "    -- 若视场角不足360，先添加中心点作为多边形起点\n" +
      "    IF fov != 360 THEN\n" +
      "        points_geom := array_append(points_geom, center_geom);\n" +
      "    END IF;\n\n" +
      "    -- 遍历每条射线（包括首尾，当fov=360时首尾方向相同，用于闭合）\n" +
      "    FOR i IN 0..rays LOOP\n" +
      "        angle := start_angle + i * arc;\n" +
      "        max_angle := -1e10;               -- 初始最大仰角为负无穷\n" +
      "        last_visible_geom := center_geom; -- 默认可见距离0\n" +
      "        d := 0;\n\n" +
      "        <<ray_loop>>\n" +
      "        WHILE d < radius LOOP\n" +
      "            d := d + step;\n" +
      "            IF d > radius THEN d := radius; END IF; -- 确保最后一个点精确到半径\n" +
      "            -- 沿方向投影得到采样点\n" +
      "            point_geom := ST_Project(center_geom::geography, d, radians(angle))::geometry;\n" +
      "            point_geom := ST_SetSRID(point_geom, srid);\n" +
      "            point_z := ST_Value(dem, 1, point_geom);\n" +
      "            IF point_z IS NULL THEN\n" +
      "                CONTINUE; -- 无数据点跳过（可改为假设可见，此处保守跳过）\n" +
      "            END IF;\n" +
      "            -- 计算该点相对于观察点的仰角\n" +
      "            DECLARE\n" +
      "                elev_angle numeric;\n" +
      "            BEGIN\n" +
      "                elev_angle := atan2(point_z - center_z, d);\n" +
      "                IF elev_angle > max_angle THEN\n" +
      "                    max_angle := elev_angle;\n" +
      "                    last_visible_geom := point_geom; -- 更新最远可见点\n" +
      "                END IF;\n" +
      "            END;\n" +
      "        END LOOP ray_loop;\n\n" +
      "        points_geom := array_append(points_geom, last_visible_geom);\n" +
      "    END LOOP;\n\n" +
      "    -- 闭合多边形\n" +
      "    IF fov = 360 THEN\n" +
      "        -- 若首尾点不同，添加首点闭合\n" +
      "        IF NOT ST_Equals(points_geom[1], points_geom[array_length(points_geom,1)]) THEN\n" +
      "            points_geom := array_append(points_geom, points_geom[1]);\n" +
      "        END IF;\n" +
      "    ELSE\n" +
      "        -- 视场角不足360，添加中心点作为终点闭合\n" +
      "        points_geom := array_append(points_geom, center_geom);\n" +
      "    END IF;\n\n" +
      "    -- 构建多边形\n" +
      "    IF array_length(points_geom, 1) < 3 THEN\n" +
      "        RETURN NULL;\n" +
      "    END IF;\n\n" +
      "    BEGIN\n" +
      "        WITH points_ordered AS (\n" +
      "            SELECT unnest(points_geom) AS geom\n" +
      "        )\n" +
      "        SELECT ST_MakePolygon(ST_MakeLine(geom)) INTO geomout\n" +
      "        FROM points_ordered;\n" +
      "    EXCEPTION WHEN OTHERS THEN\n" +
      "        RAISE WARNING 'Failed to build polygon: %', SQLERRM;\n" +
      "        RETURN NULL;\n" +
      "    END;\n\n" +
      "    -- 确保几何有效\n" +
      "    IF geomout IS NOT NULL THEN\n" +
      "        geomout := ST_MakeValid(geomout);\n" +
      "    END IF;\n\n" +
      "    RETURN geomout;\n" +
      "END;\n" +
      "$$ LANGUAGE plpgsql IMMUTABLE;";

  /**
   * 等高线分析
   * 实现逻辑：调用ST_Contour生成等高线
   * 注意事项：
   * 1. 输入多边形必须使用EPSG:4326坐标系
   * 2. 返回的geometry字段需要前端解析GeoJSON
   */
  @SneakyThrows
  public Object contour(ContourQueryDTO contourQueryDTO){
    // The analysis steps are taken from the code below, since the Javadoc only lists them in
    // outline.
    log.info("等高线分析");
	  // The area must be a polygon; its coordinates are stamped as SRID 4326 in SQL regardless of
	  // what the GeoJSON states.
	  Polygon polygon = contourQueryDTO.getPolygon();
    String geoJson = objectMapper.writeValueAsString(polygon);
    // Passed as ST_Contour's level interval in DEM height units, so 10 yields a line at every
    // multiple of 10 m.
    Double interval = contourQueryDTO.getInterval();
    // Each dem tile that intersects the polygon is contoured whole, without clipping, so lines run
    // to the tile edges. Because json_agg over no rows yields NULL, an area touching no tile still
    // returns one row, with features set to null.
    String sql =
	  "SELECT json_build_object(\n" +
      "    'type', 'FeatureCollection',\n" +
      "    'features', json_agg(\n" +
      "        json_build_object(\n" +
      "            'type', 'Feature',\n" +
      "            'geometry', ST_AsGeoJSON((contour).geom)::json,\n" +
      "            'properties', json_build_object(\n" +
      "                'elevation', (contour).value\n" +
      "            )\n" +
      "        )\n" +
      "    )\n" +
      ") AS featurecollection\n" +
      "FROM (\n" +
      "    SELECT \n" +
      "        st_contour(rast, 1, ?) AS contour\n" + 
      "    FROM dem\n" +
      "    WHERE ST_Intersects(\n" +
      "        rast,\n" +
      "        ST_SetSRID(\n" +
	  "            ST_GeomFromGeoJSON(?),\n" +
      "            4326\n" +
      "        )\n" +
      "    )\n" +
      ") AS sub;";
      // The interval is bound before the GeoJSON to match the placeholder order. The result is a
      // list holding one row map, whose featurecollection key holds the JSON.
      return jdbcTemplate.queryForList(sql, interval, geoJson);

  }

  /**
   * 区域高程极值分析
   * 实现逻辑：
   * 1. 提取区域内所有像素
   * 2. 筛选最小值和最大值对应的点
   * 3. 构建包含极值点的FeatureCollection
   */
  public Object areaElevationExtreme(AreaElevationExtremeDTO areaElevationExtremeDTO) throws JsonProcessingException {
    // Reports where the DEM reaches its lowest and highest values inside the polygon.
    log.info("区域高程极值分析");
	  Polygon polygon = areaElevationExtremeDTO.getPolygon();
    // Bound once; the area_of_interest CTE reuses the parsed geometry for both the tile filter and
    // the clip.
    String polygonGeoJson = objectMapper.writeValueAsString(polygon);
    // ST_Clip with crop TRUE cuts each tile to the polygon, and ST_PixelAsPoints with
    // exclude-nodata TRUE drops empty cells. Every pixel tied for the minimum or the maximum
    // becomes its own feature, so a flat floor can yield many points. When all values are equal,
    // the CASE tests the minimum first, so every point is labelled minimum.
    String sql=
      "WITH area_of_interest AS (\n" +
      "    SELECT \n" +
      "        ST_SetSRID(\n" +
	  "            ST_GeomFromGeoJSON(?),\n" +
      "            4326\n" +
      "        ) AS geom\n" +
      "),\n" +
      "-- 提取区域内所有像素值及其位置\n" +
      "pixel_values AS (\n" +
      "    SELECT \n" +
      "        (ST_PixelAsPoints(\n" +
      "            ST_Clip(rast, 1, (SELECT geom FROM area_of_interest), TRUE),\n" +
      "            1,\n" +
      "            TRUE\n" +
      "        )).*\n" +
      "    FROM dem\n" +
      "    WHERE ST_Intersects(rast, (SELECT geom FROM area_of_interest))\n" +
      "),\n" +
      "-- 获取最低点和最高点\n" +
      "min_max_points AS (\n" +
      "    SELECT \n" +
      "        geom,\n" +
      "        val AS elevation,\n" +
      "        CASE \n" +
      "            WHEN val = (SELECT MIN(val) FROM pixel_values) THEN 'minimum'\n" +
      "            WHEN val = (SELECT MAX(val) FROM pixel_values) THEN 'maximum'\n" +
      "        END AS point_type\n" +
      "    FROM pixel_values\n" +
      "    WHERE val = (SELECT MIN(val) FROM pixel_values)\n" +
      "       OR val = (SELECT MAX(val) FROM pixel_values)\n" +
      ")\n" +
      "-- 构建FeatureCollection\n" +
      "SELECT \n" +
      "    json_build_object(\n" +
      "        'type', 'FeatureCollection',\n" +
      "        'features', json_agg(\n" +
      "            json_build_object(\n" +
      "                'type', 'Feature',\n" +
      "                'geometry', ST_AsGeoJSON(geom)::json,\n" +
      "                'properties', json_build_object(\n" +
      "                    'elevation', elevation,\n" +
      "                    'point_type', point_type\n" +
      "                )\n" +
      "            )\n" +
      "        )\n" +
      "    ) AS featurecollection\n" +
      "FROM min_max_points;";
    // Returns a single row map; if no pixel survives, the features entry is null rather than an
    // empty array.
    return jdbcTemplate.queryForList(sql, polygonGeoJson);
  }

  /**
   * 坡度分析
   * 实现逻辑：调用ST_Slope函数计算坡度
   */
  public Object slope(SlopDTO slopDTO) throws JsonProcessingException {
    // Averages terrain slope over a 16 by 16 grid laid across the polygon's bounding box.
    log.info("坡度分析");
	  // Unlike the other methods, the polygon is serialized inline without being held in a local
	  // variable.
	  String polygonGeoJson = objectMapper.writeValueAsString(slopDTO.getPolygon());
    
    // The tiles are clipped to the polygon in 4326, unioned, and reprojected to 3857, so that
    // ST_Slope works in metres rather than degrees. The grid step is the 3857 box width or height
    // divided by 16; a box 1600 m wide gives 100 m cells, and cell (i, j) spans xmin+(j-1)*100 to
    // xmin+j*100. Cells with no data have a NULL mean and are dropped. The mean slope in each cell
    // is rounded to 2 decimals, and the cell is turned back into 4326 for output.
    String sql =
      "WITH \n" +
      "-- 1. 定义输入范围（保持 4326 用于初步筛选）\n" +
      "input_param AS (\n" +
      "    SELECT ST_SetSRID(ST_GeomFromGeoJSON(?), 4326) AS geom_4326\n" +
      "),\n" +
      "-- 2. 获取范围内的 DEM 瓦片，并立即裁切（减少内存占用）\n" +
      "clipped_tiles AS (\n" +
      "    SELECT ST_Clip(dem.rast, p.geom_4326, true) AS rast\n" +
      "    FROM dem, input_param p\n" +
      "    WHERE ST_Intersects(dem.rast, p.geom_4326)\n" +
      "),\n" +
      "-- 3. 合并裁切后的瓦片并转为 3857 投影（只转换必要的部分）\n" +
      "work_rast AS (\n" +
      "    SELECT ST_Transform(ST_Union(rast), 3857) AS rast\n" +
      "    FROM clipped_tiles\n" +
      "),\n" +
      "-- 4. 计算坡度（在投影坐标系下）\n" +
      "slope_rast AS (\n" +
      "    SELECT ST_Slope(rast, 1) AS rast FROM work_rast\n" +
      "),\n" +
      "-- 5. 动态生成格网参数（在 3857 下）\n" +
      "grid_meta AS (\n" +
      "    SELECT \n" +
      "        ST_Envelope(ST_Transform(geom_4326, 3857)) as env,\n" +
      "        ST_XMin(ST_Transform(geom_4326, 3857)) as xmin,\n" +
      "        ST_YMin(ST_Transform(geom_4326, 3857)) as ymin,\n" +
      "        (ST_XMax(ST_Transform(geom_4326, 3857)) - ST_XMin(ST_Transform(geom_4326, 3857)))/16.0 as step_x,\n" +
      "        (ST_YMax(ST_Transform(geom_4326, 3857)) - ST_YMin(ST_Transform(geom_4326, 3857)))/16.0 as step_y\n" +
      "    FROM input_param\n" +
      "),\n" +
      "-- 6. 生成格网并计算统计（利用交叉连接）\n" +
      "grid_stats AS (\n" +
      "    SELECT \n" +
      "        i, j,\n" +
      "        ST_Transform(cell, 4326) as cell_geojson,\n" +
      "        (ST_SummaryStats(ST_Clip(s.rast, cell, true))).mean as avg_slope\n" +
      "    FROM slope_rast s, grid_meta m,\n" +
      "    LATERAL (\n" +
      "        SELECT i, j, \n" +
      "        ST_MakeEnvelope(xmin + (j-1)*step_x, ymin + (i-1)*step_y, xmin + j*step_x, ymin + i*step_y, 3857) as cell\n" +
      "        FROM generate_series(1,16) i, generate_series(1,16) j\n" +
      "    ) AS grid\n" +
      ")\n" +
      "-- 7. 最终聚合为 FeatureCollection\n" +
      "SELECT json_build_object(\n" +
      "    'type', 'FeatureCollection',\n" +
      "    'features', json_agg(\n" +
      "        json_build_object(\n" +
      "            'type', 'Feature',\n" +
      "            'geometry', ST_AsGeoJSON(cell_geojson)::json,\n" +
      "            'properties', json_build_object('row', i, 'col', j, 'slope', ROUND(avg_slope::numeric, 2))\n" +
      "        )\n" +
      "    )\n" +
      ") FROM grid_stats WHERE avg_slope IS NOT NULL;";

    // The only method that returns the JSON text itself as a String instead of a list of row maps.
    // queryForObject requires exactly one row, which this ungrouped aggregate always yields.
    return jdbcTemplate.queryForObject(sql, String.class, polygonGeoJson);
  }

  /**
   * 坡向分析
   * 实现逻辑：调用ST_Aspect函数计算坡向
   */
  public Object slopeDirection(SlopeDirectionDTO dto) throws JsonProcessingException {
    // Averages terrain aspect over a 4 by 4 grid laid across the polygon's bounding box.
    log.info("坡向分析");
	  Polygon polygon = dto.getPolygon();
    // The grid is cut in degrees, so a box 0.04° wide gives cells 0.01° wide.
    String polygonGeoJson = objectMapper.writeValueAsString(polygon);
    
    // The grid stays in 4326 and is not reprojected. Every tile meeting the bounding box is
    // unioned whole, without clipping, before ST_Aspect runs. As a result, cells inside the box
    // but outside the polygon still get values. Each cell clip and summary excludes nodata pixels,
    // and cells left with a NULL mean are removed by the final WHERE.
    String sql =
      "WITH \n" +
      "-- 1. 解析输入GeoJSON多边形，并获取其外包矩形\n" +
      "input_geom AS (\n" +
      "    SELECT \n" +
      "        ST_SetSRID(\n" +
	  "            ST_GeomFromGeoJSON(?),\n" +
      "            4326\n" +
      "        ) AS geom\n" +
      "),\n" +
      "bounds AS (\n" +
      "    SELECT \n" +
      "        ST_Envelope(geom) AS envelope,\n" +
      "        geom\n" +
      "    FROM input_geom\n" +
      "),\n" +
      "\n" +
      "-- 2. 生成4x4网格（基于外包矩形）\n" +
      "grid_4x4 AS (\n" +
      "    SELECT \n" +
      "        i AS row,\n" +
      "        j AS col,\n" +
      "        ST_MakeEnvelope(\n" +
      "            xmin + (j-1)*stepx,\n" +
      "            ymin + (i-1)*stepy,\n" +
      "            xmin + j*stepx,\n" +
      "            ymin + i*stepy,\n" +
      "            4326\n" +
      "        ) AS cell_geom\n" +
      "    FROM bounds,\n" +
      "         generate_series(1,4) AS i,\n" +
      "         generate_series(1,4) AS j,\n" +
      "         LATERAL (SELECT \n" +
      "                    ST_XMin(envelope) AS xmin,\n" +
      "                    ST_XMax(envelope) AS xmax,\n" +
      "                    ST_YMin(envelope) AS ymin,\n" +
      "                    ST_YMax(envelope) AS ymax\n" +
      "                 ) AS b,\n" +
      "         LATERAL (SELECT \n" +
      "                    (xmax - xmin) / 4.0 AS stepx,\n" +
      "                    (ymax - ymin) / 4.0 AS stepy\n" +
      "                 ) AS steps\n" +
      "),\n" +
      "\n" +
      "-- 3. 合并与外包矩形相交的所有DEM瓦片，并计算坡向栅格\n" +
      "aspect_rast AS (\n" +
      "    SELECT \n" +
      "        ST_Aspect(ST_Union(rast), 1) AS rast\n" +
      "    FROM dem, bounds\n" +
      "    WHERE ST_Intersects(rast, bounds.envelope)\n" +
      "),\n" +
      "\n" +
      "-- 4. 对每个网格裁剪坡向栅格，计算平均坡向\n" +
      "cell_stats AS (\n" +
      "    SELECT \n" +
      "        grid.row,\n" +
      "        grid.col,\n" +
      "        grid.cell_geom,\n" +
      "        (ST_SummaryStats(\n" +
      "            ST_Clip(aspect_rast.rast, 1, grid.cell_geom, TRUE),\n" +
      "            1, TRUE\n" +
      "        )).mean AS avg_aspect\n" +
      "    FROM grid_4x4 grid\n" +
      "    CROSS JOIN aspect_rast\n" +
      "    WHERE aspect_rast.rast IS NOT NULL\n" +
      ")\n" +
      "\n" +
      "-- 5. 构建FeatureCollection\n" +
      "SELECT \n" +
      "    json_build_object(\n" +
      "        'type', 'FeatureCollection',\n" +
      "        'features', json_agg(\n" +
      "            json_build_object(\n" +
      "                'type', 'Feature',\n" +
      "                'geometry', ST_AsGeoJSON(cell_geom)::json,\n" +
      "                'properties', json_build_object(\n" +
      "                    'row', row,\n" +
      "                    'col', col,\n" +
      "                    'avg_aspect', ROUND(avg_aspect::numeric, 2)\n" +
      "                )\n" +
      "            )\n" +
      "        )\n" +
      "    ) AS featurecollection\n" +
      "FROM cell_stats\n" +
      "WHERE avg_aspect IS NOT NULL;";

    // Returns one row map whose featurecollection entry holds up to 16 cell features.
    return jdbcTemplate.queryForList(sql, polygonGeoJson);
  }

  /**
   * 通视分析
   * 实现逻辑：
   * 1. 解析输入的两个点GeoJSON
   * 2. 三维线与DEM高程相比，输出可视与不可视结果
   * 3. 返回带可见性的线段集合
   */
  public Object visibility(VisibilityDTO dto) throws JsonProcessingException {
    // Splits the sight line from point1 to point2 into short segments, each labelled visible or
    // hidden.
    log.info("通视分析");
	  // point1 is the observer; its Z is the height the sight line starts from.
	  Point point1 = dto.getPoint1();
    String point1GeoJson = objectMapper.writeValueAsString(point1);
	  // point2 is the target; the sight height is interpolated linearly from point1's Z to this
	  // point's Z.
	  Point point2 = dto.getPoint2();
    String point2GeoJson = objectMapper.writeValueAsString(point2);

    // Both points need Z values. ST_Z of a 2D point is NULL, which makes every sight_z NULL, so
    // the obstruction test never evaluates true and every segment is reported visible. The sample
    // count is CEIL(3D length / 10) + 1, with a minimum of 2, the length taken in EPSG:3857 metres
    // so that samples lie at most 10 m apart. A length of 25 gives 4 points at t =
    // 0, 1/3, 2/3 and 1, and 3 segments. Each segment takes its flag from its start point, so the
    // target's own flag never appears in the output. Where DEM tiles overlap, LIMIT 1 takes
    // whichever tile comes first.
    String sql ="WITH \n" +
      "-- 1. 解析输入的两个点GeoJSON（观察点O，目标点T）\n" +
      "input_points AS (\n" +
      "    SELECT \n" +
      "        ST_SetSRID(ST_GeomFromGeoJSON(?), 4326) AS o_geom,\n" +
      "        ST_SetSRID(ST_GeomFromGeoJSON(?), 4326) AS t_geom\n" +
      "),\n" +
      "-- 提取二维点和高程\n" +
      "points_2d AS (\n" +
      "    SELECT \n" +
      "        ST_Force2D(o_geom) AS o_2d,\n" +
      "        ST_Force2D(t_geom) AS t_2d,\n" +
      "        ST_Z(o_geom) AS o_z,\n" +
      "        ST_Z(t_geom) AS t_z,\n" +
      "        ST_MakeLine(o_geom, t_geom) AS line_3d\n" +
      "    FROM input_points\n" +
      "),\n" +
      "-- 计算三维视线长度和采样点数量（步长不超过10米）\n" +
      "line_info AS (\n" +
      "    SELECT \n" +
      "        *,\n" +
      "        ST_3DLength(ST_Transform(line_3d, 3857)) AS len_3d,\n" +
      "        GREATEST(CEIL(ST_3DLength(ST_Transform(line_3d, 3857)) / 10.0)::int, 1) + 1 AS num_points,  -- 至少2个点\n" +
      "        ST_MakeLine(o_2d, t_2d) AS line_2d   -- 二维线用于平面插值\n" +
      "    FROM points_2d\n" +
      "),\n" +
      "-- 生成索引序列\n" +
      "idx_series AS (\n" +
      "    SELECT generate_series(0, num_points - 1) AS idx\n" +
      "    FROM line_info\n" +
      "),\n" +
      "-- 计算每个采样点的比例t\n" +
      "t_series AS (\n" +
      "    SELECT \n" +
      "        idx,\n" +
      "        idx * 1.0 / (num_points - 1) AS t\n" +
      "    FROM idx_series, line_info\n" +
      "),\n" +
      "-- 计算每个采样点的平面位置和视线高程\n" +
      "sample_points AS (\n" +
      "    SELECT \n" +
      "        t,\n" +
      "        ST_LineInterpolatePoint(line_2d, t) AS pt_2d,\n" +
      "        o_z + (t_z - o_z) * t AS sight_z\n" +
      "    FROM t_series, line_info\n" +
      "),\n" +
      "-- 从DEM获取地表高程（每个点取相交的第一个栅格值）\n" +
      "sample_with_dem AS (\n" +
      "    SELECT \n" +
      "        s.t,\n" +
      "        s.pt_2d,\n" +
      "        s.sight_z,\n" +
      "        (SELECT ST_Value(rast, 1, s.pt_2d) \n" +
      "         FROM dem \n" +
      "         WHERE ST_Intersects(rast, s.pt_2d) \n" +
      "         LIMIT 1) AS dem_z\n" +
      "    FROM sample_points s\n" +
      "),\n" +
      "-- 判断遮挡（地表高程 > 视线高程 + 0.1米容差）\n" +
      "visibility_flag AS (\n" +
      "    SELECT \n" +
      "        t,\n" +
      "        pt_2d,\n" +
      "        sight_z,\n" +
      "        dem_z,\n" +
      "        CASE \n" +
      "            WHEN dem_z IS NULL THEN FALSE      -- 无数据区域视为可见\n" +
      "            WHEN dem_z > sight_z + 0.1 THEN TRUE\n" +
      "            ELSE FALSE\n" +
      "        END AS is_obstructed\n" +
      "    FROM sample_with_dem\n" +
      "),\n" +
      "-- 按t排序获得有序列表\n" +
      "ordered_points AS (\n" +
      "    SELECT \n" +
      "        t,\n" +
      "        pt_2d,\n" +
      "        sight_z,\n" +
      "        is_obstructed,\n" +
      "        ROW_NUMBER() OVER (ORDER BY t) AS rn\n" +
      "    FROM visibility_flag\n" +
      "),\n" +
      "-- 生成相邻点对线段（从每个点到下一个点）\n" +
      "segments_from_pairs AS (\n" +
      "    SELECT \n" +
      "        a.is_obstructed AS is_obstructed,\n" +
      "        ST_MakeLine(\n" +
      "            ST_MakePoint(ST_X(a.pt_2d), ST_Y(a.pt_2d), a.sight_z),\n" +
      "            ST_MakePoint(ST_X(b.pt_2d), ST_Y(b.pt_2d), b.sight_z)\n" +
      "        ) AS line_geom\n" +
      "    FROM ordered_points a\n" +
      "    JOIN ordered_points b ON a.rn + 1 = b.rn\n" +
      ")\n" +
      "-- 输出GeoJSON FeatureCollection\n" +
      "SELECT \n" +
      "    json_build_object(\n" +
      "        'type', 'FeatureCollection',\n" +
      "        'features', json_agg(\n" +
      "            json_build_object(\n" +
      "                'type', 'Feature',\n" +
      "                'geometry', ST_AsGeoJSON(line_geom)::json,\n" +
      "                'properties', json_build_object(\n" +
      "                    'visibility', CASE WHEN is_obstructed THEN 'hidden' ELSE 'visible' END\n" +
      "                )\n" +
      "            )\n" +
      "        )\n" +
      "    ) AS featurecollection\n" +
      "FROM segments_from_pairs;";

    // The observer is bound before the target. A sample counts as hidden only when the ground
    // rises more than 0.1 m above the sight line, so with a sight height of 100 m, ground at
    // 100.05 m stays visible and ground at 100.2 m is hidden. The segment Z values are sight-line
    // heights, not terrain heights.
    return jdbcTemplate.queryForList(sql, point1GeoJson, point2GeoJson);
  }

  /**
   * 可视域分析
   * 实现逻辑：
   * 1. 调用自定义viewshed_dem函数
   * 2. 指定分析半径和方向参数
   * 
   * 注意事项：
   * 1. viewshed_dem函数不存在时自动创建
   */
  public Object viewField(ViewFieldDTO dto) throws JsonProcessingException {
    // Builds the area visible from one point by running the viewshed_dem database function.
    log.info("可视域分析");
	  // The lookup matches on the function name alone, across all schemas and argument lists, so
	  // any function already named viewshed_dem stops creation.
	  boolean exists = jdbcTemplate.queryForObject("SELECT EXISTS(SELECT 1 FROM pg_proc WHERE proname = 'viewshed_dem')", Boolean.class);
    if (!exists) {
        // Runs only on first use; CREATE OR REPLACE also makes a concurrent second creation
        // harmless.
        jdbcTemplate.execute(VIEW_SHED_FUNCTION);
    }
    // A point with a nonzero Z sets the observer height directly; a 2D point puts the observer at
    // the DEM surface.
    String geoJson = objectMapper.writeValueAsString(dto.getPoint());
    // The int cast drops any fraction, so a radius of 150.9 becomes 150 m.
    int radius = (int)dto.getRadius();
    // Only one tile meeting the observer is passed in (LIMIT 1), so samples beyond that tile read
    // NULL and are skipped. The rays, heading and fov are fixed at 72, 90 and 360, and with fov
    // 360 the function starts at angle 0. st_asgeojson writes up to 11 decimal digits with option
    // 0.
    String sql = 
      "SELECT st_asgeojson(viewshed_dem(\n" +
      "    ST_SetSRID(st_geomfromgeojson(?), 4326),  -- 观察点（带高程）\n" +
      "    (SELECT rast FROM dem WHERE ST_Intersects(rast, ST_SetSRID(st_geomfromgeojson(?), 4326)) LIMIT 1), -- DEM栅格\n" +
      "    ?,   -- 半径500米\n" +
      "    72,    -- 72条射线（5°间隔）\n" +
      "    90,    -- 朝向正北？注意heading定义为正东0°，故90°为正北\n" +
      "    360    -- 视角120°\n" +
      "),11,0);";

    // The GeoJSON is bound twice, once for the observer and once for selecting the tile, followed
    // by the radius. The single row holds NULL when the function returns NULL.
    return jdbcTemplate.queryForList(sql, geoJson, geoJson, radius);
  }

  /**
   * 挖方分析
   * 实现逻辑：
   * 1. 解析输入的多边形区域和目标高程
   * 2. 计算每个像素相对于目标高程的挖填方体积
   * 3. 汇总计算总挖方量和总填方量
   */
  @SneakyThrows
  public Object digHole(DigHoleDTO dto) {
    // Totals the earth to remove or add so that the DEM inside the area levels out at a target
    // height.
    log.info("挖方分析");
	  Polygon polygon = dto.getPolygon();
    String geojson = objectMapper.writeValueAsString(polygon);
    // The target height is in DEM units. A null value compares as NULL in SQL, so every pixel
    // falls to type none and both totals come out 0.
    Double altitude = dto.getAltitude();
    // The pixels come from every tile that intersects the polygon, taken whole and not clipped to
    // it. Each pixel's volume is the height difference times its geodesic area: at a 900 m² pixel,
    // a value of 105 against a target of 100 adds 4500 m³ of cut, and a value of 98 adds 1800 m³
    // of fill. The output is a single feature, the input polygon, carrying both totals; COALESCE
    // turns a missing sum into 0.
    String sql =
      "WITH \n" +
      "-- 1. 解析输入多边形GeoJSON（示例，请替换为实际GeoJSON）\n" +
      "input_geom AS (\n" +
      "    SELECT \n" +
      "        ST_SetSRID(\n" +
	  "            ST_GeomFromGeoJSON(?),\n" +
      "            4326\n" +
      "        ) AS geom\n" +
      "),\n" +
      "-- 2. 设置目标高程（单位：米，与DEM一致）\n" +
      "target_elev AS (\n" +
      "    SELECT ?::double precision AS target\n" +
      "),\n" +
      "-- 3. 获取与多边形相交的DEM栅格的所有像素（转为多边形）\n" +
      "pixels AS (\n" +
      "    SELECT (ST_PixelAsPolygons(rast, 1)).*  -- 返回geom, val\n" +
      "    FROM dem, input_geom\n" +
      "    WHERE ST_Intersects(rast, input_geom.geom)\n" +
      "),\n" +
      "-- 4. 计算每个像素的挖填方量（立方米）\n" +
      "pixel_volumes AS (\n" +
      "    SELECT \n" +
      "        val AS dem_elev,\n" +
      "        ST_Area(geom::geography) AS area_sqm,          -- 像素面积（平方米，基于地理坐标自动计算）\n" +
      "        target,\n" +
      "        CASE \n" +
      "            WHEN val > target THEN (val - target) * ST_Area(geom::geography)  -- 挖方\n" +
      "            WHEN val < target THEN (target - val) * ST_Area(geom::geography)  -- 填方\n" +
      "            ELSE 0\n" +
      "        END AS volume,\n" +
      "        CASE \n" +
      "            WHEN val > target THEN 'cut'\n" +
      "            WHEN val < target THEN 'fill'\n" +
      "            ELSE 'none'\n" +
      "        END AS type\n" +
      "    FROM pixels, target_elev\n" +
      "    WHERE val IS NOT NULL   -- 排除无数据像素\n" +
      ")\n" +
      "-- 5. 汇总挖填方总量，并构造FeatureCollection（包含输入多边形，属性含总量）\n" +
      "SELECT \n" +
      "    json_build_object(\n" +
      "        'type', 'FeatureCollection',\n" +
      "        'features', json_agg(\n" +
      "            json_build_object(\n" +
      "                'type', 'Feature',\n" +
      "                'geometry', ST_AsGeoJSON(input_geom.geom)::json,\n" +
      "                'properties', json_build_object(\n" +
      "                    'cut_volume', COALESCE(cut_sum, 0),   -- 总挖方（立方米）\n" +
      "                    'fill_volume', COALESCE(fill_sum, 0)  -- 总填方（立方米）\n" +
      "                )\n" +
      "            )\n" +
      "        )\n" +
      "    ) AS featurecollection\n" +
      "FROM input_geom,\n" +
      "    (SELECT \n" +
      "         SUM(volume) FILTER (WHERE type = 'cut') AS cut_sum,\n" +
      "         SUM(volume) FILTER (WHERE type = 'fill') AS fill_sum\n" +
      "     FROM pixel_volumes) AS sums;";
  
    // The polygon is bound before the altitude, matching the placeholder order.
    return jdbcTemplate.queryForList(sql, geojson, altitude);
    
  }

  /**
   * Constructor injection: Spring supplies both beans, and the final fields keep them fixed for
   * the life of the service.
   */
  public SpatialAnalysisService(JdbcTemplate jdbcTemplate, ObjectMapper objectMapper) {
    this.jdbcTemplate = jdbcTemplate;
    this.objectMapper = objectMapper;
  }
}
