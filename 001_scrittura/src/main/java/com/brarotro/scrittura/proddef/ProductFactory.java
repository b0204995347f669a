/*
 * Loads product definitions once into a shared instance and serves lookups of products and
 * variables. getInstance(defFiles) builds the single instance, whose constructor parses each named
 * definition and stores it by short name. Definitions come either from a local test folder or from
 * the document store folder titled Product Definitions. Loading then copies the CommonVars
 * product's variables, document types and annotations into every other product and drops
 * CommonVars, resolves includes recursively, and registers every variable name with
 * VariableNameMap. The no-argument getInstance, getProductDef and getVariableDef call
 * ScritturaConfig.reloadConfig when no instance exists and then use whatever instance is set.
 */
package com.brarotro.scrittura.proddef;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.prodinst.VariableNameMap;
import com.brarotro.scrittura.remote.ProductNotFoundException;
import com.brarotro.scrittura.util.VariableBaseName;
import com.brarotro.tools.io.FileUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Category;

/**
 * This class provides a static method that maps product names to
 * product objects
 *
 */
public final class ProductFactory {

    private static Category log =
        Category.getInstance(ProductFactory.class);

    /**
     * The single shared instance; null until getInstance(defFiles) runs, and null again after
     * reloadConfig.
     */
    private static ProductFactory _inst = null;

	/**
	 * Returns null if the config reload does not leave an instance behind; getProductDef checks
	 * for that case.
	 */
	public static ProductFactory getInstance() {
		if (_inst == null)
        {
            synchronized (ScritturaConfig.class)
            {
                if (_inst == null)
                {
                    ScritturaConfig.reloadConfig();
                }
            }
        }
        return _inst;
	}

    public static synchronized void reloadConfig() {
        // Only drops the reference; the next access reloads the config and reparses every
        // definition.
        _inst = null;
    }
    
    /**
     * The list passed on the first call that finds no instance decides the loaded products; later
     * calls ignore their argument and return the existing instance.
     */
    public static synchronized ProductFactory getInstance(ArrayList defFiles) {
        if (_inst == null)
        {
            synchronized (ProductFactory.class)
            {
                if (_inst == null)
                {
                    _inst = new ProductFactory(defFiles);
                }
            }
        }
        return _inst;
    }

    /**
     * Products keyed by short name; stays null when the definitions folder cannot be found.
     */
    protected HashMap products = null;
    /**
     * Cache filled lazily by getVariable, keyed by base variable name.
     */
    protected HashMap variables = null;

    private ProductFactory(ArrayList defFiles) {
        loadProducts(defFiles);
    } // ProductFactory

