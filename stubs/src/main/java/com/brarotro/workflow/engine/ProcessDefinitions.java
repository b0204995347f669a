/*
 * Part of the workflow engine stand-in: the process definitions, read from
 * scrittura.home/config/workflow.xml (scrittura.home defaults to /opt/scrittura3), the file
 * ScritturaAdminBean.setConfig loads as config/workflow.xml. Its plain form:
 *
 * <workflow auditor="com.brarotro.scrittura.util.ScritturaWorkflowAudit"
 *           remote-workitem-factory="com.brarotro.scrittura.util.ScritturaRemoteWorkitemFactory">
 *   <package>more.xml</package>
 *   <process id="WordML">
 *     <activity id="Generate" class="com.brarotro.scrittura.util.WordMLGenPdf" next="Review">
 *       <attribute name="doctype" value="Confirmation"/>
 *     </activity>
 *     <activity id="Review" notifier="com.brarotro.scrittura.util.Notifier" watermark="10"/>
 *   </process>
 * </workflow>
 *
 * - auditor, remote-workitem-factory, class, notifier: class names; the engine takes each one's static
 *   getInstance().
 * - package: a file in scrittura.home/workflow/ whose root (any name) holds more <process> elements; the
 *   names go to WorkflowPackageList.packages.
 * - An activity with a class is automatic: an item arrives in state "ready", the engine runs the class tool
 *   with the attributes (name to value) and, on TRUE, moves the item to the activity named by next (with no
 *   next the work item is done); on FALSE or an exception the item stays in state "error".
 * - An activity without a class is manual: an item waits in state "ready_manual" until it is moved by hand.
 *   With a notifier, the notifier is told the count of waiting items once it reaches watermark (default 1).
 *   An activity not defined at all is taken as manual.
 */
package com.brarotro.workflow.engine;

import com.brarotro.workflow.remote.WorkflowPackageList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProcessDefinitions {
	public static class Activity {
		public String tool;
		public String next;
		public String notifier;
		public int watermark = 1;
		public Map attributes = new HashMap();
	}

	public String auditor;
	public String remoteWorkitemFactory;
	private Map activities = new HashMap();

	public static ProcessDefinitions read(String home) throws Exception {
		ProcessDefinitions defs = new ProcessDefinitions();
		Element top = parse(new File(home, "config/workflow.xml"));
		defs.auditor = top.getAttribute("auditor");
		defs.remoteWorkitemFactory = top.getAttribute("remote-workitem-factory");
		defs.readProcesses(top);
		WorkflowPackageList.packages.clear();
		NodeList packages = top.getElementsByTagName("package");
		for (int i = 0; i < packages.getLength(); i++) {
			String name = packages.item(i).getTextContent().trim();
			WorkflowPackageList.packages.add(name);
			defs.readProcesses(parse(new File(home, "workflow/" + name)));
		}
		return defs;
	}

	/** The activity's definition; null for an activity not defined. */
	public Activity activity(String processId, String activityId) {
		return (Activity) activities.get(processId + "." + activityId);
	}

	private static Element parse(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
	}

	private void readProcesses(Element top) {
		NodeList processes = top.getElementsByTagName("process");
		for (int p = 0; p < processes.getLength(); p++) {
			Element process = (Element) processes.item(p);
			NodeList acts = process.getElementsByTagName("activity");
			for (int a = 0; a < acts.getLength(); a++) {
				Element e = (Element) acts.item(a);
				Activity act = new Activity();
				act.tool = e.getAttribute("class");
				act.next = e.getAttribute("next");
				act.notifier = e.getAttribute("notifier");
				if (e.getAttribute("watermark").length() > 0)
					act.watermark = Integer.parseInt(e.getAttribute("watermark"));
				NodeList attrs = e.getElementsByTagName("attribute");
				for (int i = 0; i < attrs.getLength(); i++) {
					Element attr = (Element) attrs.item(i);
					act.attributes.put(attr.getAttribute("name"), attr.getAttribute("value"));
				}
				activities.put(process.getAttribute("id") + "." + e.getAttribute("id"), act);
			}
		}
	}
}
