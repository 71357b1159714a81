/*
 * Computes local plane coordinates from longitudes and latitudes. lonLatToEPSG4526 projects a
 * point from EPSG:4490 to EPSG:4526 with GeoTools, rotateAroundOrigin rotates a plane point by an
 * angle in radians, and printCoord writes x and y to standard output. main chains them: it
 * projects a reference point and a target point, subtracts the reference point to get an offset,
 * and rotates that offset.
 */
package io.github.tortatix.spatial.analysis.util;

import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/**
 * 坐标转换工具类
 *
 */
public class TransformUtil {

    /**
     * 将经纬度坐标(EPSG:4490)转换为EPSG:4526坐标系
     * @param coordinate 经纬度坐标
     * @return 转换后的平面坐标
     */
    public static Coordinate lonLatToEPSG4526(Coordinate coordinate) throws Exception {
        // 定义源坐标系为 EPSG:4490 (CGCS2000经纬度)
        CoordinateReferenceSystem sourceCRS = CRS.decode("EPSG:4490", true);

        // 定义目标坐标系为 EPSG:4526 (平面坐标系)
        CoordinateReferenceSystem targetCRS = CRS.decode("EPSG:4526", true);

        // 创建转换对象
        MathTransform transform = CRS.findMathTransform(sourceCRS, targetCRS);

        // 定义待转换的坐标点
        Coordinate sourceCoord = new Coordinate(coordinate.getX(), coordinate.getY());  // 经度，纬度

        // 进行坐标转换
        Coordinate targetCoord = new Coordinate();
        // With longitude-first decoding, x is read as longitude and y as latitude; both CRSs and
        // the transform are rebuilt on every call.
        JTS.transform(sourceCoord, targetCoord, transform);
        // Copies only x and y into a new two-dimensional coordinate.
        return new Coordinate(targetCoord.x,targetCoord.y);
    }

    /**
     * 绕直角坐标系原点旋转坐标
     *
     * @param coord     原始坐标
     * @param angleRad  旋转角度（弧度值）
     * @return 旋转后的坐标 (x, y)
     */
    public static Coordinate rotateAroundOrigin(Coordinate coord, double angleRad) {
        // 计算旋转后的坐标
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);

        // 旋转公式
        double x= coord.x * cos + coord.y *sin;
        // Rotates the point clockwise, e.g. (1, 0) with angle π/2 gives (0, -1).
        double y = coord.y * cos  -  coord.x * sin;

        return new Coordinate(x, y);
    }

    /**
     * 输出坐标
     * @param coordinate 待输出的坐标
     */
    public static void printCoord(Coordinate coordinate){
        System.out.println("x: "+coordinate.x+",y: "+coordinate.y);
    }

    public static void main(String[] args) throws Exception {
        // Read as radians by rotateAroundOrigin.
        double roateRad=0.2067d;
        System.out.println("旋转角："+roateRad);
        Coordinate originCoordBL=new Coordinate(113.03707012,28.27210186);
        System.out.println("原点经纬度坐标：");
        printCoord(originCoordBL);
        Coordinate originCoordXY=lonLatToEPSG4526(originCoordBL);
        Coordinate pointCoordBL=new Coordinate(113.03436789999999,28.2718664);
        System.out.println("目标点经纬度坐标：");
        printCoord(pointCoordBL);
        Coordinate pointCoordXY=lonLatToEPSG4526(pointCoordBL);
        // The offset makes the reference point the origin that the rotation turns around.
        Coordinate tempCoordXY=new Coordinate(pointCoordXY.x-originCoordXY.x,pointCoordXY.y- originCoordXY.y);
        Coordinate posCoordXY=rotateAroundOrigin(tempCoordXY,roateRad);
        System.out.println("目标点的工程坐标：");
        printCoord(posCoordXY);

    }

}
