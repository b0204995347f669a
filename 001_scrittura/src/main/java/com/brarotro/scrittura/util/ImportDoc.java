/*
 * Runs as a workflow step that fetches the product instance behind a workitem, cleans its string
 * values and attaches a file from disk to it. runTool checks the workitem's remote type and passes
 * any value holding a closing FONT tag through removeFont. It saves the map back only if something
 * changed, then reads the path from the importDocument value and hands the file bytes and base
 * name to saveDoc. Expected failures are logged and return Boolean.FALSE instead of throwing, and
 * removeFont relies on the static stringReplace to drop closing tags.
 */
package com.brarotro.scrittura.util;

import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.proddef.ProductDefinition;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ValidationException;
import com.brarotro.tools.io.FileUtil;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;

import org.apache.log4j.Category;

/**
 * Workflow tool that strips font tags from a product instance's values and
 * attaches the file named by its importDocument value as its Confirmation.
 */
public final class ImportDoc implements WorkflowClassTool
{
	private static Category log =  Category.getInstance(ImportDoc.class);
	
	private ImportDoc()
	{
	}

	/**
	 * Returns a new instance on every call; the class keeps no per-instance state.
	 */
	public static ImportDoc getInstance()
	{
		return new ImportDoc();
	}
	
	public Boolean runTool(ActivityItemLocal aitem, Map extendedAttributes) throws AuditRollbackException
	{
		// EJB, workflow and generation failures from the steps below are logged and turned into
		// FALSE; other runtime exceptions, such as a failed cast, reach the caller.
		try
		{
			log.debug("Getting ActivityItem");
			WorkitemLocal witem = aitem.getWorkitemLocal();
			WorkitemData widata;
			ProductInstanceLocal prodinst;
			String crid;
			try {
				widata = witem.getData();
				log.debug(widata.getRemoteType() + "." + widata.getRemoteId());
				log.debug("Getting Remote PI");
				// Only workitems whose remote type is exactly prodinst are handled; others return
				// FALSE before the remote item is fetched.
				if (!widata.getRemoteType().equals("prodinst"))
				{
					log.warn("ImportDoc Requested for non-ProductInstance: "+widata.getWorkitemId()+"=" + widata.getRemoteType() + "." + widata.getRemoteId());
					return Boolean.FALSE;
				}
				prodinst =	(ProductInstanceLocal) witem.getRemoteItem();
				crid = prodinst.getCommonRefId();
			} catch (Exception ex) {
				log.warn("Error getting handle: "+ex.getMessage(), ex);
				return Boolean.FALSE;
			}
			log.debug("Crid=" + crid);

			ProductDefinition pdef = ProductFactory.getProductDef(prodinst.getProductType());
			log.debug("ProdDef=" + pdef.getShortName());

			boolean hasFonts = false;
		        String key;
	                String value;
		        // Values are replaced with put on keys already in the map, which is not a
		        // structural change, so the key iterator stays valid during the loop.
		        HashMap map = (HashMap) prodinst.getValueStringMap();
	                Iterator iter = map.keySet().iterator();
		  	log.debug("checking for font tags");
			while (iter.hasNext()) {
				key = (String)iter.next();
				value = (String)map.get(key);
			
				// Detection keys on the closing tag only, so a value with an opening FONT tag and
				// no closing one is left untouched.
				if (value.toUpperCase().indexOf("</FONT>") > -1)
				{
					value = this.removeFont(value);
		  			log.debug("removing font tags, key="+key+"; value without font:"+ value);
					map.put(key,value);
					hasFonts = true;
				} 
				else 
					log.debug("value has no font tag in key "+key);
			}

			if (hasFonts)
			{
		        	try {
            				prodinst.setValuesFromStringMap(map, false);
	        		} catch (ValidationException e) {
		            		log.warn("CRID MisMatch!: "+e.getMessage());
		    			return Boolean.FALSE;
        			}
			}

            // Read from the same map after stripping, so a path value that contained FONT tags is
            // used in its stripped form.
            String importDocument = (String)map.get("importDocument");
			log.debug("importDocument="+importDocument);
            if (importDocument == null)
			{
				log.warn("ImportDoc cannot find importDocument in ProductInstance: "+widata.getWorkitemId()+"=" + widata.getRemoteType() + "." + widata.getRemoteId());
				return Boolean.FALSE;
			}

			FileData fileData = new FileData();
			try 
			{
				
				log.debug("getting content of file "+importDocument);
				byte[] b = FileUtil.readFully(importDocument);
				fileData.setData(b);
			} 
			catch (Exception e) 
			{
				log.warn("ImportDoc cannot get file content from file: "+importDocument);
				return Boolean.FALSE;
			}

			// Save the imported DocResource
			String filename = importDocument.replace('\\','/');
			int pos = filename.lastIndexOf("/");
			if (pos > -1) {
				filename = filename.substring(pos+1);
			}
			
			log.debug("filename = "+filename);
			
			log.debug("Calling prodinst.saveDoc");
            prodinst.saveDoc("Confirmation", fileData.data,filename, true,true);
			log.debug("Returned from prodinst.saveDoc");
			return Boolean.TRUE;
		}
		catch (EJBException e)
		{
			log.error(e.getMessage());
			return Boolean.FALSE;
		} catch (WorkflowException e) {
			log.error(e.getMessage(), e);
			return Boolean.FALSE;
		} catch (GenerationException e) {
			log.error(e.getMessage());
			return Boolean.FALSE;
		} 
	}

