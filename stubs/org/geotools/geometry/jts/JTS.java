/*
 * GeoTools 替身（stand-in）：GeoTools 不在本项目可用的仓库中，
 * 本类只提供 TransformUtil 调用的成员，坐标由 Apache SIS 的 MathTransform 转换。
 */
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.Coordinate;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * JTS 坐标转换工具（GeoTools 替身）
 */
public final class JTS {

    private JTS() {
    }

    /**
     * 用给定的转换把 source 转换到 dest
     *
     * @return 转换后的坐标 dest
     */
    public static Coordinate transform(Coordinate source, Coordinate dest, MathTransform transform)
            throws TransformException {
        double[] point = {source.x, source.y, source.getZ()};
        double[] result = new double[transform.getTargetDimensions()];
        transform.transform(point, 0, result, 0, 1);
        dest.x = result[0];
        dest.y = result[1];
        return dest;
    }
}
