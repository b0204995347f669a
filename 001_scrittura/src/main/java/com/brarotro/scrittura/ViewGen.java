/*
 * Turns a parsed product definition into JSP pages for each data-entry view, writing a search
 * page, a data-entry page or both, depending on the view type. main builds an instance, and the
 * constructors parse the definition and an optional common-variables file. generateViews then
 * opens one output file per page and calls doDeView, which writes the page head, a section link
 * index, the form and its buttons, and then each section through doSection, doSectionVars and
 * doVariable in that order. Framed views split into three files: a frameset page, a links page and
 * a form page. The instance fields requiredDictionary and deDisplayVarCounter are shared state.
 * doVariable fills both while sections are written, the required-fields script at the end of
 * doDeView reads the dictionary, and neither is reset between views.
 */
package com.brarotro.scrittura;

import com.brarotro.scrittura.proddef.DEView;
import com.brarotro.scrittura.proddef.InclusionCondition;
import com.brarotro.scrittura.proddef.ProductDefinition;
import com.brarotro.scrittura.proddef.ProductDefinitionParser;
import com.brarotro.scrittura.proddef.Section;
import com.brarotro.scrittura.proddef.VariableEditSpec;
import com.brarotro.scrittura.proddef.Views;
import com.brarotro.scrittura.util.VariableBaseName;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;

/**
 * Class that generates the pages necessary for data entry views and search views
 * based on a Product Definition.
 */
public final class ViewGen
{
    /**
     * Shared log4j category for every instance; each constructor also calls
     * BasicConfigurator.configure, which attaches a console appender each time it runs.
     */
    static Category log = Category.getInstance("ViewGen");

    /**
     * Definition parsed from the path given on the command line; it supplies the views, the short
     * name written into search tags, and the first place getDisplayName looks for a visible name.
     */
    ProductDefinition prod;
    /**
     * Parsed from products/commonvars.xml in the definition's directory; stays null when that
     * parse throws, and getDisplayName then falls through to its final catch.
     */
    ProductDefinition prodCommon;
	/**
	 * Maps a variable name (without index) to its display name; doVariable adds an entry for each
	 * variable whose required value is exactly "true", in search and data-entry passes alike, and
	 * doDeView reads it back to build the checkRequiredFields arrays when JavaScript is on.
	 */
	protected HashMap requiredDictionary;
	/**
	 * Turned on only by the two-argument constructor when its mode argument starts with "j" in
	 * either case; it controls the validate() script, the scripted button table, the
	 * required-field script and whether required attributes are written.
	 */
	protected boolean useJavaScript = false;
	/**
	 * With v2..v4, decides which of the Save & Fwd, Save, Save & Close and Close buttons get the
	 * checkRequiredFields onclick; the defaults are 1, 2 and 3 on and 4 off.
	 */
	protected boolean v1 = true;
	protected boolean v2 = true;
	protected boolean v3 = true;
	protected boolean v4 = false;

    /**
     * Single-argument form: JavaScript stays off, so the v flags keep their defaults and are never
     * read.
     */
    public ViewGen(String def) throws Exception 
	{
        BasicConfigurator.configure();
        log.info("Parsing Definition: "+def);

        ProductDefinitionParser parser = new ProductDefinitionParser();
		requiredDictionary = new HashMap();
        prod = parser.parse(def, true);

		// Taking the larger of the last backslash and last slash finds the final separator in
		// either path style; for "defs/prod/a.xml" last is 9 and comvar becomes "defs/prod", and
		// with no separator both indexes are -1 so comvar stays ".".
		int last = Math.max(def.lastIndexOf("\\"), def.lastIndexOf("/"));
		String comvar = ".";
		if(last >= 0)
		{
			comvar = def.substring(0, last);
		}

        // A missing or unparsable common file is only logged at debug level and is not fatal;
        // later display-name lookups fall back to the base name.
        try
        {
            log.debug("comvar="+comvar);
            prodCommon = parser.parse(comvar + "/products/commonvars.xml", true);
        }
        catch(Exception e)
        {
            log.debug("No commonvars.xml in " + comvar + " directory.");
        }
    }

    /**
     * Incremented once per non-empty variable written in a search view to number the "_N_name"
     * selection checkboxes; it keeps counting across sections, views and both passes of a "both"
     * view.
     */
    int deDisplayVarCounter = 0;

