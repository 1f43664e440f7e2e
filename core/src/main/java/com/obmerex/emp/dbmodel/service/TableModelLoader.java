/*
 * Reads the table model definitions once, in initialize, and serves them by model id. The file is
 * read twice: a temporary ComponentFactory with GeneralComponentParser builds the TableModel
 * objects, then a plain DOM load lists the root's children so each can be fetched from that
 * factory by id.
 */
package com.obmerex.emp.dbmodel.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.xml.GeneralComponentParser;
import com.obmerex.emp.component.xml.XMLDocumentLoader;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.dbmodel.TableModel;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

/**
 * 表模型加载服务：初始化时读入modelFile(相对于组件工厂配置文件所在目录)中的表模型定义，按模型id提供TableModel。
 * 文件的根元素下为classMap(元素名到类的映射)及各个表模型元素，由GeneralComponentParser生成。
 */
public class TableModelLoader extends EMPService {

	private String modelFile = "tableModels.xml";

	private Map models = new HashMap();

	public void setModelFile(String modelFile) {
		this.modelFile = modelFile;
	}

	public TableModel getTableModel(String modelId) {
		return (TableModel) models.get(modelId);
	}

	public void initialize(String factoryName) throws Exception {
		// modelFile is used as given unless a factory named factoryName has a file name; then it
		// is resolved beside that file, so a factory file /conf/app.xml gives
		// /conf/tableModels.xml.
		String path = modelFile;
		ComponentFactory owner = ComponentFactory.getComponentFactory(factoryName);
		if (owner != null && owner.getFileName() != null)
			path = new File(new File(owner.getFileName()).getParentFile(), modelFile).getPath();

		ComponentFactory factory = new ComponentFactory();
		factory.setComponentParser(new GeneralComponentParser());
		factory.initializeComponentFactory(factoryName + ".tableModels", path);
		// The temporary factory is unregistered at once, yet the local reference is still used
		// below to fetch components.
		ComponentFactory.removeComponentFactory(factoryName + ".tableModels");

		Document doc = new XMLDocumentLoader().loadXMLDocument(path);
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE || "classMap".equals(node.getNodeName()))
				continue;
			TableModel model = (TableModel) factory.getComponent(factory.getNodeAttributeValue("id", node));
			// Keyed by each model's own id; a repeated id replaces the earlier model, and the map
			// is not cleared between calls.
			models.put(model.getId(), model);
		}
		EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.INFO, 0, "Loaded " + models.size() + " table models from " + path);
	}
}
