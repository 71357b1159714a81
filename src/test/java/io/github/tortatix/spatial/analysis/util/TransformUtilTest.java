/*
 * Checks two TransformUtil helpers: the conversion from EPSG:4490 longitude/latitude to EPSG:4526
 * against reference values within 1 cm, and rotation about the origin.
 */
package io.github.tortatix.spatial.analysis.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;

class TransformUtilTest {

    @Test
    void lonLatToEPSG4526MatchesGdaltransform() throws Exception {
        // gdaltransform -s_srs EPSG:4490 -t_srs EPSG:4526 给出的结果
        Coordinate xy = TransformUtil.lonLatToEPSG4526(new Coordinate(113.03707012, 28.27210186));
        assertThat(xy.x).isCloseTo(38405520.934, within(0.01));
        assertThat(xy.y).isCloseTo(3128972.595, within(0.01));
    }

    @Test
    void rotateAroundOriginTurnsClockwise() {
        // Turning (1, 0) by π/2 gives (0, −1), so a positive angle rotates clockwise; the 1e-12
        // tolerance absorbs floating-point error.
        Coordinate rotated = TransformUtil.rotateAroundOrigin(new Coordinate(1, 0), Math.PI / 2);
        assertThat(rotated.x).isCloseTo(0, within(1e-12));
        assertThat(rotated.y).isCloseTo(-1, within(1e-12));
    }
}
