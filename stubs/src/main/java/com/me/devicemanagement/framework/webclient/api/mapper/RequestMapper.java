// Stand-in for the framework's REST request mapping: a request is a module, an entity and an operation.
package com.me.devicemanagement.framework.webclient.api.mapper;

public class RequestMapper {

	public static class Entity {

		public static class Request {

			public final String module;
			public final String entity;
			public final String operation;

			public Request(String module, String entity, String operation) {
				this.module = module;
				this.entity = entity;
				this.operation = operation;
			}
		}
	}
}
