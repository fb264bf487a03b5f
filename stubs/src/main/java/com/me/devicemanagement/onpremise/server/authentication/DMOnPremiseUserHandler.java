// Stand-in for the on-premise user handler: this host has only the one signed-in user, so no other user to delete.
package com.me.devicemanagement.onpremise.server.authentication;

public class DMOnPremiseUserHandler {

	public static void deleteDCUsersExceptCurrent(Long loginId) {
	}
}