	//Strips <FONT ...> and </FONT> tags, case insensitive
	public String removeFont(String sWithFont)
	{
		String sReturn=sWithFont;
		if (sWithFont==null) return null;

       	// Each pass cuts from <FONT up to and including the next >, then re-upper-cases the
       	// shortened text so that positions stay aligned; e.g. a<font color=red>b</Font>c becomes
       	// ab</Font>c here and abc after the closing-tag replace.
       	int iStartPos=sWithFont.toUpperCase().indexOf("<FONT");
		if (iStartPos > -1)
		{
			int iEndPos=0;
			String sSourceUpperCased = sWithFont.toUpperCase(); 
			while (iStartPos > -1)
			{
				iEndPos = sSourceUpperCased.indexOf(">",iStartPos);
				// With no closing > the cut runs to the end of the string, because iEndPos+1 then
				// equals its length.
				if (iEndPos == -1) iEndPos = sSourceUpperCased.length()-1;
				sReturn = sReturn.substring(0,iStartPos) + sReturn.substring(iEndPos+1);
				sSourceUpperCased = sReturn.toUpperCase();
				iStartPos=sSourceUpperCased.indexOf("<FONT");
			}
		}

		sReturn = this.stringReplace(sReturn,"</FONT>","", true);
		
		return sReturn;
	}

	//Search and replace case sensitive
	public String stringReplace(String sSource, String sOldKey, String sNewKey)
	{
		return stringReplace(sSource, sOldKey, sNewKey,false);
	}

	//search and replace with possibility to set case insensitive
	public static String stringReplace(String sSource, String sOldKey, String sNewKey,boolean bCaseInsensitive)
	{
		// A null source is returned unchanged. Searching resumes just past the inserted text, so
		// replacement text is never rescanned: replacing a with aa in aa gives aaaa.
		String sRet = sSource;
		if (sSource != null)
		{
			String sSourceCaseConverted,sKeyCaseConverted;
			sSourceCaseConverted=null;
			sKeyCaseConverted=null;
			if (bCaseInsensitive)
			{
				sSourceCaseConverted = sSource.toUpperCase();
				sKeyCaseConverted = sOldKey.toUpperCase();
			}
			else
			{
				sSourceCaseConverted = sSource;
				sKeyCaseConverted = sOldKey;
			}
			int iKeyPos = sSourceCaseConverted.indexOf(sKeyCaseConverted);
			while (iKeyPos >-1)
			{
				sRet = sRet.substring(0,iKeyPos) + sNewKey  + sRet.substring(iKeyPos + sOldKey.length());
				if (bCaseInsensitive)
					sSourceCaseConverted = sRet.toUpperCase();
				else
					sSourceCaseConverted = sRet;
				
				iKeyPos = sSourceCaseConverted.indexOf(sKeyCaseConverted, iKeyPos + sNewKey.length());
			}
		}
		
		return sRet;
	}
}