    /**
     * Arguments are the definition path, the output directory and an optional mode string; with
     * fewer than two the usage text is printed and nothing is generated, and any exception is
     * logged rather than rethrown.
     */
    public static void main(String[] args) 
    {
        try 
        {
            if (args.length < 2) 
            {
                System.err.println("ViewGen prodDef outputPath [j[X] | s]");
				System.err.println("  where [X] can be any or all of 1, 2, 3, 4, to perform JavaScript validation on:");
				System.err.println("      1 - Save and Forward");
				System.err.println("      2 - Save");
				System.err.println("      3 - Save and Close");
				System.err.println("      4 - Close");
				System.err.println("  if no [X] is included with j, the default of 123 will be used.");
                return;
            }

            ViewGen viewGen = null;

			// A third argument selects the constructor that parses the JavaScript mode; a value
			// such as "s" still goes through it but leaves useJavaScript false.
			if(args.length > 2)
				viewGen = new ViewGen(args[0], args[2]);
			else
				viewGen = new ViewGen(args[0]);
			
            viewGen.generateViews(args[1]);            
        } 
        catch (Exception e) 
        {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Parses the definition exactly like the one-argument constructor, then reads the mode string
     * to set useJavaScript and the four button flags.
     */
    public ViewGen(String def, String useJS) throws Exception
	{
        BasicConfigurator.configure();
        log.info("Parsing Definition: "+def);

        ProductDefinitionParser parser = new ProductDefinitionParser();
		requiredDictionary = new HashMap();
        prod = parser.parse(def, true);
		int last = Math.max(def.lastIndexOf("\\"), def.lastIndexOf("/"));
		String comvar = ".";
		if(last >= 0)
		{
			comvar = def.substring(0, last);
		}
        try
        {
            prodCommon = parser.parse(comvar + "/products/commonvars.xml", true);
        }
        catch(Exception e)
        {
            log.debug("No commonvars.xml in " + comvar + " directory.");
        }

		// Lower-casing first lets "J13" work the same as "j13"; any value not starting with j
		// leaves JavaScript off.
		if(useJS.toLowerCase().startsWith("j"))
		{
			setUseJavaScript(true);
			// Each flag is set by whether its digit appears anywhere in the string: "j24" gives v1
			// false, v2 true, v3 false, v4 true, and "jx" turns all four off because it is longer
			// than one character but holds no digit.
			if(useJS.length() > 1)
			{
				v1 = useJS.indexOf('1') > -1;
				v2 = useJS.indexOf('2') > -1;
				v3 = useJS.indexOf('3') > -1;
				v4 = useJS.indexOf('4') > -1;
			}
			else
			{
				// A bare "j" keeps the field defaults of 1, 2 and 3 and only prints a notice.
				System.err.println("JS buttons not specified.  Using the default 1, 2 and 3.");
			}
		}
    }

    /**
     * Writes one or two files per data-entry view into outputPath, named from the view's file name
     * with a "search_" prefix for search pages.
     */
    public void generateViews(String outputPath)
    throws IOException, REException 
	{
        Views views = prod.getViews();
        Iterator viewNames = views.getDeViews().keySet().iterator();
        while (viewNames.hasNext()) 
        {
            String view = (String) viewNames.next();
            log.info("Creating DEView: "+view);
            DEView deView = (DEView) views.getDeViews().get(view);
            File outF = null;
            java.io.Writer out = null;

            String viewType = deView.getViewType();
            // "search" writes only the search page, "both" writes the search page and then the
            // data-entry page, and any other type writes only the data-entry page.
            if (viewType.equals("search")) 
            {
                log.debug("Is SearchView");
                outF = new File(outputPath+"/search_"+deView.getFileName());
                log.info("File is: "+outF.getName());
                out = new java.io.FileWriter(outF);
                doDeView(deView, out, outputPath, true);
            } 
            else if (viewType.equals("both")) 
            {
                log.debug("Is Search and DE View");
                outF = new File(outputPath+"/search_"+deView.getFileName());
                log.info("File is: "+outF.getName());

                // Each doDeView call closes the writer it is given, so the second FileWriter here
                // is opened only after the first page is complete.
                out = new java.io.FileWriter(outF);
                doDeView(deView, out, outputPath, true);

                outF = new File(outputPath+"/"+deView.getFileName());
                log.info("File is: "+outF.getName());

                out = new java.io.FileWriter(outF);
                doDeView(deView, out, outputPath, false);
            }
            else
            {
                outF = new File(outputPath+"/"+deView.getFileName());
                log.info("File is: "+outF.getName());
                out = new java.io.FileWriter(outF);
                doDeView(deView, out, outputPath, false);
            }
            // doDeView has already closed this writer; closing a Writer a second time has no
            // effect.
            out.close();
       }
    }
        
    /**
     * Writes one page into out, or, for a framed view, a frameset page into out plus separate
     * links and form files under outputPath. Both layouts then share the form-writing code after
     * the if/else, so by that point out refers to whichever writer holds the form. The method
     * closes out before returning.
     */
    public void doDeView(DEView view, Writer out, String outputPath, boolean searchView) 
    throws IOException, REException 
	{
		// Only the exact value "none" gives the single-page layout with the link index above the
		// form; any other value writes the three-file frameset layout.
		if(view.getFrameset().equals("none"))
		{
			doPageHeader(out, searchView);

			out.write("<html>\n");
			out.write("<head>\n");
			out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />\n");
			out.write("<title>" + view.getName() + "</title>\n");
			if(view.getStyleSheet().length()>0)
			{
				out.write("<link title=\"DEStyle\" type=\"text/css\" href=\"" + view.getStyleSheet() + "\" rel=\"StyleSheet\">\n");
			}
			
			// Field validation script is added only to data-entry pages; search pages never call
			// validate().
			if(useJavaScript && (! searchView))
			{
				doValidationJavascript(view, out);
			}

			out.write("</head>\n");

			out.write("<body>\n");

			// Error banner and script-detection tags are custom tags written only on data-entry
			// pages; search pages leave out every custom conditional tag.
			if (!searchView)
			{
				out.write("<scrittura:jsdetect/>\n");
				out.write("<scrittura:if condition=\"containsErrors\">\n");
				out.write("<div align='center'>\n");
				out.write("<font color='Red'>\n");
				out.write("Errors were encountered during the update of this page. <br />\n");
				out.write("<scrittura:value name='errorMessages'>errorMessages</scrittura:value>\n");
				out.write("</font>\n");
				out.write("</div>\n");
				out.write("</scrittura:if>\n");
			}

			out.write("<a name='_de_top'></a>\n");
			out.write("<p align='center'>\n");
			// PipeCount is a page-level JSP variable shared by all link scriptlets below. Values 0
			// to 3 write " | " and increment, and at 4 the scriptlet writes a line break and
			// resets, so links run in rows of five: after links 1 to 4 the count reaches 4, and
			// link 5 breaks the line.
			out.write("<% int PipeCount=0;%>\n");

			Iterator sectionIterator = view.getSections().iterator();
			while (sectionIterator.hasNext()) 
			{
				Section sect = (Section) sectionIterator.next();
				
				// Every inclusion condition of a section produces its own link, so a section with
				// three conditions gets three links to the same anchor.
				Iterator inclusionIterator = sect.getInclusionConditions().iterator();
				while (inclusionIterator.hasNext()) 
				{
					InclusionCondition inclusion = (InclusionCondition) inclusionIterator.next();

					// The pattern matches a double quote and substituteAll swaps each one for the
					// given backslash-quote text, so a condition such as Type == "A" can sit
					// inside the condition="..." attribute written below.
					RE regex = new RE("(\")");
					String condition = regex.substituteAll(inclusion.getCondition(),"\\\"");

					// Cases are tried in order: a non-empty condition wins, then a non-empty
					// iteration variable, otherwise the link is unconditional; in search views the
					// wrapping tags are skipped and every link is written.
					if (inclusion.getCondition().length() > 0) 
					{
						if (!searchView)
						{
							out.write("<scrittura:if condition=\"" + condition + "\">\n");
						}
						// Anchor names replace spaces with underscores, so "Trade Details" links
						// to #Trade_Details, which matches the anchor doSection writes for the
						// same section.
						out.write("<a href='#" + sect.getName().replace(' ', '_') + "'>" + sect.getName() + "</a>\n");
						out.write("<%   if (PipeCount==4) {\n");
						out.write("                     out.write(\"<br />\");\n");
						out.write("                     PipeCount=0;\n");
						out.write("             }\n");
						out.write("             else {\n");
						out.write("                     out.write(\" | \");\n");
						out.write("                     PipeCount++;\n");
						out.write("                     }\n");
						out.write("%>\n");

						if (!searchView)
						{
							out.write("</scrittura:if>\n");
						}
					} 
					else if (inclusion.getIterationVariable().length() > 0) 
					{ 
						if (! searchView)
						{
							out.write("<scrittura:foreach name='" + inclusion.getIterationVariable() + "'>\n");
						}
						if (inclusion.getIterationCondition().length() > 0) 
						{ 										
							if (!searchView)
							{
								out.write("<scrittura:if condition=\"" + regex.substituteAll(inclusion.getIterationCondition(),"\\\"") + "\">\n");
							}
							out.write   ("<a href='#"+sect.getName().replace(' ', '_')+"'>" +
								   sect.getName()+"</a>\n");
							out.write("<%   if (PipeCount==4) {\n");
							out.write("                     out.write(\"<br />\");\n");
							out.write("                     PipeCount=0;\n");
							out.write("             }\n");
							out.write("             else {\n");
							out.write("                     out.write(\" | \");\n");
							out.write("                     PipeCount++;\n");
							out.write("             }\n");
							out.write("             %>\n");
							if (!searchView)
							{
								out.write("</scrittura:if>\n");
							}
						}
						if (!searchView)
						{
							out.write("</scrittura:foreach>\n");
						}
					} 
					else 
					{
						// Unconditional link, written the same way in search and data-entry pages.
						out.write("<a href='#" + sect.getName().replace(' ', '_') + "'>" + sect.getName() + "</a>\n");
						out.write("<%          if (PipeCount==4) {\n");
						out.write("                    out.write(\"<br />\");\n");
						out.write("                    PipeCount=0;\n");
						out.write("            }\n");
						out.write("            else {\n");
						out.write("                    out.write(\" | \");\n");
						out.write("                    PipeCount++;\n");
						out.write("            }\n%>\n");
					}
				} //all inclusion Conditions
			} //all sections
		} //non-framed
		else
		{
			// Framed layout: the page written to out is a dispatcher that serves the links page,
			// the form page or the frameset, depending on the request parameter f.
			String fileName = "";
			
			// This page does not call doPageHeader, so it declares the tool taglib and escapeHtml
			// itself; escapeHtml is needed by the frame URLs below.
			out.write("<%@ taglib uri=\"tool-tags.tld\" prefix=\"ipitools\" %>\n");
			out.write("<ipitools:sanitized />\n");
			doEscapeDeclaration(out);
			// The generated scriptlet turns a null f into "". A value of "links" includes the
			// links page, any other non-blank value includes the form page, and a blank f falls
			// through to the frameset HTML.
			out.write("<%");
			out.write("String f = request.getParameter(\"f\");\n");
			out.write("if(f == null) { f=\"\"; }\n");

			out.write("if(f.trim().length() > 0) { \n");
			out.write("if(f.equals(\"links\")){%>\n");

			if(searchView)
			{
				out.write("<jsp:include page='_searchlinks_" + view.getFileName() + "'/>\n");
			}
			else
			{
				out.write("<jsp:include page='_links_" + view.getFileName() + "'/>\n");
			}

			out.write("<%} else {%>\n");

			if(searchView)
			{
				out.write("<jsp:include page='_searchform_" + view.getFileName() + "'/>\n");
			}
			else
			{
				out.write("<jsp:include page='_form_" + view.getFileName() + "'/>\n");
			}

			out.write("<%} } else { %>\n");
			out.write("<html>\n");
			out.write("<head>\n");
			out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n");
			out.write("<title>" + view.getName() + "</title>\n</head>\n");
			if(view.getStyleSheet().length()>0)
			{
				out.write("<link title=\"DEStyle\" type=\"text/css\" href=\"" + view.getStyleSheet() + "\" rel=\"StyleSheet\">\n");
			}

			if (!searchView)
			{
				out.write("<scrittura:jsdetect/>\n");
			}

			// "left" in any case puts the 25% links frame first; every other frameset value puts
			// the form first and links on the right.
			if(view.getFrameset().equalsIgnoreCase("left")) {
				out.write("<frameset cols='25%,*'>\n");
				// Both frame URLs repeat the current query string, escaped, and add f=links or
				// f=form, so each frame calls back into this same page and is dispatched by the
				// scriptlet above.
				out.write("<frame name='delinks' src='controller?<%= escapeHtml(request.getQueryString())%>&f=links'>\n");
				out.write("<frame name='deform' src='controller?<%= escapeHtml(request.getQueryString())%>&f=form'>\n");
			} else {
				out.write("<frameset cols='*,25%'>\n");
				out.write("<frame name='deform' src='controller?<%= escapeHtml(request.getQueryString())%>&f=form'>\n");
				out.write("<frame name='delinks' src='controller?<%= escapeHtml(request.getQueryString())%>&f=links'>\n");
			}
			out.write("</frameset>\n");
			out.write("</html>\n");

			out.write("<%}%>");

			// Dispatcher page is finished here; out is then pointed at new files, and the caller's
			// writer is the one just closed.
			out.close();

			//Now Output _links file
			if(searchView)
			{
				fileName = outputPath+"/_searchlinks_"+view.getFileName();
			}
			else
			{
				fileName = outputPath+"/_links_"+view.getFileName();
			}
            File outF = new File(fileName);
            out = new java.io.FileWriter(outF);

			// The links page contains no search scriptlets, so it always gets the plain header
			// even for search views.
			doPageHeader(out, false);

			out.write("<html>\n");
			out.write("<head>\n");
			out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n");
			out.write("<title>" + view.getName() + "</title>\n");
			if(view.getStyleSheet().length()>0)
			{
				out.write("<link title=\"DEStyle\" type=\"text/css\" href=\"" + view.getStyleSheet() + "\" rel=\"StyleSheet\">\n");
			}
			out.write("</head>\n");
			out.write("<body>\n");
			out.write("<p align='center'>");
			// Generated code cuts "&f=links" and everything after it from the query string, then
			// escapes the rest. For example, "e=x&i=5&f=links" becomes "e=x&amp;i=5", and links
			// append f=form to it.
			out.write("<%String _q = request.getQueryString(); int _p = _q.indexOf(\"&f=links\");\n");
			out.write("if(_p >= 0) { _q = _q.substring(0, _p); } _q = escapeHtml(_q); %>\n");
			if(searchView)
			{
				out.write("<h3>Product Search</h3>\n");
			}
			else
			{
				out.write("<h3>Reference Id: <scrittura:value name='CommonReferenceID'>CommonReferenceID</scrittura:value></h3>\n");
			}
			out.write("<a target='deform' href='controller?<%= _q%>&f=form#_de_top'>Form Top</a><hr/>\n");

			// Same three-way choice as the single-page index, but each link stands on its own line
			// and targets the deform frame instead of a local anchor.
			Iterator sectionIterator = view.getSections().iterator();
			while (sectionIterator.hasNext()) 
			{
				Section sect = (Section) sectionIterator.next();
				
				Iterator inclusionIterator = sect.getInclusionConditions().iterator();
				while (inclusionIterator.hasNext()) 
				{
					InclusionCondition inclusion = (InclusionCondition) inclusionIterator.next();

					RE regex = new RE("(\")");
					String condition = regex.substituteAll(inclusion.getCondition(),"\\\"");

					if (inclusion.getCondition().length() > 0) 
					{
						if (!searchView)
						{
							out.write("\n<scrittura:if condition=\"" + condition + "\">\n");
						}
						out.write("<a target='deform' href='controller?<%= _q%>&f=form#" + sect.getName().replace(' ', '_')+"'>" + sect.getName()+"</a><br>\n");
						if (!searchView)
						{
							out.write("\n</scrittura:if>\n");
						}
					}
					else if (inclusion.getIterationVariable().length() > 0) 
					{ 
						if (!searchView)
						{
							out.write("<scrittura:foreach name='" + inclusion.getIterationVariable() + "'>\n");
						}

						if (inclusion.getIterationCondition().length() > 0) 
						{ 										
							if (!searchView)
							{
								out.write("\n<scrittura:if condition=\"" + regex.substituteAll(inclusion.getIterationCondition(),"\\\"") + "\">\n");
							}
							out.write   ("<a target='deform' href='controller?<%= _q%>&f=form#" +
								   sect.getName().replace(' ', '_')+"'>" +sect.getName()+"</a><br>\n");
							if (!searchView)
							{
								out.write("\n</scrittura:if>\n");
							}
						}
						if (!searchView)
						{
							out.write("\n</scrittura:foreach>\n");
						}
					} 
					else 
					{
						out.write("<a target='deform' href='controller?<%= _q%>&f=form#" + sect.getName().replace(' ', '_')+"'>" + sect.getName()+"</a><br>\n");
					}
				} //all inclusion Conditions
			} //all sections
			out.write("</body>\n");
			out.write("</html>\n");
			
			out.close();

			//Now Output _form file
			if(searchView)
			{
				fileName = outputPath+"/_searchform_"+view.getFileName();
			}
			else
			{
				fileName = outputPath+"/_form_"+view.getFileName();
			}

            outF = new File(fileName);
            log.info("File is: "+outF.getName());
            out = new java.io.FileWriter(outF);

			// Search form pages need the extra imports from doPageHeader because the search
			// scriptlets use HashMap, the search list classes and the config classes.
			doPageHeader(out, searchView);

			out.write("<html>\n");
			out.write("<head>\n");
			out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n");
			out.write("<title>" + view.getName() + "</title>\n");
			// The four cache headers ask the browser to refetch the form each time instead of
			// showing a stored copy.
			out.write("<meta http-equiv=\"Expires\" content=\"0\">\n");
			out.write("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");
			out.write("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
			out.write("<meta http-equiv=\"max-age\" content=\"0\">\n");

			if(view.getStyleSheet().length()>0)
			{
				out.write("<link title=\"DEStyle\" type=\"text/css\" href=\"" + view.getStyleSheet() + "\" rel=\"StyleSheet\">\n");
			}

			// clearForm() is defined only on search pages, and only the search page's Clear Form
			// button calls it.
			if(searchView)
			{
				doClearJavascript(out);					
			}

			if(useJavaScript && (! searchView))
			{
				doValidationJavascript(view, out);
			}

			out.write("</head>\n");

			out.write("<body>\n");

			if (!searchView)
			{
				out.write("<scrittura:jsdetect/>\n");
				out.write("<scrittura:if condition=\"containsErrors\">\n");
				out.write("<div align='center'>\n");
				out.write("<font color='Red'>\n");
				out.write("Errors were encountered during the update of this page. <br />\n");
				out.write("<scrittura:value name='errorMessages'>errorMessages</scrittura:value>\n");
				out.write("</font>\n");
				out.write("</div>\n");
				out.write("</scrittura:if>\n");
			}

			out.write("<a name='_de_top'></a>\n");
			out.write("<p align='center'>\n");
		}
		
        // Closes the centred paragraph that both layouts open just before this point.
        out.write("</p>");

		if(searchView)
		{
			out.write("<%\n");
			// Target window name is "srwindow" plus the tg parameter, so tg=3 gives "srwindow3"; a
			// missing tg gives the text "srwindownull" because string concatenation prints null as
			// "null".
			out.write("String tgt = \"srwindow\" + request.getParameter(\"tg\");\n");
			out.write("String searchForm = request.getParameter(\"prodSearch\");\n\n");
			// qMap holds the previous query from the session, or an empty map, and doVariable's
			// checkbox and default-value expressions read from it to refill the search form.
			out.write("HashMap qMap = (HashMap)(session.getAttribute(\"query\"));\n");
			out.write("if(qMap == null) {\n");
			out.write("  qMap = new HashMap();\n");
			out.write("}\n");
			out.write("%>\n\n");
			// Must come before the results selector because the scriptlet it writes declares max,
			// which the option loop below compares against.
			outputSaveCode(out);
			out.write("\n\n");
			out.write("<form name='DeSearchForm' method='post' action='controller' target='<%= escapeHtml(tgt) %>'>\n");
			out.write("<input type=hidden name='e' value='DoDeSearch'/>\n");
			out.write("<input type=hidden name='prodSearch' value='<%= escapeHtml(searchForm) %>'/>\n");
		}
		else
		{
			// On submit the form calls validate(), which doValidationJavascript writes into the
			// page head when JavaScript is on; the response targets the parent frame.
			out.write("<form name='de_form' method='post' action='controller' target='_parent' onSubmit='return validate()'>\n");

			// These hidden edit tags carry the version, instance, event and user fields back on
			// submit.
			out.write("<scrittura:edit widget='hidden' name='ProductInstanceVersion' required='false' />\n");
			out.write("<scrittura:edit widget='hidden' name='i' required='false' />\n");
			out.write("<scrittura:edit widget='hidden' name='e' required='false' />\n");
			out.write("<scrittura:edit widget='hidden' name='u' required='false' />\n");
		}

		// Framed forms post f=form, which the dispatcher page treats as a non-blank, non-"links"
		// value and answers by including the form page.
		if(!view.getFrameset().equalsIgnoreCase("none"))
		{
			out.write("<input type=hidden name='f' value='form'/>\n");
		}

		if(searchView)
		{
			out.write("<center>\n");
			out.write("<table cellpadding='5' cellspacing='2' border='0'>\n");
			out.write("<tr class='normal'>\n");
			out.write("<td valign=\"middle\" align=\"center\">\n");
			out.write("Results: &nbsp;\n");
			// Generated options run 10, 20, 30, 40, 50, and only the one equal to max is marked
			// selected; a max of 30 selects "30", while a max of 25 selects none.
			out.write("<select name=\"max\" size=\"1\">\n");
			out.write("<%\n");
			out.write("  for(int m = 10; m <= 50; m+=10)\n");
			out.write("  {\n");
			out.write("    String selected = \"\";\n");
			out.write("    if(m == max)\n");
			out.write("    {\n");
			out.write("      selected = \" selected\";\n");
			out.write("    }\n");
			out.write("%>\n");
			out.write("<option value=\"<%= m%>\"<%= selected%>><%= m%></option>\n");
			out.write("<%\n");
			out.write("}\n");
			out.write("%>\n");
			out.write("</select>\n");
			out.write("</td>\n");
			out.write("</tr>\n");
			out.write("<tr class='normal'>\n");
			out.write("<td valign=\"middle\" align='center'>\n");
			out.write("<input type='button' value='Clear Form' onclick='clearForm()'>&nbsp;<input type='submit' name='desearch' value='Do Search'/>\n");
			out.write("</td>\n");
			out.write("</tr>\n");
			out.write("</table>\n");
			out.write("</center>\n");
		}
		else
		{
			out.write("<h2>Reference Id: <scrittura:value name='CommonReferenceID'>CommonReferenceID</scrittura:value></h2>\n");

			out.write("<center>\n");
			out.write("<table cellpadding='5' cellspacing='0' border='0'>\n");
			out.write("<tr class='normal'>\n");
			out.write("<td valign='middle' align='center' width='20%'>\n");
			// A preview link is written unless the preview document is exactly "none"; the name is
			// trimmed first.
			if (!view.getPreviewDoc().equals("none")) 
			{
				out.write("<scrittura:preview name='" + view.getPreviewDoc().trim()+"'>Preview Confirmation</scrittura:preview>\n");
			}
			out.write("</td>\n");
			out.write("<td valign='middle' align='center' class='normal' width='40%'>\n");
			// Scripted button table. saveOnly is true when the request has no i parameter, and
			// closeOnly when the EditAllowed attribute is missing or false. A new record that may
			// be edited gets only Save; an existing editable record gets all four buttons; if
			// editing is not allowed, only Close appears. All four buttons are named SaveAndClose
			// and differ only by their value.
			if(useJavaScript)
			{
				out.write("<!-- Next several lines not generated by a scrittura:edit tag!! -->\n");
				out.write("<div align=\"center\"><table border=0 cellpadding=0 cellspacing=1><tr>\n");
				out.write("<%\n");
				out.write("boolean saveOnly = false;\n");
				out.write("boolean closeOnly = false;\n");
				out.write("String pageI = request.getParameter(\"i\");\n");
				out.write("if ((pageI == null) || (pageI.length() == 0)) saveOnly = true; \n");
				out.write("Boolean editAllowed = (Boolean)request.getAttribute(\"EditAllowed\");\n");
				out.write("if ((editAllowed == null) || editAllowed.equals(Boolean.FALSE)) closeOnly = true; \n");
				out.write("if((! saveOnly) && (! closeOnly)) { %>\n");

				// onClick is cleared before each button so a flag adds the required-field check
				// only to its own button.
				String onClick = "";
				if(v1) onClick = " onclick=\"return checkRequiredFields();\"";
				out.write("<td align=\"center\"><input type=\"submit\" name=\"SaveAndClose\" value=\"Save & Fwd\" "+onClick+" ></td>\n");

				out.write("<% }\n");
				out.write("if(! closeOnly) { %>\n");

				onClick = "";
				if(v2) onClick = " onclick=\"return checkRequiredFields();\"";
				out.write("<td align=\"center\"><input type=\"submit\" name=\"SaveAndClose\" value=\"Save\" "+onClick+" ></td>\n");

				out.write("<% }\n");
				out.write("if((! saveOnly) && (! closeOnly)) { %>\n");

				onClick = "";
				if(v3) onClick = " onclick=\"return checkRequiredFields();\"";
				out.write("<td align=\"center\"><input type=\"submit\" name=\"SaveAndClose\" value=\"Save & Close\" "+onClick+" ></td>\n");

				out.write("<% }\n");
				out.write("if((! saveOnly) || (closeOnly)) { %>\n");

				onClick = "";
				if(v4) onClick = " onclick=\"return checkRequiredFields();\"";
				out.write("<td align=\"center\"><input type=\"submit\" name=\"SaveAndClose\" value=\"Close\" "+onClick+" ></td>\n");

				out.write("<% } %>\n");
				out.write("</tr></table></div>\n");
			}
			else
			{
				// Without JavaScript, the buttons come entirely from the SaveAndClose edit tag.
				out.write("<scrittura:edit name='SaveAndClose' cols='4' >Save Buttons</scrittura:edit>\n");
			}
			out.write("</td>\n");
			out.write("<td valign='middle' align='center' width='20%'>\n");
			out.write("<scrittura:historylink>HistoryLink</scrittura:historylink>\n");
			out.write("</td>\n");
			out.write("</tr>\n");
			out.write("</table>\n");
			out.write("</center>\n");
		}

		// Sections go straight into the current page, so isNewFile is false and no second header
		// is written.
		Iterator sectionIterator = view.getSections().iterator();
		while (sectionIterator.hasNext()) 
		{
			Section sect = (Section) sectionIterator.next();
			doSection(sect, out, false, searchView);
		}

		out.write("</form>\n");
		out.write("</body>\n");
		out.write("</html>\n");

		// checkRequiredFields is written after the closing html tag and is built from
		// requiredDictionary, which now holds this view's required variables plus any collected on
		// earlier calls.
		if(useJavaScript)
		{
			out.write("<script language=\"JavaScript\">\n");
			out.write("\n");
			out.write("        function checkRequiredFields() {\n");
			out.write("            var MissingValues = new String(\"\");\n");
			out.write("\n");
			out.write("            /***** Dynamically created by ViewGen: *****/\n");

			// Names and labels come from the same key iteration, so index j in one array matches
			// index j in the other; a comma is added only while more keys remain, so {A→Amount,
			// B→Buyer} gives ["A","B"] and ["Amount","Buyer"], in HashMap order.
			String requiredNames = " [\n";
			String requiredLabels = "[\n";
			
			Iterator requiredIterator = requiredDictionary.keySet().iterator();
			while(requiredIterator.hasNext())
			{
				String name = (String)requiredIterator.next();
				String label = (String)requiredDictionary.get(name);

				requiredNames += "                                  \"" + name + "\"";
				requiredLabels += "                                  \"" + label + "\"";

				if(requiredIterator.hasNext())
				{
					requiredNames += ",\n";
					requiredLabels += ",\n";
				}
			}

			requiredNames += "  ];\n";
			requiredLabels += "  ];\n";

			out.write("            var requiredNames = " + requiredNames);
			out.write("            var requiredLabels = " + requiredLabels);

			out.write("            /*******************************************/\n");
			out.write("\n");
			out.write("            var i, j;\n");
			out.write("\n");
			// An empty dictionary gives empty arrays, and the generated function returns true at
			// once.
			out.write("            if(requiredNames.length == 0) {\n");
			out.write("                return true;\n");
			out.write("            }\n");
			// Generated check walks every element of the first form on the page, trims its value,
			// and for each blank element whose name equals a required name adds that field's label
			// on its own line.
			out.write("            for(i = 0; i < document.forms[0].elements.length; i++) {\n");
			out.write("                if(document.forms[0].elements[i].value.replace(/^\\s*/, '').replace(/\\s*$/, '') == \"\") {\n");
			out.write("                    for(j = 0; j < requiredNames.length; j++) {\n");
			out.write("                        if(document.forms[0].elements[i].name == requiredNames[j]) {\n");
			out.write("                            MissingValues = MissingValues + \"  \" + requiredLabels[j] + \"\\n\";\n");
			out.write("                        }\n");
			out.write("                    }\n");
			out.write("                }\n");
			out.write("            }\n");
			out.write("\n");
			out.write("            if (MissingValues.length > 0) {\n");
			out.write("                if (MissingValues.indexOf(\"\\n\",1) > -1) {\n");
			out.write("                    alert('Please enter the required values: \\n' + MissingValues);\n");
			out.write("                }\n");
			out.write("                else {\n");
			out.write("                    alert('Please enter the required value: ' + MissingValues);\n");
			out.write("                }\n");
			out.write("                return false;\n");
			out.write("            } else {\n");
			out.write("                return true;\n");
			out.write("            }\n");
			out.write("    }\n");
			out.write("\n");
			out.write("</script>\n");
		}

		out.close();
    }
    
    /**
     * Writes one anchored table per inclusion condition of the section, wrapped in custom if or
     * foreach tags on data-entry pages. The index suffix passed on decides the variable names: ""
     * or "[value]" for fixed entries and "[]" inside a foreach. iteration is the condition's
     * position, used to pick a sublabel.
     */
    public void doSection(Section sect, Writer out, boolean isNewFile, boolean searchView)
    throws IOException, REException 
	{
		if(isNewFile)
			log.info("Generating Section: "+sect.getName()+" to "+sect.getFileName());
		else
			log.info("Generating Section: "+sect.getName());
			
		// Only a new-file call writes a page header; doDeView always passes false.
		if(isNewFile)
		{
			doPageHeader(out, searchView);
		}

		int iteration = 0;
			
		Iterator inclusionIterator = sect.getInclusionConditions().iterator();
		while (inclusionIterator.hasNext()) 
		{
			InclusionCondition inclusion = (InclusionCondition) inclusionIterator.next();
			String index = "";

			if (inclusion.getCondition().length() > 0) 
			{
				RE regex = new RE("(\")");
				String condition = regex.substituteAll(inclusion.getCondition(),"\\\"");

				if (!searchView)
				{
					out.write("<scrittura:if condition=\"" + condition + "\">\n");
				}
				out.write("<br />\n");
				out.write("<a name='"+ sect.getName().replace(' ', '_')+"'></a>\n");
				out.write("<a href='#_de_top'>Back to top</a>\n");

				// An iteration value of "2" gives index "[2]", so variables become names such as
				// Amount[2] and the caption shows "(2)".
				if (inclusion.getIterationValue().length() > 0) 
				{
					index = "[" + inclusion.getIterationValue() + "]";
				}
				doSectionVars(out, sect, index, iteration, searchView);
				if (!searchView)
				{
					out.write("</scrittura:if>\n");
				}
			}
			else if (inclusion.getIterationVariable().length() > 0) 
			{
				if (!searchView)
				{
					out.write("<scrittura:foreach name='" + inclusion.getIterationVariable() + "'>\n");
				}
				// Inside a foreach the index is "[]", and -1 tells doSectionVars to write every
				// sublabel behind a runtime test instead of choosing one now.
				index = "[]";

				if (inclusion.getIterationCondition().length() > 0) 
				{ 										
					RE regex = new RE("(\")");
					String condition = regex.substituteAll(inclusion.getIterationCondition(),"\\\"");

					if (!searchView)
					{
						out.write("<scrittura:if condition=\""+condition+"\">\n");
					}

					out.write("<br />\n");
					out.write("<a name='"+sect.getName().replace(' ', '_')+"'></a>\n");
					out.write("<a href='#_de_top'>Back to top</a>\n");

					// The anchor and back-to-top link are written only when an iteration condition
					// exists; the bare foreach case below writes just the table.
					doSectionVars(out, sect, index, -1, searchView);
					
					if (! searchView)
					{
						out.write("</scrittura:if>\n");
					}
					}
					else
					{
						doSectionVars(out, sect, index, -1, searchView);
					}

					if (!searchView)
					{
						out.write("</scrittura:foreach>\n");
					}
				} 
				else 
				{ 					
					index = "";
					
					out.write("<br />\n");
					out.write("<a name='" + sect.getName().replace(' ', '_') + "'></a>\n");
					out.write("<a href='#_de_top'>Back to top</a>\n");

					if (inclusion.getIterationValue().length() > 0)
					{
						index = "[" + inclusion.getIterationValue() + "]";
					}
					doSectionVars(out, sect, index, iteration, searchView);
				}

				// Counts every inclusion condition whatever branch it took, so the Nth condition,
				// counting from zero, gets sublabel N.
				iteration++;
			} //for each inclusion condition
		}

    /**
     * Writes the table cells for one variable in a grid where each position uses two HTML columns,
     * a label cell and a value cell. A span s above 1 becomes colspan 2s-1, one value column plus
     * the label and value columns of s-1 more positions, so span 3 gives 5. A spanWithLabel n
     * above 0 sets span to 0 and gives one cell of 2n columns holding both label and value.
     */
    public void doVariable(VariableEditSpec var, Writer out, String index, boolean searchView)
    throws IOException
    {
        int labelSpan = var.getSpanWithLabel();
        int span = var.getSpan();

        if (span > 1) 
        {
            span = (span * 2) - 1;            
        } 
		else 
        {
            span = 1;
        }

		if(labelSpan > 0)
		{
			span = 0;
			labelSpan = labelSpan * 2;
		}
		else
		{
			labelSpan = 1;
		}

		// A variable named "empty" is a placeholder. Its one cell covers both columns of a
		// position, or 2n columns when spanWithLabel is n, and shows the override display name or
		// a non-breaking space.
		if (var.getName().equals("empty")) 
        {
			if(labelSpan == 1)
				labelSpan = 2;

			String contents = "&nbsp;";
			if (var.getOverrideDisplayName() != null &&
				var.getOverrideDisplayName().length() > 0) 
			{
				contents = var.getOverrideDisplayName();
			}
			out.write("<td colspan=" + labelSpan + " class='emptyCell'>"+contents+"</td>\n");
		}
        else 
        {
            if (searchView)
            {
				// Search pages add a selection checkbox cell before the label. With counter 7,
				// name Amount and index "", it is named "_7_Amount" and is checked when qMap maps
				// that name to "true".
				deDisplayVarCounter++;
                out.write("<td colspan='1' class='labelCell'>");
				out.write("<input type='checkbox' name='_" + deDisplayVarCounter +
					"_" + var.getName() + index + "' value='true' <% if(\"true\".equals((String)qMap.get(\"_" + deDisplayVarCounter +
					"_" + var.getName() + index + "\"))) {%> checked<%}%>>");
				out.write("</td>\n");
            }

            // Label text comes from the override display name if it is set, otherwise from a
            // search label tag or a label tag, and always uses the indexed variable name.
            out.write("<td colspan=" + labelSpan + " class='labelCell'>");
            if (var.getOverrideDisplayName() != null &&
				var.getOverrideDisplayName().length() > 0) 
            {
	        	out.write(var.getOverrideDisplayName());
            }
			else if(searchView)
			{
				out.write("<scrittura:search name='"+var.getName()+index+"' type='label' prodDef='"+prod.getShortName()+"' prefix='_var_' class='DEFAULT'>"+var.getName()+"</scrittura:search>");
			}
			else
			{
				out.write("<scrittura:label name=\""+var.getName()+index+"\">"+var.getName()+" Label</scrittura:label>\n");
			}

            // A positive span closes the label cell and opens a separate value cell. Span 0, the
            // label-spanned case, keeps the value in a span inside the label cell, after a line
            // break when the label is placed "above".
            if (span > 0) 
            {
				out.write("</td>\n");
		        out.write("<td colspan=" + span + " class='valueCell'>");
	        }
		    else 
            {
				if (var.getLabelPlacement().equals("above")) 
                {
					out.write("<br />\n");
				}
		        out.write("<span class='valueCell'>");
	        }

            // Write the regular widget and or label with a value
			String rows = var.getWidgetRows() > 0 ? " rows='" + var.getWidgetRows() + "'" : "";
			String cols = var.getWidgetCols() > 0 ? " cols='" + var.getWidgetCols() + "'" : "";
			String widget = var.getWidgetType().length() > 0 ? " widget='" + var.getWidgetType() + "'" : "";
			String style = var.getStyle().length() > 0 ? " class='" + var.getStyle() + "'" : "";
			String excludes = var.getExclusionList() != null ? " excludes='" + var.getExclusionList() + "'" : "";
			String required;
			
			// With JavaScript on, no required attribute reaches the tag, and requiredness reaches
			// the page only through requiredDictionary. Without it, a missing required value is
			// written as required='false'.
			if(useJavaScript)
			{
				required = "";
			}
			else
			{
				required = var.getRequired() != null ? " required='" + var.getRequired() + "'" : " required='false'";
			}

			// Only the exact string "true" marks the field with a red asterisk and records it. The
			// entry key is the bare variable name without index, so repeated variables share one
			// entry.
			if(var.getRequired() != null && var.getRequired().equals("true"))
			{
				//save this to put out our required fields validation code
				requiredDictionary.put(var.getName(), getDisplayName(var.getName()));
				out.write("<FONT color=\"#FF0000\">*</FONT>");
			}

            if (searchView)
            {
                // Search widgets use the "_var_" prefix, which clearForm looks for. Their default
                // value is a scriptlet that reads "_var_" plus the indexed name from qMap.
                out.write("<scrittura:search name='"+var.getName()+index+"' prodDef='"+prod.getShortName()+"' prefix='_var_' defVal='<%= (String)qMap.get(\"_var_"+var.getName()+index+"\") %>' class='DEFAULT'>"+var.getName()+"</scrittura:search>");
            }
            else
            {            
				// Variables not marked editable get a read-only value tag, which carries only the
				// style attribute.
				if (var.isEditIfAllowed()) 
                {
					out.write("<scrittura:edit name='" + var.getName() + index + "'" + style + widget + rows + cols + excludes + required +">");
					out.write(var.getName() + "</scrittura:edit>\n");
				}
				else 
                {
					out.write("<scrittura:value name='" + var.getName() + index + "'" + style + ">");
					out.write(var.getName() + "</scrittura:value>\n");
				}
            }            

			// Closes the inline value span opened in the label-spanned layout.
			if (span == 0) out.write("</span>");

			out.write("</td>\n");
		}
    }
    
    /**
     * Writes one section table: a caption with the section name and an optional sublabel or index,
     * then rows of variables laid out over sect.getColumns() grid positions.
     */
    private void doSectionVars(Writer out, Section sect, String index, int iteration, boolean searchView)
    throws IOException
    {
        out.write("<table class='normal'>\n");
        out.write("<caption class='normal'>\n");
        out.write("<font class='caption'>"+sect.getName());

     	if (index != null) 
	    {
			// Inside a foreach, each sublabel is written behind a test of the loop counter _i1
			// against its 1-based position. With two sublabels, _i1 of 1 or 2 shows a sublabel,
			// and values above 3 show the counter value instead.
			if(iteration == -1 && sect.getSublabels().size() > 0)
			{
				//do this to output all the sublabels inside an iterate with no value attribute
				for(int i = 0; i < sect.getSublabels().size(); i++)
				{
					if (! searchView)
					{
						out.write("<scrittura:if condition=\"_i1 == " + (i+1) + "\">");
					}
					String label = (String)sect.getSublabels().get(i);
					out.write("&nbsp;" + label);
					if (! searchView)
					{
						out.write("</scrittura:if>\n");
					}
				}
				
				if(searchView)
				{
					log.debug("No searchView tag yet...");
				}
				else
				{
					out.write("<scrittura:if condition=\"_i1 > " + (sect.getSublabels().size() + 1 ) + "\">");
					out.write("&nbsp;(<scrittura:value name='i1' />)");
					out.write("</scrittura:if>\n");
				}
			}
			else if(iteration >= 0 && iteration < sect.getSublabels().size())
			{
				String label = (String)sect.getSublabels().get(iteration);
				out.write("&nbsp;" + label);
			}
			else if(index.equals("[]"))
			{
				if(searchView)
				{
					log.debug("No searchView tag yet...");
				}
				else
				{
					out.write("&nbsp;(<scrittura:value name='i1' />)");
				}
			}
			else if(index.length() > 2)
			{
				out.write("&nbsp;(" + index.substring(1, index.length() - 1) + ")");
			}
        }
        out.write("</font>\n");

        out.write("</caption>\n");


        // pos counts grid positions used in the current row. Each variable adds 1 plus
        // spanWithLabel-1, or span-1 when there is no label span, and the row closes once pos
        // reaches the column count. With 3 columns and spans 1, 2: pos goes 1, then 3, and the row
        // closes.
        int pos = 0;
        Iterator variableIterator = sect.getVariableEditSpecs().iterator();
        while (variableIterator.hasNext()) 
        {
            VariableEditSpec spec = (VariableEditSpec) variableIterator.next();
            if (pos == 0)
            {
                out.write("<tr>\n");
            }
            pos++;

            doVariable(spec, out, index, searchView);
			if(spec.getSpanWithLabel() >= 1)
            {
				pos += (spec.getSpanWithLabel() - 1);
			}
            else if(spec.getSpan() > 1)
            {
				pos += (spec.getSpan() - 1);
			}

            if (pos >= sect.getColumns())
            {
                out.write("</tr>\n");
                pos = 0;
            }
        }

        // A partly filled row is padded with empty two-column cells and then closed. With 3
        // columns and one variable left, pos 1 gets two pads to reach 3. A row already closed
        // leaves pos at 0, so no padding is written.
        while (pos > 0 && pos < sect.getColumns())
        {
            out.write("<td colspan=2></td>\n");
            pos++;
        }

		if (pos == sect.getColumns())
		{
	        out.write("</tr>\n");
		}

        out.write("</table>\n");
    }

    /**
     * Every generated page that includes custom tags starts with this header; it also declares
     * escapeHtml, which the frame, target and option expressions call.
     */
    private void doPageHeader(Writer out, boolean searchView)
    throws IOException
    {
		out.write("<%@ page language=\"java\" import=\"java.lang.*\" %>\n");
        out.write("<%@ taglib uri=\"scrittura3.tld\" prefix=\"scrittura\" %>\n");
        out.write("<%@ taglib uri=\"tool-tags.tld\" prefix=\"ipitools\" %>\n");
        out.write("<ipitools:sanitized />\n");
        doEscapeDeclaration(out);
        
        // Imports needed by the search scriptlets from outputSaveCode and the qMap code are added
        // only to search pages.
        if (searchView)
        {
            out.write("<%@ page import=\"java.util.*\" %>\n");
            out.write("<%@ page import=\"com.brarotro.scrittura.web.beans.*\" %>\n");
            out.write("<%@ page import=\"com.brarotro.scrittura.config.*\" %>\n\n");
            out.write("<%@ page import=\"com.brarotro.workflow.remote.*\" %>\n");
            out.write("<%@ page import=\"com.brarotro.scrittura.remote.*\" %>\n");
            out.write("<%@ page import=\"com.brarotro.scrittura.util.*\" %>\n");
        }
    }

    /**
     * Looks up the visible name for a variable's base name, first in the product definition and
     * then in the common definition. If both lookups throw, including when prodCommon is null, it
     * logs the name and returns the base name itself.
     */
    private String getDisplayName(String val)
    {
		String baseVal = VariableBaseName.getVariableBaseName(val);
        try
        {
            return prod.getVariable(baseVal).getVisibleName();
        }
        catch(Exception e1)
        {
            try
            {
                return prodCommon.getVariable(baseVal).getVisibleName();
            }
            catch(Exception e2)
            {
				log.error("Display name not found: " + baseVal);
                return baseVal;
            }
        }
    }

	private void setUseJavaScript(boolean value)
	{
		useJavaScript = value;
	}

    /**
     * Written into each generated page as a JSP declaration, so each compiled page gets its own
     * escapeHtml member. It maps the five HTML-special characters to entities, passes other
     * characters through unchanged, and returns null for null.
     */
    private void doEscapeDeclaration(Writer out)
    throws IOException
    {
        out.write("<%!\n");
        out.write("private static String escapeHtml(String s)\n");
        out.write("{\n");
        out.write("    if (s == null) return null;\n");
        out.write("    StringBuffer b = new StringBuffer(s.length());\n");
        out.write("    for (int i = 0; i < s.length(); i++)\n");
        out.write("    {\n");
        out.write("        char c = s.charAt(i);\n");
        out.write("        switch (c)\n");
        out.write("        {\n");
        out.write("            case '<': b.append(\"&lt;\"); break;\n");
        out.write("            case '>': b.append(\"&gt;\"); break;\n");
        out.write("            case '&': b.append(\"&amp;\"); break;\n");
        out.write("            case '\"': b.append(\"&quot;\"); break;\n");
        out.write("            case '\\'': b.append(\"&#39;\"); break;\n");
        out.write("            default: b.append(c);\n");
        out.write("        }\n");
        out.write("    }\n");
        out.write("    return b.toString();\n");
        out.write("}\n");
        out.write("%>\n");
    }

    /**
     * Writes the saved-search panel for search pages. The generated code reads max from a request
     * attribute and collects, into a sorted and de-duplicated TreeMap, every category whose write
     * roles include an empty role or a role the user has, or whose read roles include a role the
     * user has. It then shows "My Searches" when user saving is allowed and "Public Searches" as
     * category:name entries when any category was found.
     */
    private void outputSaveCode(Writer out)
    throws IOException
    {
        out.write("<%\n");
        out.write("  int max = ((Integer) request.getAttribute(\"max\")).intValue();\n\n");
        out.write("  ArrayList searches = ScritturaConfig.getInstance().getSearches();\n");
        out.write("  TreeMap cats = new TreeMap();\n");
        out.write("  boolean userSave = ScritturaConfig.getInstance().getAllowUserSavedSearches();\n");
        out.write("  for(Iterator cati = searches.iterator(); cati.hasNext();)\n");
        out.write("  {\n");
        out.write("      SearchConfig cat = (SearchConfig) cati.next();\n");
        out.write("      for(Iterator ri = cat.writeRoles.iterator(); ri.hasNext(); )\n");
        out.write("      {\n");
        out.write("          String role = (String) ri.next();\n\n");
        out.write("          if(role.equals(\"\") || request.isUserInRole(role))\n");
        out.write("          {\n");
        out.write("              cats.put(cat.category, cat.category);\n");
        out.write("              break;\n");
        out.write("          }\n");
        out.write("      }\n");
        out.write("      for(Iterator ri = cat.readRoles.iterator(); ri.hasNext(); )\n");
        out.write("      {\n");
        out.write("          String role = (String) ri.next();\n");
        out.write("          if(request.isUserInRole(role))\n");
        out.write("          {\n");
        out.write("              cats.put(cat.category, cat.category);\n");
        out.write("              break;\n");
        out.write("          }\n");
        out.write("      }\n");
        out.write("  }\n");
        out.write("%>\n\n");
        out.write("<%\n");
        out.write("if(userSave || cats.size() > 0)\n");
        out.write("{\n");
        out.write("  String width;\n");
        out.write("  String align1;\n");
        out.write("  String align2;\n");
        // With both lists shown, each cell takes 50% and the two align towards each other; with
        // only one list, it takes the full width, centred.
        out.write("  if(userSave && cats.size() > 0)\n");
        out.write("  {\n");
        out.write("      width = \"50%\";\n");
        out.write("      align1 = \"right\";\n");
        out.write("      align2 = \"left\";\n");
        out.write("  } else {\n");
        out.write("      width=\"100%\";\n");
        out.write("      align1 = align2 = \"center\";\n");
        out.write("  }\n");
        out.write("  %>\n\n");
        out.write("<table cellpadding='5' cellspacing='2' border='0' align='center'>\n");
        out.write("<tr class='normal'>\n");
        out.write("<% if(userSave) { %>\n");
        out.write("<form name=\"usersearch\" method=\"get\" action=\"controller\" target=\"_parent\">\n");
        out.write("<td width=\"<%= width%>\" align=\"<%= align1%>\">\n");
        out.write("  <input type=\"hidden\" name=\"e\" value=\"execsearch\"/>\n");
        out.write("  My Searches: <select name=\"q\" size=1>\n");
        out.write("  <%\n");
        out.write("      SearchList list = SearchList.getListForPrincipal(request.getUserPrincipal().getName(),\"desearches\");\n");
        out.write("      for(Iterator sname = list.searches.keySet().iterator(); sname.hasNext(); )\n");
        out.write("      {\n");
        out.write("          String key = (String) sname.next();\n");
        out.write("          %>\n");
        out.write("          <option value=\"<%= escapeHtml(key)%>\"><%= escapeHtml(key)%></option>\n");
        out.write("          <%\n");
        out.write("      }\n");
        out.write("  %>\n");
        out.write("  </select>\n");
        out.write("  <input name=\"run\" type=\"submit\" value=\"Run\"/>\n");
        out.write("  <input name=\"load\" type=\"submit\" value=\"Load\"/> </td>\n");
        out.write("</form>\n");
        out.write("<%\n");
        out.write("}\n");
        out.write("if(cats.size() > 0)\n");
        out.write("{\n");
        out.write("  %>\n");
        out.write("<form name=\"publicsearch\" method=\"get\" action=\"controller\" target=\"_parent\">\n");
        out.write("<td width=\"<%= width%>\" align=\"<%= align2%>\">\n");
        out.write("  <input type=\"hidden\" name=\"e\" value=\"execsearch\"/>\n");
        out.write("  Public Searches: <select name=\"q\" size=1>\n");
        out.write("  <%\n");
        out.write("  for(Iterator cat = cats.keySet().iterator(); cat.hasNext(); )\n");
        out.write("  {\n");
        out.write("      String principal = (String) cat.next();\n");
        out.write("      SearchList list = SearchList.getListForPrincipal(principal,\"desearches\");\n");
        out.write("      for(Iterator sname = list.searches.keySet().iterator(); sname.hasNext(); )\n");
        out.write("      {\n");
        out.write("          String key = (String) sname.next();\n");
        out.write("          %>\n");
        out.write("          <option value=\"<%= escapeHtml(principal)%>:<%= escapeHtml(key)%>\"><%= escapeHtml(principal)%>: <%= escapeHtml(key)%></option>\n");
        out.write("          <%\n");
        out.write("      }\n");
        out.write("  }\n");
        out.write("  %>\n");
        out.write("  </select>\n");
        out.write("  <input name=\"run\" type=\"submit\" value=\"Run\"/>\n");
        out.write("  <input name=\"load\" type=\"submit\" value=\"Load\"/> </td>\n");
        out.write("</form>\n");
        out.write("</tr>\n");
        out.write("<%\n");
        out.write("  }\n");
        out.write("%>\n");
        out.write("    <tr class='normal'><td colspan=2 align=center>\n");
        out.write("<a href=\"controller?e=delDeSearch\" target=\"scrittura\">Delete Saved Searches</a>\n");
        out.write("</td></tr>\n\n");
        out.write("</table>\n");
        out.write("<%\n");
        out.write("}\n");
        out.write("%>\n\n");
        out.write("<br />\n\n");
    }

    /**
     * Writes clearForm() for the search form. Fields named with "_var_" are reset by type: text
     * and textarea emptied, select set to its first option, a radio group to its first button, a
     * checkbox unchecked. The "_var_" test must run first because those names also start with "_";
     * the other underscore names, the "_N_name" checkboxes, are just unchecked.
     */
    private void doClearJavascript(Writer out)
    throws IOException
    {
        out.write("\n<script language=\"JavaScript1.2\">\n");

		out.write("<!--\n");
		out.write("  function clearForm()\n");
		out.write("  {\n");
		out.write("    var docLen = document.DeSearchForm.length;\n");
		out.write("       for(var i=0; i<docLen; i++) {\n");
		out.write("         var docType = document.DeSearchForm[i].type;\n");
		out.write("         var nme = document.DeSearchForm[i].name;\n");
		out.write("         var pref1 = nme.substr(0,1);\n");
		out.write("         var pref2 = nme.substr(0,5);\n");
		out.write("         if(pref2 == \"_var_\") {\n");
		out.write("               if(docType == \"text\") {\n");
		out.write("                 document.DeSearchForm[i].value = \"\";\n");
		out.write("               }\n");
		out.write("               else if(docType == \"select-one\") {\n");
		out.write("                 document.DeSearchForm[i].selectedIndex = 0;\n");
		out.write("               }\n");
		out.write("               else if(docType == \"textarea\") {\n");
		out.write("                 document.DeSearchForm[i].value = \"\";\n");
		out.write("               }\n");
		out.write("               else if(docType == \"radio\") {\n");
		out.write("                 var rdButton = document.DeSearchForm[i];\n");
		out.write("                 document.DeSearchForm[rdButton.name][0].checked = true;\n");
		out.write("               }\n");
		out.write("               else if(docType == \"checkbox\") {\n");
		out.write("                 document.DeSearchForm[i].checked = false;\n");
		out.write("               }\n");
		out.write("         }\n");
		out.write("         else if(pref1 == \"_\") {\n");
		out.write("           document.DeSearchForm[i].checked = false;\n");
		out.write("         }\n");
		out.write("       }\n");
		out.write("  }\n");
		out.write("//-->\n");
        out.write("</script>\n\n");
    }

	/**
	 * Writes validate() for data-entry pages. The field name, display name and validation method
	 * of every variable spec in every section that has a method are stored in three parallel
	 * JavaScript arrays. The generated loop puts "document.de_form." plus the field name in place
	 * of the method's "?" and evaluates the result for each non-empty field, collecting the
	 * failures into one alert.
	 */
	private void doValidationJavascript(DEView view, Writer out)
	throws IOException
	{
		out.write("\n<!-- Include IPI validation library -->\n");
		out.write("<script src=\"/scrittura/js/formcheck.js\" language=\"JavaScript\" type=\"text/javascript\"></script>\n");
		out.write("\n");
		out.write("<script language=\"JavaScript1.2\">\n");
		out.write("function validate() {\n");
		out.write("  var errmsg = \"\";\n");
		out.write("  var submitok = true;\n");
		out.write("  \n");
		out.write("  // Array of all fields to validate\n");

		String fields = "";
		String display = "";
		String methods = "";

		Iterator sectionIterator = view.getSections().iterator();
		while (sectionIterator.hasNext()) 
		{
			Section sect = (Section) sectionIterator.next();
				
			Iterator variableIterator = sect.getVariableEditSpecs().iterator();
			while (variableIterator.hasNext()) 
			{
				VariableEditSpec spec = (VariableEditSpec) variableIterator.next();

				if(!"".equals(spec.getValidationMethod()))
				{
					// The empty fields string marks the first entry, so commas go only between
					// entries: two specs give "A", "B".
					if("".equals(fields))
					{
						fields = "\"" + spec.getName() + "\"";
						display = "\"" + getDisplayName(spec.getName()) + "\"";
						methods = "\"" + spec.getValidationMethod() + "\"";
					}
					else
					{
						fields += ", \"" + spec.getName() + "\"";
						display += ", \"" + getDisplayName(spec.getName()) + "\"";
						methods += ", \"" + spec.getValidationMethod() + "\"";
					}
				}
			}
		}

		fields = "  var fields = new Array(" + fields + ");\n";
		display = "  var display = new Array(" + display + ");\n";
		methods = "  var valMethods = new Array(" + methods + ");\n";

		out.write(fields);
		out.write(display);
		out.write(methods);
		out.write("\n");
		out.write("  for(var i=0; i < fields.length; i++) {\n");
		out.write("    var field = fields[i];\n");
		out.write("    var disName = display[i];\n");
		out.write("    var fieldName = \"document.de_form.\" + field;\n");
		// JavaScript's string replace changes only the first "?", so "isNumber(?)" for field
		// Amount becomes isNumber(document.de_form.Amount).
		out.write("    var func = valMethods[i].replace(\"?\", fieldName);\n");
		out.write("    \n");
		out.write("    var myVar = eval(fieldName);\n");
		out.write("    var fieldVal = myVar.value;\n");
		// isEmpty is not defined in this generated script; the page includes formcheck.js just
		// before it.
		out.write("    if(!isEmpty(fieldVal)) {\n");
		out.write("      var funcVal = eval(func);\n");
		out.write("      if(!funcVal) {\n");
		out.write("        submitok = false;\n");
		out.write("        if(isEmpty(errmsg)) {\n");
		out.write("          errmsg = disName + \"=\" + fieldVal;\n");
		out.write("        }\n");
		out.write("        else {\n");
		out.write("          errmsg += (\",\\n\" + disName + \"=\" + fieldVal);\n");
		out.write("        }\n");
		out.write("      }\n");
		out.write("    }\n");
		out.write("  }\n");
		out.write("  \n");
		out.write("  if(!submitok) {\n");
		out.write("    alert(\"Invalid variables:\\n\" + errmsg);\n");
		out.write("  }\n");
		out.write("  return submitok;\n");
		out.write("}\n");
		out.write("</script>\n\n");
	}

}
