// Stand-in for the workflow engine's IpiWorkflowFactoryUtil: the server's way to the workflow homes.
package com.brarotro.workflow.remote;

public class IpiWorkflowFactoryUtil {
	private static LocalIpiWorkflowFactory factory = new LocalIpiWorkflowFactory();

	public static LocalIpiWorkflowFactory getFactory() {
		return factory;
	}
}
