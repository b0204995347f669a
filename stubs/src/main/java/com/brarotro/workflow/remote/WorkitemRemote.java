// Stand-in for the workflow engine's WorkitemRemote: the type of the record a work item stands for
// (a product instance or a message ticket).
package com.brarotro.workflow.remote;

public interface WorkitemRemote {
}
