/*
 * Runs as a workflow step that moves a temporary document-manager resource into an Inbound product
 * instance. runTool loads the product instance by the workitem's remote id and requires its
 * product definition short name to be Inbound. It then takes the resource id from the DocResId
 * value, loads the current version's file data and saves it through saveDoc. When a new id comes
 * back, it removes the source resource. Each failure path logs and returns Boolean.FALSE.
 */
package com.brarotro.scrittura.util;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.remote.ResourceLocalHome;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.scrittura.proddef.ProductDefinition;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.remote.ProdinstFactory;
import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

import org.apache.log4j.Category;

/**
 * Workflow tool that copies the document resource referenced by an Inbound
 * product instance's DocResId into the product instance.
 */
public final class InboundSetDocmgrDoc implements WorkflowClassTool
{
	private static Category log =  Category.getInstance(InboundSetDocmgrDoc.class);
	
	private InboundSetDocmgrDoc()
	{
	}

	/**
	 * Returns a new instance on every call.
	 */
	public static InboundSetDocmgrDoc getInstance()
	{
		return new InboundSetDocmgrDoc();
	}
	
	public Boolean runTool(ActivityItemLocal aitem, Map extendedAttributes)
	throws AuditRollbackException
	{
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
				if (!widata.getRemoteType().equals("prodinst"))
				{
					log.warn("InboundSetDocmgrDoc Requested for non-ProductInstance: "+widata.getWorkitemId()+"=" + widata.getRemoteType() + "." + widata.getRemoteId());
					return Boolean.FALSE;
				}
				prodinst =	ProdinstFactory.getProductInstanceLocalHome().findByPrimaryKey(widata.getRemoteId());
				crid = prodinst.getCommonRefId();
			} catch (ObjectNotFoundException ex) {
				// When no product instance exists under the remote id, the workitem's remote
				// handle is cleared before returning FALSE; other FinderExceptions skip this and
				// reach the outer catch.
				witem.attachRemoteHandle(null,null);
				log.warn("Error getting handle (not found): "+ex.getMessage(), ex);
				return Boolean.FALSE;
			}
			log.debug("Crid=" + crid);

			// ProdDef call necessary to ensure correct type
			ProductDefinition pdef = ProductFactory.getProductDef(prodinst.getProductType());
			// The short name must equal Inbound exactly, case included.
			if (!pdef.getShortName().equals("Inbound")) {
				log.warn("InboundSetDocmgrDoc Requested for non-Inbound ProductInstance, ActivityItem="+aitem.getPrimaryKey());
				return Boolean.FALSE;
			}
			log.debug("ProdDef=" + pdef.getShortName());

            // The value is cast to Integer, and null means no resource is linked; a value of any
            // other type throws ClassCastException, which none of the catches below handle.
            Integer docResId = (Integer) prodinst.getValue("DocResId");
            if (docResId == null)
			{
				log.warn("InboundSetDocmgrDoc cannot find DocResId in ProductInstance: "+widata.getWorkitemId()+"=" + widata.getRemoteType() + "." + widata.getRemoteId());
				return Boolean.FALSE;
			}
            
            DocMgrFactoryInternal dmFactory = DocMgrFactoryInternal.getInstance();
			ResourceLocalHome resHome = dmFactory.getLocalHome();
			// A missing resource here surfaces as a FinderException caught by the outer handler,
			// which, unlike the earlier ObjectNotFoundException branch, leaves the workitem handle
			// alone.
			ResourceLocal docRes = resHome.findByPrimaryKey(docResId);
			if (docRes == null)
			{
				log.warn("InboundSetDocmgrDoc cannot find DocRes: "+docResId+" from ProductInstance: "+widata.getWorkitemId()+"=" + widata.getRemoteType() + "." + widata.getRemoteId());
				return Boolean.FALSE;				
			}

			FileData fileData = docRes.getFileVersion(docRes.getCurrentVersion(), false);
			if (fileData == null)
			{
				log.warn("InboundSetDocmgrDoc cannot get FileData for DocRes: "+docResId+" from ProductInstance: "+widata.getWorkitemId()+"=" + widata.getRemoteType() + "." + widata.getRemoteId());
				return Boolean.FALSE;								
			}

			// Save the imported DocResource
			log.debug("Calling prodinst.saveDoc");
            // The resource's first index value becomes the document name and the product
            // instance's Filename value becomes the file name; unlike ImportDoc, the last flag is
            // false.
            Integer newdocresid = prodinst.saveDoc(docRes.getIndex(0), fileData.data, (String)prodinst.getValue("Filename"), true, false);
			log.debug("Returned from prodinst.saveDoc");

			// Remove the docres, we have it copied to a real-location
			try {
				// A null id leaves the source resource in place, and a failed removal is only
				// logged, so the tool still returns TRUE.
				if (newdocresid != null)
					docRes.remove();
			} catch (RemoveException e) {
				log.warn("Cannot remove temporary document resource: "+docResId+" for ProdInst "+prodinst.getPrimaryKey());
			}
			
			return Boolean.TRUE;
		}
		catch (EJBException e)
		{
			log.error(e.getMessage());
			return Boolean.FALSE;
		} catch (WorkflowException e) {
			log.error(e.getMessage(), e);
			return Boolean.FALSE;
		} catch (ResourceException e) {
			log.error(e.getMessage(), e);
			return Boolean.FALSE;
		} catch (FinderException e) {
			log.error(e.getMessage());
			return Boolean.FALSE;
		} catch (GenerationException e) {
			log.error(e.getMessage());
			return Boolean.FALSE;
		} 
	}

}
