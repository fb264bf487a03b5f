package com.me.osd.server.constants;

import java.io.File;

public class OSDChartConstants {
  public static final String GRAPH_CHART = "GRAPH"; // No I18N

  public static final String MICKEY_VIEW_CHART = "CC"; // No I18N

  public static final String HTML_CHART = "HTML"; // No I18N

  public static final String ACTION_LINK_NAME = "actionlinkName"; // No I18N

  public static final String IMAGES_BY_OS = "images_by_os"; // No I18N

  public static final String DEPLOYMENT_BY_OS = "deployment_by_os"; // No I18N

  public static final String IMAGES_BY_STATUS = "images_by_status"; // No I18N

  public static final String DEPLOYMENT_BY_STATUS = "deployment_by_status"; // No I18N

  public static final String DRIVER_BY_HARDWARE_TYPE = "driver_by_hardware_type"; // No I18N

  public static final String RO_REPLICATION_BY_STATUS = "ro_replication_by_status"; // No I18N

  /**
   * Class names are held as text, so the compiler does not catch a move or rename of those
   * classes.
   */
  public static final String CHART_DATA_PRODUCER_CLASS = "com.me.osd.webclient.chart.OSDChartDataProducerImpl"; // No I18N

  public static final String CHART_GENERATOR_CLASS = "com.me.osd.webclient.chart.OSDChartGenerator"; // No I18N

  /**
   * This is a relative path ending in a separator, so a chart file name is appended directly; on
   * Windows it reads conf\OSDeployer\graphs\. A relative java.io path resolves against the process
   * working directory.
   */
  public static final String CHARTS_LOCATION = "conf" + File.separator + "OSDeployer" + File.separator + "graphs" + File.separator; // No I18N

  public static final String PIE_CHART = "circular";

}
