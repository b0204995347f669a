/*
 * Serves the reports over HTTP. doPost hands every request to doGet, which either returns an image
 * stored in the session or, for /controller, runs a report. Reports go through queueAttributes and
 * export for a queue, through export for Jasper, and through ReportDisplayHelperStyle otherwise.
 * The HTML export and the image path share session state: export copies the image map of an HTML
 * report into session attributes, and a later request for "/name" reads the attribute "name". An
 * exception from any report run is logged and answered with status 500.
 */
package com.brarotro.scrittura.web;

import com.brarotro.scrittura.config.QueueConfig;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.util.ColumnAttributes;
import com.brarotro.scrittura.util.QueueSettingsUtil;
import com.brarotro.scrittura.util.QueueVisibilitySettings;
import com.brarotro.scrittura.util.ReportDisplayHelperStyle;
import com.brarotro.scrittura.web.beans.WorkList;
import com.brarotro.scrittura.web.beans.WorkListItem;
import com.brarotro.scrittura.web.reports.CustomReportJasper;
import com.brarotro.scrittura.web.reports.CustomReportStyle;
import com.brarotro.scrittura.web.reports.QueueJasperReport;
import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.IpiWorkflowFactoryUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;

import org.apache.log4j.Category;

/**
 * The report entry of /scrittura/controller: reportType (asr, or a report id of the config's
 * &lt;reports&gt;) is run through CustomReportStyle, or CustomReportJasper with engine=jasper, and shown
 * as format (PDF, HTML, CSV; XLS too for Jasper). The request parameters t, reverse, showinit and
 * simpleWorkflow go to the session, where the reports read them; q (a queue name) makes the work
 * list of that queue for the queue export, QueueJasperReport, which takes the format. Other paths
 * serve the images an HTML report left in the session.
 */
public class Controller extends HttpServlet {

