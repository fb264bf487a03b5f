// Stand-in for the framework's DCTaskListener type.
package com.me.devicemanagement.framework.server.scheduler;

public class DCTaskListener {
}
