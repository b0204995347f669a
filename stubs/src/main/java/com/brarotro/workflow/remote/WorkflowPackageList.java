// Stand-in for the workflow engine's WorkflowPackageList: the file names (in scrittura.home/workflow/)
// of the workflow packages that workflow.xml names, filled when the engine reads its definitions.
package com.brarotro.workflow.remote;

import java.util.ArrayList;
import java.util.List;

public class WorkflowPackageList {
	public static List packages = new ArrayList();
}
