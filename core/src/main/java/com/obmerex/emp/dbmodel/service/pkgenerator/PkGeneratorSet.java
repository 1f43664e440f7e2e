/*
 * Keeps primary-key generators in a map by id and hands them to callers. initializer fills the map
 * from a pkGeneratorSet.xml file: a local ComponentFactory parses it, and the map of the
 * "pkGeneratorSet" component it builds becomes this instance's map.
 */
package com.obmerex.emp.dbmodel.service.pkgenerator;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.xml.GeneralComponentParser;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.io.File;
import java.util.HashMap;

public class PkGeneratorSet extends EMPService {

    /**
     * Maps generator id to generator; unknown ids give null from getGenerator.
     */
    private HashMap set;

    public PkGeneratorSet(){
        set = new HashMap();
    }

    public AbstractPkGenerator getGenerator(String id){
        return (AbstractPkGenerator)set.get(id);
    }
    
    public void addPkGenerator(AbstractPkGenerator generator){
        // A generator with an id already present replaces the earlier one.
        set.put(generator.getId(),generator);
    }
    
    public String getAlias() {
        return null;
    }

    public String getName() {
        return null;
    }

    public boolean isSingleton() {
        return true;
    }

    public void terminate() {

    }

	@SuppressWarnings("unchecked")
	public void initializer(String filePath) {
	    // Paths not naming pkGeneratorSet.xml, missing files and directories all return without
	    // loading.
	    if(filePath.indexOf("pkGeneratorSet.xml") == -1)return;
	    File file = new File(filePath);
	    
	    if(!file.exists() || !file.isFile()) {
	    	return;
	    }
	    
	    ComponentFactory factory = new ComponentFactory();
        GeneralComponentParser parser = new GeneralComponentParser();
        factory.setComponentParser(parser);
        //进行初始化
        factory.initializeComponentFactory("pk", filePath);
        //在系统中删除该工厂
        ComponentFactory.removeComponentFactory("pk");

        try {
            Object obj = factory.getComponent("pkGeneratorSet");
            if (obj instanceof PkGeneratorSet) {
                PkGeneratorSet dbManager = (PkGeneratorSet) obj;
                // Takes the loaded map itself, dropping generators added before; other component
                // types leave the map unchanged.
                this.set = dbManager.set;
                EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.INFO, 0,
                        "Load the pkGenerator.xml success.");
            }
        } catch (Exception e) {
            // Failures are logged, not thrown.
            EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
                    "failed to load the pkGenerator.xml !", e);
        }
	}
}
