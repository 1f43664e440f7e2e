/*
 * Abstract base for parsers that turn XML elements into objects: subclasses supply parseTheElement
 * and isInnerAttribute, and this class supplies reflection helpers. setBeanAttributes copies an
 * element's attributes into setters and an optional bulk Map method. addComponentToBean attaches a
 * built child to its parent through a matching set/add method, or falls back to List or Map
 * insertion. Attribute reads through getNodeAttributeValue delegate to the owning
 * ComponentFactory. componentFactory must therefore be set, by constructor or setter, before they
 * are used.
 */
package com.obmerex.emp.component.xml;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * @Description: Base parser that turns app-components XML elements into beans.
 */

public abstract class ComponentParser {

	protected ComponentFactory componentFactory;
	
	public ComponentParser() {
		
	}
	
	public ComponentParser(ComponentFactory componentFactory ) {
		this.componentFactory = componentFactory;
	}
	
	/**
	 * @Description: Builds the bean described by the given element
	 * @param document
	 * @param elementNode
	 * @return
	 */
	public abstract Object parseTheElement(org.w3c.dom.Document document,Node elementNode) throws Exception;
	

	/**
	 * @Description: Sets the element's attributes on the bean
	 * @param bean
	 * @param elementNode
	 */
	public void setBeanAttributes(Object bean, Node elementNode) {
		// Each attribute not reserved by isInnerAttribute is tried as a setter and also collected
		// into a map. If the bean has a public method named EMPConstance.SET_ATTR_METHOD taking a
		// Map, it is called once at the end with all collected attributes. Values are read raw
		// here, so '@' values are not resolved.
		NamedNodeMap attrs = elementNode.getAttributes();
		Node attr;
		String name;
		String value;
		Map attrMap = new HashMap();
		Method setAttrsMethod = null;
		
		try{
			String methodName = EMPConstance.SET_ATTR_METHOD;
			Class[] params = new Class[1];
			params[0] = Map.class;
			// A lookup failure only means the bean has no bulk attribute method.
			setAttrsMethod = bean.getClass().getMethod(methodName, params);
		}catch(Exception e) {
			
		}
		for(int i=0;i<attrs.getLength();i++) {
			attr = attrs.item(i);
			name = attr.getNodeName();
			value = attr.getNodeValue();
			if(this.isInnerAttribute(name)) {
				continue;
			}
			// The flag only suppresses the "failed to set" log in setBeanProperty, since the bulk
			// method will still receive the value.
			if(setAttrsMethod  != null ){
				this.setBeanProperty( bean , name , value ,true);
			}else{
				this.setBeanProperty( bean , name , value ,false);
			}
			attrMap.put(name , value );
		}
		try {
			if(setAttrsMethod != null ) {
				setAttrsMethod.invoke(bean, new Object[]{attrMap});
			}
		}catch(Exception e) {
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.ERROR,0,
					"Invok bean "+bean.getClass().getName()+" 's methos "+ setAttrsMethod.getName() +
					" with " + attrMap +" failed!",e);
		}
	}
	
	/**
	 * @Description: Whether the attribute is reserved and not set as a bean property
	 * @param name
	 * @return
	 */
	protected abstract boolean isInnerAttribute(String name);
	
	/**
	 * Sets a javaBean property, converting the value through a PropertyEditor if needed
	 * @param bean
	 * @param name
	 * @param value
	 */
	protected void setBeanProperty(Object bean , String name ,  Object value, boolean hasSetAttrsMethod ) {
		// The setter name is derived from the attribute name: "maxSize" gives "setMaxSize". A
		// public setX(String) is tried first; if it exists it is invoked and the method returns.
		// An exception other than NoSuchMethodException is logged at DEBUG and falls through to
		// the general search.
		String methodName = "set"+name.substring(0,1).toUpperCase()+name.substring(1);
		Method setterMethod;
		
		
		try {
			setterMethod = bean.getClass().getMethod(methodName,String.class);
			
			if(setterMethod != null) {
				setterMethod.invoke(bean, new Object[]{value});
				EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.DEBUG,0,
						"Invok bean "+bean.getClass().getName()+" 's methos " + setterMethod.getName() +
						" with " + value,
						null);
				return;
			}
		}catch(NoSuchMethodException e) {
		}catch(Exception e) {
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.DEBUG,0,
					"Invok bean "+bean.getClass().getName()+" 's methos "+ methodName + 
					" with " +value +" failed!",e);
		}
		
		try{

			// Checks each public method of that name with one parameter. An exact class match is
			// invoked directly. Otherwise a registered PropertyEditor for the parameter type
			// converts the value: with an int editor, "30" becomes 30 for setMaxSize(int). The
			// first method that either way accepts the value wins, and methods with no editor are
			// skipped.
			Method[] methods = bean.getClass().getMethods();
			for(int i=0;i<methods.length;i++) {
				if(!methods[i].getName().equals(methodName)) continue;
				
				Class[] parameterTypes = methods[i].getParameterTypes();
				if( parameterTypes.length == 1) {
					if( parameterTypes[0].equals(value.getClass()) ) {
						Object[] params = new Object[1];
						params[0] = value;
						methods[i].invoke(bean,params);
						EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.DEBUG,0,
								"Invok bean "+bean.getClass().getName()+" 's methos " + methods[i].getName() +
								" with " + value,
								null);
						return;
					}
					PropertyEditor editor = PropertyEditorManager.findEditor( parameterTypes[0] );
					if( editor != null ) {
						// String values are converted with setAsText; any other value is handed
						// over with setValue.
						if( String.class.isAssignableFrom( value.getClass() ) )
							editor.setAsText((String)value);
						else editor.setValue(value);
						Object[] params = new Object[1];
						params[0] = editor.getValue();
						methods[i].invoke(bean,params);
						EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.DEBUG,0,
								"Invok bean "+bean.getClass().getName()+" 's methos " + methods[i].getName() +
								" with " + value,
								null);
						return;
					}
				}
				
			}
			// Reaching here means no setter accepted the value; this is logged only when no bulk
			// attribute method will receive it instead.
			if(!hasSetAttrsMethod){
				EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.DEBUG,0,
						"Failed to set Bean ["+bean.getClass().getName()+"] 's property ["+name+"] value ["+value+"]!",
						null);
			}
		}catch(Exception e) {
			if(!hasSetAttrsMethod){
				EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.ERROR,0,
						"Failed to set Bean ["+bean.getClass().getName()+"] 's property ["+name+"] value ["+value+"]!",
						e);
			}
			
		}
		
	}
	
	/**
	 * @Description: Adds a child component to the bean through a matching set/add method,
	 * or directly when the bean is a List or Map
	 * @param bean
	 * @param addBean
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public void addComponentToBean(Object bean , Object addBean , String beanTagName , String nameAttr) {
		
		// Tries, in order: a reflective set/add method; List insertion, with a ListEntry unwrapped
		// to its value; Map insertion, with a MapEntry giving key and value; and otherwise a
		// logged error. Failures are logged, never thrown.
		Method method = this.foundAddOrSetBeanMethod(bean,addBean,beanTagName,nameAttr);
		if(method != null) {
			try{
				method.invoke(bean, new Object[]{addBean} );
			}catch(Exception e) {
				EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.ERROR,0,
						"Failed to add Component"+addBean.getClass().getName()+
						" to bean " + bean.getClass().getName(),
						e);
			}
		}else if (bean instanceof List)
		{
			if (addBean instanceof ListEntry)
			{
				((List) bean).add(((ListEntry) addBean).getValue());
			}else{
				((List) bean).add(addBean);
			}
		}else if (bean instanceof Map)
		{
			if (addBean instanceof MapEntry)
			{
				((Map) bean).put(((MapEntry) addBean).getKey(),((MapEntry) addBean).getValue());
			}else{
				String key = null;
				Class aclass = addBean.getClass();
				Method getMethod = null;
				try
				{
					// A null parameter-type array asks for the no-argument getId; getName and then
					// getKey are tried only when the earlier getter is missing.
					getMethod = aclass.getMethod("getId",(Class[])null);
				}catch (Exception e)
				{
				}
				if(getMethod == null){
					try
					{
						getMethod = aclass.getMethod("getName",(Class[])null);
					}catch (Exception e)
					{
					}
				}
				if(getMethod == null){
					try
					{
						getMethod = aclass.getMethod("getKey",(Class[])null);
					}catch (Exception e)
					{
					}
				}
				
				if(getMethod != null){
					try
					{
						// The getter's result is cast to String. A null key leaves the map
						// unchanged without a log, while a non-String key throws and is logged
						// below.
						key = (String) getMethod.invoke(addBean,(Object[])null);
						if(key != null)
							((Map) bean).put(key,addBean);
						
					}catch (Exception e)
					{
						EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.ERROR,0,
								"Failed to add Component"+addBean.getClass().getName()+
								" to bean " + bean.getClass().getName(),
								null);
					}
				}else{
					EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.ERROR,0,
							"Failed to add Component"+addBean.getClass().getName()+
							" to bean " + bean.getClass().getName(),
							null);
				}
				
			}
		}else{
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.ERROR,0,
					"Failed to add Component"+addBean.getClass().getName()+
					" to bean " + bean.getClass().getName(),
					null);					
		}
	}
	
	@SuppressWarnings("rawtypes")
	protected Method foundAddOrSetBeanMethod(Object bean, Object value,String beanTagName,String nameAttr ) {
		// candidate names: value class, tag name, interfaces, name attribute, then superclasses and their interfaces
		Method[] methods = bean.getClass().getMethods();
		// Builds candidate simple names in order: the value's class, the capitalised tag name, the
		// value class's directly declared interfaces, and the capitalised name attribute. Each
		// superclass and its declared interfaces follow, up to Object. For each candidate,
		// "set"+name is tried before "add"+name. For class a.Foo under tag "item", the order is
		// setFoo, addFoo, setItem, addItem, and so on. It ends with setObject and addObject, which
		// accept any value.
		List classes = new ArrayList();
		classes.add(value.getClass().getName());
		if(beanTagName != null){
			String tmp = beanTagName.substring(0 , 1).toUpperCase();
			tmp += beanTagName.substring(1);
			classes.add(tmp);
		}

	
		Class aClass = value.getClass();
		Class[] interfaces = aClass.getInterfaces();
		for(int i=0;i<interfaces.length;i++) {
			classes.add(interfaces[i].getName());
		}
		
		if(nameAttr!=null){
			String tmp = nameAttr.substring(0 , 1).toUpperCase();
			tmp += nameAttr.substring(1);
			classes.add(tmp);
		}
				
		while(aClass.getSuperclass() != null) {
			aClass = aClass.getSuperclass();
			classes.add( aClass.getName() );
			interfaces = aClass.getInterfaces();
			for(int i=0;i<interfaces.length;i++) {
				classes.add(interfaces[i].getName());
			}
		}
		
		
		String className;
		for(int i=0;i<classes.size();i++) {
			
			className = (String)classes.get(i);
			
			// The package prefix is stripped from class names; the tag and name-attribute entries
			// contain no dot and stay as they are.
			int idx = className.lastIndexOf(".");
			if(idx != -1 ) {
				className = className.substring(idx+1);
			}
			String methodName = "set"+className;
			Method method = this.getMethodMatch(value, methods, methodName);
			if(method != null) {
				return method;
			}

			methodName = "add"+className;
			method = this.getMethodMatch(value, methods, methodName);
			if(method != null) {
				return method;
			}

		}
 
		return null;
	}
	
	/**
	 * Same candidate order as foundAddOrSetBeanMethod, but without the name attribute and trying
	 * only the "add" prefix.
	 */
	protected Method foundAddBeanMethod(Object bean , Object value,String beanTagName) {
		Method[] methods = bean.getClass().getMethods();
		List classes = new ArrayList();
		classes.add(value.getClass().getName());
		if(beanTagName != null){
			String tmp = beanTagName.substring(0 , 1).toUpperCase();
			tmp += beanTagName.substring(1);
			classes.add(tmp);
		}
		Class aClass = value.getClass();
		Class[] interfaces = aClass.getInterfaces();
		for(int i=0;i<interfaces.length;i++) {
			classes.add(interfaces[i].getName());
		}
		
		while(aClass.getSuperclass() != null) {
			aClass = aClass.getSuperclass();
			classes.add( aClass.getName() );
			interfaces = aClass.getInterfaces();
			for(int i=0;i<interfaces.length;i++) {
				classes.add(interfaces[i].getName());
			}
		}
		
		
		String className;
		for(int i=0;i<classes.size();i++) {
			
			className = (String)classes.get(i);
			
			int idx = className.lastIndexOf(".");
			if(idx != -1 ) {
				className = className.substring(idx+1);
			}
			String methodName = "add"+className;
			Method method = this.getMethodMatch(value, methods, methodName);
			if(method != null) {
				return method;
			}

		}

		return null;
	}
	
	/**
	 * Returns the first public method with that name and one parameter assignable from the value's
	 * runtime class; value must be non-null. Ties follow the order of getMethods.
	 */
	protected Method getMethodMatch(Object value,Method[] methods,String methodName ) {
		for(int i=0;i<methods.length;i++) {
				
				String aMethodName = methods[i].getName();
				if(aMethodName.equals(methodName)) {
					Class[] params = methods[i].getParameterTypes();
					
					// single parameter that accepts the value's type
					if( params.length == 1 && params[0].isAssignableFrom(value.getClass()) ) {
						return methods[i];
					}
				}
			
			
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	protected void invokBeanMethod(Object bean , String methodName , Object value)throws Exception{
		Method method ;
		try{
			// Only an exact parameter type is tried here, then the immediate superclass;
			// interfaces are not tried, and if both lookups fail the NoSuchMethodException
			// propagates.
			method = bean.getClass().getMethod(methodName,new Class[]{value.getClass()} );
		}catch(Exception e) {
			method = bean.getClass().getMethod(methodName,new Class[]{value.getClass().getSuperclass()} );
		}
		if(method != null) {
			method.invoke(bean, new Object[]{value} );
			EMPLog.log(EMPConstance.EMP_COMP_FACTORY,EMPLog.DEBUG,0,
					"Invok bean "+bean.getClass().getName()+" 's methos " + method.getName(),
					null);
		}
	}
	
	public String getNodeAttributeValue(String name , Node elementNode) {
		// Delegating to the factory applies its '@' parameter resolution to every attribute read.
		return this.componentFactory.getNodeAttributeValue(name, elementNode);
	}
	
	public ComponentFactory getComponentFactory() {
		return componentFactory;
	}
	
	public void setComponentFactory(ComponentFactory componentFactory) {
		this.componentFactory = componentFactory;
	}

}
