/*
 * GeoTools 替身（stand-in）：GeoTools 不在本项目可用的仓库中，
 * 本类只提供 TransformUtil 调用的成员，工作交给 Apache SIS 完成。
 */
package org.geotools.referencing;

import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.util.FactoryException;

/**
 * 坐标参考系统的查找与转换（GeoTools 替身，委托 Apache SIS）
 */
public final class CRS {

    private CRS() {
    }

    /**
     * 按权威代码（如 EPSG:4490）解析坐标参考系统
     *
     * @param code             权威代码
     * @param longitudeFirst   为 true 时轴顺序为经度（东向）在前
     */
    public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst) throws FactoryException {
        CoordinateReferenceSystem crs = org.apache.sis.referencing.CRS.forCode(code);
        return longitudeFirst ? AbstractCRS.castOrCopy(crs).forConvention(AxesConvention.RIGHT_HANDED) : crs;
    }

    /**
     * 查找两个坐标参考系统之间的转换
     */
    public static MathTransform findMathTransform(CoordinateReferenceSystem sourceCRS,
                                                 CoordinateReferenceSystem targetCRS) throws FactoryException {
        return org.apache.sis.referencing.CRS.findOperation(sourceCRS, targetCRS, null).getMathTransform();
    }
}
