// Stand-in for the framework's SchedulerConstants: the base of the product's scheduler constants.
package com.me.devicemanagement.framework.server.scheduler;

public class SchedulerConstants {
}
