/*
 * Defines numeric event codes and a default user name for OS deployment actions. The codes cover
 * image creation, templates, repositories, packages, media, tasks, deployments, licensing, remote
 * offices, image replication and partition shrinking. Each code is an int literal that is inlined
 * at compile time, so changing one needs its users to be recompiled.
 */
package com.me.osd.server.constants;

import com.me.devicemanagement.framework.server.eventlog.EventConstant;

/**
 * As a subclass, it also exposes the accessible static fields of EventConstant. A field declared
 * here with the same name as an inherited one would hide it.
 */
public class OSDEventConstants extends EventConstant {

  public static final String DEFAULT_USER = "OSD_USER";

  /**
   * Codes are grouped by feature, not by value. Within this class they cover 10000 through 10053
   * with no gaps or repeats, and some sit out of numeric order (10030, 10029, 10052, 10053). A new
   * event should therefore take 10054, not the next number inside its group.
   */
  public static final int OSD_IMAGE_CREATION_STARTED = 10000;
  public static final int OSD_IMAGE_CREATION_FAILED = 10001;
  public static final int OSD_IMAGE_CREATION_SUCCESS = 10002;
  public static final int OSD_IMAGE_CREATION_STOPPED = 10003;
  public static final int OSD_IMAGE_CREATION_RETRY = 10004;
  public static final int OSD_IMAGE_DELETED = 10005;
  public static final int OSD_TEMPLATE_CREATED = 10006;
  public static final int OSD_TEMPLATE_DELETED = 10007;
  public static final int OSD_TEMPLATE_MODIFIED = 10030;
  public static final int OSD_IMAGE_REPOSITORY_CREATED = 10008;
  public static final int OSD_IMAGE_REPOSITORY_MODIFIED = 10009;
  public static final int OSD_MANUAL_DRIVER_REPOSITORY_CREATED = 10010;
  public static final int OSD_MANUAL_DRIVER_REPOSITORY_MODIFIED = 10011;
  public static final int OSD_AUTOMATIC_DRIVER_REPOSITORY_CREATED = 10012;
  public static final int OSD_AUTOMATIC_DRIVER_REPOSITORY_MODIFIED = 10013;
  public static final int OSD_AUTOMATIC_DRIVER_REPOSITORY_DELETED = 10014;
  public static final int OSD_PACKAGE_CREATED = 10015;
  public static final int OSD_PACKAGE_DELETED = 10016;
  public static final int OSD_MEDIA_CREATED = 10017;
  public static final int OSD_MEDIA_DELETED = 10018;
  public static final int OSD_MEDIA_MODIFIED = 10019;
  public static final int OSD_MEDIA_DOWNLOADED = 10020;
  public static final int OSD_MEDIA_BOOTED = 10029;
  public static final int OSD_TASK_CREATED = 10021;
  public static final int OSD_TASK_DELETED = 10022;
  public static final int OSD_TASK_STARTED = 10023;
  public static final int OSD_DEPLOYMENT_STARTED = 10024;
  public static final int OSD_DEPLOYMENT_FAILED = 10025;
  /**
   * Stopped deployments use 10052, which comes after the shrink-partition codes even though this
   * field sits with the other deployment events.
   */
  public static final int OSD_DEPLOYMENT_STOPPED = 10052;

  public static final int OSD_LICENSE_ADDED = 10026;
  public static final int OSD_LICENSE_MODIFIED = 10027;
  public static final int OSD_DOMAIN_ADDED = 10028;
  public static final int OSD_EXTENDED_TRIAL_APPLIED = 10031;
  public static final int OSD_EXTENDED_TRIAL_EXPIRED = 10032;
  public static final int OSD_REMOTE_OFFICE_CREATED = 10033;
  public static final int OSD_REMOTE_OFFICE_MODIFIED = 10034;
  public static final int OSD_REMOTE_OFFICE_DS_INSTALLED = 10035;
  public static final int OSD_REMOTE_OFFICE_DS_UNINSTALLED = 10036;
  public static final int OSD_REMOTE_OFFICE_PXE_SERVER_INSTALLED = 10037;
  public static final int OSD_REMOTE_OFFICE_PXE_SERVER_UNINSTALLED = 10038;
  public static final int OSD_REMOTE_OFFICE_PXE_SERVER_STARTED = 10039;
  public static final int OSD_REMOTE_OFFICE_PXE_SERVER_STOPPED = 10040;
  public static final int OSD_REMOTE_OFFICE_PXE_MEDIA_PUBLISHED = 10041;

  public static final int OSD_IMAGE_REPLICATION_SUCCESS = 10042;
  public static final int OSD_IMAGE_REPLICATION_STOPPED = 10043;
  public static final int OSD_IMAGE_REPLICATION_FAILED = 10044;
  public static final int OSD_IMAGE_REPLICATION_PAUSED = 10045;
  public static final int OSD_IMAGE_REPLICATION_RESUMED = 10046;
  public static final int OSD_IMAGE_REPLICATION_DELETED = 10047;
  public static final int OSD_IMAGE_REPLICATION_MANUAL = 10053;
  
  /**
   * The four shrink codes pair success and failure, first for the shrink itself and then for
   * reverting it.
   */
  public static final int OSD_SHRINK_PARTITION_SUCCESS = 10048;
  public static final int OSD_SHRINK_PARTITION_FAILED = 10049;
  public static final int OSD_SHRINK_PARTITION_REVERT_SUCCESS = 10050;
  public static final int OSD_SHRINK_PARTITION_REVERT_FAILED = 10051;
}
