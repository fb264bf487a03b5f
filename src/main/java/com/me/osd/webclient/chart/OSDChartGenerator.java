/*
 * Builds the JSON that a charting front end consumes for an OSD chart by extending the inherited
 * generator. constructChartData starts from the parent's object and adds canvas, series and
 * metadata sections. It then assembles axes and plot options from the inherited zohoChartProps
 * map, with axis titles taken from chart properties that graphDataProducer supplies and I18N
 * translates. The legend hook always switches the legend off, and the metadata hook returns the
 * parent's object unchanged. Any exception during assembly is logged, and the partly filled object
 * is still returned.
 */
package com.me.osd.webclient.chart;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Generate Chart from XML file using GraphDataProducer
 *
 */
public class OSDChartGenerator extends ZohoChartJSONGeneratorImpl{

    private static Logger logger = Logger.getLogger("OSDLogger");

    /*
     * Restructure composite JSON data to map with ZohoChart structure
     */
    public JSONObject constructChartData()
    {
        // The parent's result is the base; every key set below adds to it or overwrites it.
        JSONObject chartData = super.constructChartData();
        try{
            // getChartProps receives the parameter map with XML_NAME set to the current
            // xmlFileName; the put changes the inherited map itself, so the key stays there
            // afterwards.
            parameterMap.put("XML_NAME", xmlFileName);
            HashMap<String, String> chartProps = graphDataProducer.getChartProps(chartName,parameterMap); 
            // The xaxislabel and yaxislabel values are resource keys, not display text; I18N turns
            // them into the localized titles used both in the metadata and in the axis labels.
            String xAxisLabelName = I18N.getMsg(chartProps.get("xaxislabel"), new Object[0]);
            String yAxisLabelName = I18N.getMsg(chartProps.get("yaxislabel"), new Object[0]);

            chartData.put("canvas", constructCanvasData());
            chartData.put("seriesdata", constructSeriesData());
            chartData.put("metadata", constructMetaData(xAxisLabelName,yAxisLabelName));

            // The objects below nest as chart.axes with xaxis and a yaxis array, and
            // chart.plot.plotoptions with bar and pie; values come from zohoChartProps, so a
            // missing key simply gives a null entry.
            JSONObject chartObj = new JSONObject();
            JSONObject axesObj = new JSONObject();
            JSONObject eventObj = new JSONObject();
            JSONObject xAxesObj = new JSONObject();
            JSONObject tickLabel = new JSONObject();
            JSONObject yAxesObj = new JSONObject();
            JSONObject xAxisLabel = new JSONObject();
            JSONObject yAxisLabel = new JSONObject();
            JSONArray yAxesArr = new JSONArray();

            JSONObject pieInnerLabelObj = new JSONObject();
            JSONObject dataLabelObj = new JSONObject();
            JSONObject pieObj = new JSONObject();
            JSONObject barObj = new JSONObject();
            JSONObject plotOptionObj = new JSONObject();
            JSONObject plotObj = new JSONObject();
            JSONObject yGridObj = new JSONObject();

            xAxisLabel.put("text",xAxisLabelName);
            xAxisLabel.put("fontSize", zohoChartProps.get("xAxisLabelFontSize"));
            xAxisLabel.put("marginTop", zohoChartProps.get("xAxisLabelMarginTop"));

            // Click and double-click on x-axis tick labels share the same configured handler
            // value.
            eventObj.put("click", zohoChartProps.get("xAxisLabelClick"));
            eventObj.put("doubleclick", zohoChartProps.get("xAxisLabelClick"));

            yAxisLabel.put("text", yAxisLabelName);
            yAxisLabel.put("fontSize", zohoChartProps.get("yAxisLabelFontSize"));
            yAxisLabel.put("marginRight", zohoChartProps.get("yAxisLabelMarginRight"));

            xAxesObj.put("label", xAxisLabel);

            tickLabel.put("rotation", zohoChartProps.get("xAxisRotation"));
            tickLabel.put("fontSize", zohoChartProps.get("TickLabelFontSize"));
            tickLabel.put("events", eventObj);

            xAxesObj.put("ticklabel", tickLabel);

            yAxesObj.put("label", yAxisLabel);

            yGridObj.put("color", zohoChartProps.get("yAxesGridColor"));
            yGridObj.put("strokeWidth", zohoChartProps.get("yAxesGridStrokeWidth"));

            yAxesObj.put("grid", yGridObj);

            // Fresh objects are needed because the earlier tickLabel and eventObj are already
            // attached to the x-axis; reusing them would give the y-axis the x-axis rotation and
            // click settings and alter the x-axis too.
            tickLabel = new JSONObject();
            eventObj = new JSONObject();
            eventObj.put("cursor", zohoChartProps.get("yAxisLabelCursorType"));

            tickLabel.put("events", eventObj);
            yAxesObj.put("ticklabel", tickLabel);

            // The y-axis is sent as a one-element array, while the x-axis is a single object.
            yAxesArr.add(yAxesObj);    

            axesObj.put("xaxis", xAxesObj);
            axesObj.put("yaxis", yAxesArr);

            chartObj.put("axes", axesObj);

            pieInnerLabelObj.put("show", zohoChartProps.get("plotPieInnerLableShow"));
            pieInnerLabelObj.put("showAs", zohoChartProps.get("plotPieInnerLableShowAs"));

            dataLabelObj.put("type", zohoChartProps.get("plotPieDataLableType"));
            dataLabelObj.put("innerLabel", pieInnerLabelObj);
            dataLabelObj.put("showAs", zohoChartProps.get("plotPieDataLableShowAs"));

            pieObj.put("datalabels", dataLabelObj);
            pieObj.put("maxRadius", zohoChartProps.get("plotPieMaxRadius"));
            pieObj.put("innerRadius", zohoChartProps.get("PlotPieInnerRadius"));

            barObj.put("maxBandWidth", zohoChartProps.get("PlotMaxBandwidth"));

            plotOptionObj.put("bar", barObj);
            plotOptionObj.put("pie", pieObj);

            plotObj.put("plotoptions", plotOptionObj);

            chartObj.put("plot", plotObj);
            chartData.put("chart", chartObj);

            chartData.put("legend", constructLegendJSON(chartName));

            // The pie data-label type and showAs are then forced to circular and x, replacing the
            // values just taken from the properties, so those two properties never reach the
            // output.
            JSONObject chart = (JSONObject) chartData.get("chart");
            JSONObject plot = (JSONObject) chart.get("plot");
            JSONObject plotOptions = (JSONObject) plot.get("plotoptions");
            JSONObject pie = (JSONObject) plotOptions.get("pie");
            JSONObject dataLabels = (JSONObject) pie.get("datalabels");
            dataLabels.put("showAs", "x");
            dataLabels.put("type", "circular");

        }catch(Exception ex){
            logger.log(Level.WARNING,"Exception in constructing OSD Chart data...",ex);
        }
        return chartData;

    }

    @Override
    public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel){
        // Returns the parent's metadata as built; the casts below require a second column with a
        // numeric format, otherwise an exception propagates and constructChartData's catch stops
        // adding the remaining sections.
        JSONObject metaData= super.constructMetaData(xAxisLabel, yAxisLabel);
        /* Look up the y-axis column's numeric format */
        JSONArray columns = (JSONArray)metaData.get("columns");
        JSONObject yaxisColumn = (JSONObject)columns.get(1);
        JSONObject yaxisDataType = (JSONObject) yaxisColumn.get("numeric");
        JSONObject yaxisDataFormat = (JSONObject) yaxisDataType.get("format");

        return metaData;
    }

    // Disables the chart legend
    public JSONObject constructLegendJSON(String chartName){
        // constructChartData stores this object under the legend key after the chart object is
        // complete.
        JSONObject legendJSON = super.constructLegendJSON(chartName);
        legendJSON.put("enabled", false);
        return legendJSON;
    }

}
