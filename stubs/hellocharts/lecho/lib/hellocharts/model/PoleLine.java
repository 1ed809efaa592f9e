/*
 * Stand-in (stubs/): the movable pole marker of the trace charts. The app was written against a
 * build of hellocharts that had this class; the served hellocharts-library 1.5.8 has none, so this
 * small replacement hands on to the served Line: a vertical line of two points at x = position,
 * from the bottom to the top of the trace it is drawn over (see PoleLineChartData.setPole).
 */
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class PoleLine extends Line {

    /** The pole's x position, in samples of the trace. */
    public int position;

    private final PointValue bottom = new PointValue();
    private final PointValue top = new PointValue();

    public PoleLine() {
        List<PointValue> values = new ArrayList<>();
        values.add(bottom);
        values.add(top);
        setValues(values);
        setHasPoints(false);
    }

    public void setPosition(int position) {
        this.position = position;
        bottom.set(position, bottom.getY());
        top.set(position, top.getY());
    }

    /** Moves the pole by the given number of samples. */
    public void move(int samples) {
        setPosition(position + samples);
    }

    void setSpan(float low, float high) {
        bottom.set(position, low);
        top.set(position, high);
    }
}