    private synchronized void loadProducts(ArrayList defFiles) {
        try {
            // Guard so a second call never reparses; it also keeps a partly filled map left by a
            // failed load.
            if (products != null) return;

            ResourceLocal pdefFolder = null;
            // With a test file path set, definitions are read from the products subfolder of that
            // path and the document store is not consulted.
            if (ScritturaConfig.testFilePath != null)
            {
                log.debug("Loading products from: "+ScritturaConfig.testFilePath+"/products");
            }
            else
            {
                Collection folds = null;
                folds = DocMgrFactoryInternal.getInstance().getLocalHome().findFolderByTitleAndEntityType("Product Definitions", "Product Definitions");
                // With no folder found, products stays null, so getProduct later returns null
                // instead of throwing.
                if (folds.size() == 0) {
                    log.error("Unable to get product definitions folder");
                    return;
                }
                // Only the first matching folder is used.
                pdefFolder = (ResourceLocal) folds.iterator().next();
                folds = null;
            }

            products = new HashMap();
            variables = new HashMap();
            ProductDefinitionParser p = new ProductDefinitionParser();

            for (int i = 0 ; i < defFiles.size() ; i++) {
                String prod = (String)defFiles.get(i);

                String prodXml = "";

                log.debug("Parsing product: " + defFiles.get(i));
                ArrayList docs = null;
                if (ScritturaConfig.testFilePath == null)
                {
                    // Every child document whose first index equals the requested name is parsed;
                    // two definitions with the same short name leave only the last one put.
                    docs = pdefFolder.getChildrenLocal();
                    for (int c = 0; c < docs.size(); c++) {
                        ResourceLocal doc = (ResourceLocal)docs.get(c);
                        if (doc.getIndex(0).equals(prod)) {
                            // Reads the bytes of the current version and decodes them with the
                            // platform default charset.
                            FileData fData = doc.getFileVersion(doc.getCurrentVersion(), false);
                            prodXml = new String(fData.data);

                            ProductDefinition def = p.parse(prodXml, false);
                            products.put(def.getShortName(), def);
                        }
                    }
                }
                else
                {
                    String path = ScritturaConfig.testFilePath + "/products/"+prod;
                    // For a requested name such as a.xml, the file read is products/a.xml under
                    // the test file path.
                    prodXml = new String(FileUtil.readFully(path));
                    ProductDefinition def = p.parse(prodXml, false);
                    products.put(def.getShortName(), def);
                }
            }

            // Because putAll is used, a common variable or document type replaces one of the same
            // name that the product defined itself.
            if (products.containsKey("CommonVars"))
            {
                // pull the common variables out of the product, and put
                // it in all the others, also the common docs,
                // and also the common annotations..
                log.debug("Found CommonVars Product");

                ProductDefinition common = this.getProduct("CommonVars");
                HashMap commonVars = common.getVariables();
                HashMap commonDocs = common.getDocTypes().getTypes();
                ArrayList commonAnn = common.getAnnotations();

                log.debug("CommonVars has: " + commonVars.size() + " variable defs");
                log.debug("CommonVars has: " + commonDocs.size() + " documents");
                
                // Removed before the loop so CommonVars is not merged into itself and getProduct
                // no longer returns it.
                products.remove("CommonVars");
                
                Iterator pname = products.keySet().iterator();
                while (pname.hasNext()) {

                    String key = (String)pname.next();
                    
                    log.debug("Adding Common Vars to: " + key);
                    ProductDefinition thisProd = this.getProduct(key);
                    log.debug("Starts with: " + thisProd.getVariables().size());
                    thisProd.getVariables().putAll(commonVars);
                    log.debug("Now Has: " + thisProd.getVariables().size());
                    thisProd.getDocTypes().getTypes().putAll(commonDocs);
                    thisProd.getAnnotations().addAll(commonAnn);
                }
            } // end common vars

            // Find any/all cases of one product including another..
            Iterator pname = products.keySet().iterator();
            // Includes are resolved after the common merge, so included products already carry the
            // common definitions.
            while (pname.hasNext()) {
                String key = (String)pname.next();
                ProductDefinition thisProd = this.getProduct(key);

                processIncludes(thisProd);
            }

            /*
             * Make sure that every Variable has a valid ID  (read as registered)
             */

            Iterator i = products.values().iterator();
            while (i.hasNext()) {
                ProductDefinition pdef = (ProductDefinition)i.next();
                Iterator v = pdef.getVariables().keySet().iterator();
                while (v.hasNext()) {
                    String name = (String) v.next();
                    if (name ==  null || name.trim().length() == 0)
                    {
                        log.warn("Product: "+pdef.getName()+" has a null/empty variable name");
                    }
                    else
                    {
                        VariableNameMap.getVariableId(name);
                    }
                }
            }


        } catch (Exception e) {
            // Any failure, including an include that names an unknown product, is only logged;
            // products keeps whatever was loaded before the failure.
            log.error("Error loading product definitions: " + e.getMessage());
        }
    } // end loadProducts()


