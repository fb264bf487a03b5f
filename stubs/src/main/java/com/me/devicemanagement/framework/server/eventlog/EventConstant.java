// Stand-in for the framework's EventConstant: the base of the product's event id constants.
package com.me.devicemanagement.framework.server.eventlog;

public class EventConstant {
}
