// Stand-in for the framework's free-edition handler: the fixed OS deployment allowances of the free edition.
package com.me.devicemanagement.framework.server.license;

public class FreeEditionHandler {

	public static final int FREE_MANAGED_COMPUTERS = 25;
	private static final FreeEditionHandler FREE_EDITION_HANDLER = new FreeEditionHandler();

	public static FreeEditionHandler getInstance() {
		return FREE_EDITION_HANDLER;
	}

	public Object getFreeEditionOSDeployments(String property) {
		switch (property) {
		case "NumberOfWorkstationMachines":
			return 4;
		case "NumberOfServerMachines":
			return 1;
		case "NumberOfImages":
			return 2;
		case "NumberOfDeployments":
		case "NumberOfDeploymentMachines":
			return 5;
		default:
			return 0;
		}
	}
}
