/*
 * Stand-in (stubs/): LineChartData with the pole setter that the missing hellocharts build had.
 * The pole spans the values of the lines already set and is drawn after them.
 */
package lecho.lib.hellocharts.model;

public class PoleLineChartData extends LineChartData {

    public void setPole(PoleLine pole) {
        float low = Float.MAX_VALUE;
        float high = -Float.MAX_VALUE;
        for (Line line : getLines()) {
            for (PointValue value : line.getValues()) {
                low = Math.min(low, value.getY());
                high = Math.max(high, value.getY());
            }
        }
        if (low > high) {
            low = 0;
            high = 0;
        }
        pole.setSpan(low, high);
        getLines().add(pole);
    }
}
