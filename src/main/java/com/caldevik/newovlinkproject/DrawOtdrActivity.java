/*
 * Displays a downloaded trace as a line chart above its event table. onCreate takes the
 * EventDataFile from the intent, parses its header and reads its samples into the samples field,
 * and only then builds the chart and the table, since the builders read samples, spacing, point
 * count and events from that object. The chart's x coordinate is the sample index; point labels
 * give the distance in metres, and x axis labels give it in kilometres.
 */
package com.caldevik.newovlinkproject;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldevik.lfdproject.R;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Shows the trace that ParameterActivity downloaded (the EventDataFile in the "OTDR" extra) and its
 * event table. The table's header scrolls sideways in an ObserverHScrollView and every row's own
 * scroll view follows it; each row is an ObserverHScrollViewIntercept that hands its touches to
 * the header, so a sideways swipe on a row scrolls the whole table.
 */
public class DrawOtdrActivity extends AppCompatActivity {
    private LineChartView chartView;
    private ObserverHScrollView headScroll;
    private EventDataFile otdrData;
    /**
     * Sample values in trace order, filled in onCreate before any builder runs; each value's array
     * index is its x coordinate on the chart.
     */
    float[] samples;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_otdr);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        chartView = (LineChartView) findViewById(R.id.line_chart);
        otdrData = (EventDataFile) getIntent().getSerializableExtra("OTDR");
        otdrData.parseHeader();
        samples = otdrData.readSamples();
        // Both init methods come after readSamples, because buildLines and buildXAxis loop over
        // samples and a null array would throw.
        initChart();
        initEventTable();
    }

    void initChart() {
        // Zooming is horizontal only, up to 100 times, so distance can be magnified while the loss
        // scale stays put.
        chartView.setInteractive(true);
        chartView.setZoomType(ZoomType.HORIZONTAL);
        chartView.setMaxZoom(100f);
        LineChartData data = new LineChartData();
        data.setLines(buildLines());
        data.setValueLabelBackgroundEnabled(true);
        data.setAxisXBottom(buildXAxis());
        data.setAxisYLeft(buildYAxis());
        chartView.setLineChartData(data);
        // The copy keeps the library's computed top, while x is pinned to 0 to the point count and
        // the bottom to 0. For a file of 2000 points, x runs from 0 to 2000. Using the same
        // viewport as both current and maximum opens the chart fully zoomed out and stops panning
        // past those bounds.
        Viewport v = new Viewport(chartView.getMaximumViewport());
        v.left = 0;
        v.right = otdrData.getPointCount();
        v.bottom = 0;
        chartView.setCurrentViewport(v);
        chartView.setMaximumViewport(v);
    }

    /**
     * Builds one straight-segment line without point markers. Each point's label is index ×
     * spacing rounded to whole metres; for example, index 10 with spacing 1.5 gives "15m".
     */
    List<Line> buildLines() {
        List<PointValue> values = new ArrayList<>();
        float spacing = otdrData.getSpacing();
        for (int index = 0; index < samples.length; index++) {
            values.add(new PointValue(index, samples[index]).setLabel(Math.round(index * spacing) + "m"));
        }
        Line line = new Line(values);
        line.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        line.setCubic(false);
        line.setStrokeWidth(1);
        line.setHasPoints(false);
        List<Line> lines = new ArrayList<>();
        lines.add(line);
        return lines;
    }

    /**
     * Adds one axis value per sample, labelled in kilometres to one decimal: index × spacing / 100
     * is rounded, then divided by 10. With spacing 1.5, index 1234 gives 1851 / 100 = 18.51, which
     * rounds to 19 and shows as 1.9.
     */
    Axis buildXAxis() {
        List<AxisValue> axisValues = new ArrayList<>();
        float spacing = otdrData.getSpacing();
        for (int index = 0; index < samples.length; index++) {
            axisValues.add(new AxisValue(index).setLabel(String.valueOf(Math.round(index * spacing / 100) / 10f)));
        }
        Axis axis = new Axis();
        axis.setTextColor(ContextCompat.getColor(this, R.color.md_grey_700_color_code));
        axis.setName("距离（km）");
        axis.setTextSize(11);
        axis.setMaxLabelChars(7);
        axis.setValues(axisValues);
        axis.setHasLines(true);
        return axis;
    }

    /**
     * No explicit values are set, so the library chooses the loss ticks from the data.
     */
    Axis buildYAxis() {
        Axis axis = new Axis();
        axis.setName("损耗（dB）");
        axis.setTextSize(11);
        axis.setTextColor(ContextCompat.getColor(this, R.color.md_grey_700_color_code));
        return axis;
    }

    /**
     * Builds one row per event array, under header cells taken from the event_columns resource.
     * For each row, a listener on headScroll copies the header's horizontal offset to that row's
     * scroll view, which keeps the columns aligned.
     */
    void initEventTable() {
        headScroll = (ObserverHScrollView) findViewById(R.id.event_head_scroll);
        fillCells((LinearLayout) findViewById(R.id.event_head), getResources().getStringArray(R.array.event_columns));
        LinearLayout rows = (LinearLayout) findViewById(R.id.event_rows);
        for (Object[] event : otdrData.getEvents()) {
            // The row is inflated against rows so that it gets that parent's layout params, but it
            // is attached only after it has been wired up.
            View row = getLayoutInflater().inflate(R.layout.item_event, rows, false);
            fillCells((LinearLayout) row.findViewById(R.id.event_cells), event);
            final ObserverHScrollView rowScroll = (ObserverHScrollView) row.findViewById(R.id.event_row_scroll);
            headScroll.addScrollListener(new ObserverHScrollView.OnScrollListener() {
                @Override
                public void onScrolled(int l, int t, int oldl, int oldt) {
                    // Only the x offset is copied; rows never scroll vertically.
                    rowScroll.scrollTo(l, 0);
                }
            });
            row.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The row reports whatever the header's onTouchEvent returns, so a row only
                    // keeps receiving a gesture when the header consumes it.
                    return headScroll.onTouchEvent(event);
                }
            });
            rows.addView(row);
        }
    }

    /**
     * Every cell is 90 dp wide, converted to pixels by screen density (at density 2.0 that is 180
     * px), so header and row cells line up column by column. Values go through String.valueOf, so
     * a null entry shows as "null".
     */
    void fillCells(LinearLayout cells, Object[] values) {
        int width = (int) (90 * getResources().getDisplayMetrics().density);
        for (Object value : values) {
            TextView cell = new TextView(this);
            cell.setText(String.valueOf(value));
            cell.setPadding(8, 8, 8, 8);
            cells.addView(cell, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