	private static Category log = Category.getInstance(Controller.class);

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// A POST gets the same handling as a GET, so report forms may use either method.
		doGet(req, resp);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		// getPathInfo is null when the request has no extra path. That case takes the image branch
		// with no image and answers 404.
		if (!"/controller".equals(path)) {
			// For example, a path of "/x.png" reads the session attribute "x.png". getSession
			// creates a session if there is none.
			Object image = path == null ? null : req.getSession().getAttribute(path.substring(1));
			if (!(image instanceof byte[])) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// The content type is guessed from the path's extension by the container and can be
			// null for an extension it does not know.
			resp.setContentType(getServletContext().getMimeType(path));
			resp.getOutputStream().write((byte[]) image);
			return;
		}
		if (req.getParameter("reportType") == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Formats are later compared case-sensitively, so export sends any value other than HTML,
		// CSV or XLS, such as "html", as PDF.
		String format = req.getParameter("format") == null ? "PDF" : req.getParameter("format");
		HttpSession session = req.getSession();
		// Parameters only ever set session values. A parameter that is left out keeps the value
		// from an earlier request in the same session.
		if (req.getParameterValues("t") != null)
			session.setAttribute("t", req.getParameterValues("t"));
		for (String name : new String[] { "reverse", "showinit", "simpleWorkflow" })
			if (req.getParameter(name) != null)
				session.setAttribute(name, req.getParameter(name));
		try {
			// q is checked first, so a queue export ignores engine.
			if (req.getParameter("q") != null) { // the queue page's export: QueueJasperReport takes the format
				req.setAttribute("QueueAttributes", queueAttributes(req, req.getParameter("q")));
				export(req, resp, new QueueJasperReport().runReport(format, false, req), format);
			} else if ("jasper".equals(req.getParameter("engine")))
				export(req, resp, (JasperPrint) new CustomReportJasper().createCustomReport(req, format.equals("HTML")), format);
			else
				new ReportDisplayHelperStyle().displayReport(req, resp,
						new CustomReportStyle().createCustomReport(req, format.equals("HTML")), format);
		} catch (Exception e) {
			// If the response is already committed, sendError throws IllegalStateException instead
			// of sending the 500.
			log.error("Report " + req.getParameter("reportType") + " failed: " + e, e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
		}
	}

	/** the work list of a queue: its ready items with the values of the user's visible columns */
	private static Map queueAttributes(HttpServletRequest req, String queue) throws Exception {
		WorkList worklist = new WorkList();
		worklist.qc = ScritturaConfig.getInstance().getQueueDetails(queue);
		// Only the queue's first activity is used, and a queue with no activities throws here.
		worklist.activity = (String) worklist.qc.activity.get(0);
		// A signed-in user gets the saved column settings. A request without a user gets the
		// defaults, merged from the queue config.
		if (req.getRemoteUser() != null)
			worklist.visibility = QueueSettingsUtil.getQueueVisibilitySettingsForPrincipal(req.getRemoteUser(), queue, worklist.qc);
		else {
			worklist.visibility = new QueueVisibilitySettings(worklist.qc.maxOptionalColumnsNo);
			worklist.visibility.mergeWithQueueConfig(worklist.qc);
		}
		// The activity has the form "A.B". For "Proc.Step", "Step" is the first argument and
		// "Proc" the second. Without a dot, indexOf gives -1 and substring(0, -1) throws.
		int dot = worklist.activity.indexOf('.');
		Iterator items = IpiWorkflowFactoryUtil.getFactory().getActivityItemHome().findItemsInActivityInState(
				worklist.activity.substring(dot + 1), worklist.activity.substring(0, dot), "ready_manual").iterator();
		while (items.hasNext()) {
			ActivityItem ai = (ActivityItem) items.next();
			ProductInstanceLocal pi = (ProductInstanceLocal) ai.getWorkitem().getRemoteItem();
			WorkListItem item = new WorkListItem();
			item.crid = pi.getCommonRefId();
			item.arrival = String.valueOf(ai.getEnqueueTime());
			item.actid = ai.getPrimaryKey().toString();
			item.views = worklist.qc.views;
			// vars is filled in the TreeMap's value order, which is display order, so vars[i]
			// belongs to the i-th visible column. A null display value becomes "".
			item.vars = new String[worklist.getVisibleColumns().size()];
			int i = 0;
			for (Iterator cols = worklist.getVisibleColumns().values().iterator(); cols.hasNext(); i++)
				item.vars[i] = java.util.Objects.toString(pi.getDisplayValue(((ColumnAttributes) cols.next()).getVarName(), false), "");
			worklist.items.add(item);
		}
		// The map holds the work list under the key "worklist".
		Map attributes = new HashMap();
		attributes.put("worklist", worklist);
		return attributes;
	}

	/** a Jasper print as PDF, HTML (its images kept in the session), CSV or XLS */
	private static void export(HttpServletRequest req, HttpServletResponse resp, JasperPrint print, String format) throws Exception {
		JRExporter exporter;
		// Only the HTML exporter writes into this map. It stays empty for the other formats.
		Map images = new HashMap();
		if (format.equals("HTML")) {
			exporter = new JRHtmlExporter();
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, images);
			// With an empty IMAGES_URI, each image reference is the bare image name. The browser
			// resolves that name next to the controller URL, and doGet's image branch serves it
			// from the session.
			exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "");
			// With this set to false, the HTML does not use spacer images for alignment.
			exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
			resp.setContentType("text/html");
		} else if (format.equals("CSV")) {
			exporter = new JRCsvExporter();
			resp.setContentType("text/csv");
		} else if (format.equals("XLS")) {
			exporter = new JRXlsExporter();
			resp.setContentType("application/vnd.ms-excel");
		} else {
			exporter = new JRPdfExporter();
			resp.setContentType("application/pdf");
		}
		// The whole report is built in memory, so its length is known before the content length is
		// set.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
		exporter.exportReport();
		// The exporter fills the images map during exportReport, so the copy into the session must
		// come after it. Images stored by earlier reports stay in the session.
		for (Iterator it = images.keySet().iterator(); it.hasNext();) {
			Object name = it.next();
			req.getSession().setAttribute((String) name, images.get(name));
		}
		resp.setContentLength(out.size());
		resp.getOutputStream().write(out.toByteArray());
	}
}