    /**
     * Returns null, not an exception, when nothing was loaded; an unknown id logs every known
     * short name before throwing.
     */
    public ProductDefinition getProduct(String prodId) throws ProductNotFoundException {
        if (this.products == null) return null;

        ProductDefinition prod = (ProductDefinition)products.get(prodId);

        if (prod == null) {
            log.warn("Requested Product Not Found: '" + prodId + "'");
            Iterator i = products.keySet().iterator();
            while (i.hasNext()) {
                String name = (String)i.next();
                log.warn("\tHave: " + name);
            }
            throw new ProductNotFoundException(prodId);
        }
        return prod;
    } // getProduct()

    /**
     * Retries one config reload before giving up with an unchecked exception.
     */
    public static ProductDefinition getProductDef(String prodId) throws ProductNotFoundException {
		if (getInstance() == null)
		{
			ScritturaConfig.reloadConfig();
			if (getInstance() == null)
			{
				log.error("Unable to load Scrittrura Config!");
				throw new RuntimeException("Unable to load Scrittrura Config!");
			}
		}
		return getInstance().getProduct(prodId);
    }
    
    public static VariableDefinition getVariableDef(String varId) {
        // Assumes an instance already exists; unlike getProductDef it does not retry the reload.
        return getInstance().getVariable(varId);
    }

	// the id is reduced to its base variable name before the lookup
    public VariableDefinition getVariable(String varId) {
		varId = VariableBaseName.getVariableBaseName(varId);
        // A cached hit returns at once without rescanning the products.
        VariableDefinition vdef = (VariableDefinition) this.variables.get(varId);
        if (vdef != null) return vdef;

        // Scans products in hash order, so when several products define the same base name, the
        // first one visited is returned and cached for all later calls.
        Iterator i = products.values().iterator();
        while (i.hasNext()) {
            ProductDefinition def = (ProductDefinition)i.next();
            vdef = null;
            vdef = def.getVariable(varId);
            if (vdef != null) {
                variables.put(varId, vdef);
                return vdef;
            }
        }
        // Misses are not cached, so each unknown id rescans every product.
        return null;
    }

    Map union (Map map1, Map map2)
    {
        TreeMap u = new TreeMap();
        Iterator i = map1.keySet().iterator();
        while (i.hasNext())
        {
            Object key = i.next();
            if (map2.containsKey(key) && !(map2.get(key).equals(map1.get(key))))
            {
                u.put(key, map1.get(key));
            }
        }
        return u;
    }

    /**
     * Merges each included product's variables, document types and annotations into thisProd,
     * resolving the included product's own includes first.
     */
    private void processIncludes(ProductDefinition thisProd)
    {
        if (!thisProd.includesProcessed)
        {
            log.debug("Processing includes for: " + thisProd.getShortName());
            // Set before recursing so a cycle of includes stops instead of recursing forever; a
            // product met again inside a cycle is merged as it stands at that moment.
            thisProd.includesProcessed = true;

            Iterator iname = thisProd.getIncludes().iterator();
            while (iname.hasNext())
            {
                String key2 = (String)iname.next();
                log.debug("Including: " + key2);
                ProductDefinition iProd = this.getProduct(key2);

                if (!iProd.includesProcessed) processIncludes(iProd);

                int start = thisProd.getVariables().size();
                
                // Included definitions overwrite same-named ones in thisProd; annotations are
                // appended, so repeated includes can add duplicates.
                thisProd.getVariables().putAll(iProd.getVariables());
                log.debug("Added: " + (thisProd.getVariables().size() - start) + " variables");
                // then the docTypes
                thisProd.getDocTypes().getTypes().putAll(iProd.getDocTypes().getTypes());
                
                // and finally the annotations
                thisProd.getAnnotations().addAll(iProd.getAnnotations());
            }
        }
    } // end processIncludes()
    
    
    /**
     * Access to the loaded structure
     * @return the loaded products, keyed by short name
     */
    public HashMap getProducts(){
    	// Returns the live map, so changes the caller makes affect every later lookup.
    	return products;
    }
    	
} // ProductFactory
