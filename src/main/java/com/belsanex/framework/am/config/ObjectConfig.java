/*
 * Describes how one object is created and set up: class name or class reference, constructor,
 * factory and factory method, init, last-init and destroy methods, share mode, plus named
 * properties, unnamed properties and fields. As properties are added, they are split by whether
 * they carry a name, and getPropertyByName searches only the named ones.
 */
package com.belsanex.framework.am.config;

import java.util.ArrayList;
import java.util.List;

public class ObjectConfig extends ConfigItem {
	public ObjectConfig (XMLFileLocation loc) {super(loc);}

	public ConstructorConfig getConstructor() {
		return constructor;
	}

	public void addConstructor(ConstructorConfig c) {
		this.constructor = c;
	}

	/**
	 * The type is lower-cased before the comparison, so "POJO" and "Pojo" both match. A null type
	 * throws NullPointerException.
	 */
	public boolean isPOJO() {
		return type.toLowerCase().equals("pojo");
	}

	public boolean isBean() {
		return type.toLowerCase().equals("bean");
	}

	public String getRef() {
		return ref;
	}
	
	public String getClassName() {
		return className;
	}
	
	public String getClassRef() {
		return classRef;
	}

	/**
	 * A property with a null name goes to the unnamed list and is never returned by
	 * getPropertyByName. All other properties keep their insertion order.
	 */
	public void addProperty(PropertyConfig prop) {
		if (prop.name == null) {
			unnamedPropertyList.add(prop);
		} else {
			propertyList.add(prop);
		}
	}
	
	public void addField(FieldConfig prop) {
		fieldList.add(prop);
	}

	public List<PropertyConfig> getPropertyList() {
		return propertyList;
	}

	/**
	 * A linear search that returns the first match, so with duplicate names the earliest one added
	 * wins. An unknown name returns null.
	 */
	public PropertyConfig getPropertyByName(String name) {
		for (PropertyConfig prop : propertyList) {
			if (prop.name != null && prop.name.equals(name))
				return prop;
		}
		return null;
	}

	public List<PropertyConfig> getUnnamedPropertyList() {
		return unnamedPropertyList;
	}

	public List<FieldConfig> getFieldList() {
		return fieldList;
	}

	public String getId() {
		return id;
	}
	
	public void setClassName (String className) {
		this.className = className;
	}

	public void setClassRef (String classRef) {
		this.classRef = classRef;
	}
	
	public void setRef(String ref) {
		this.ref = ref;
	}

	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	public int getShareMode() {
		return shareMode;
	}
	
	/**
	 * Case is ignored: "Prototype" or "CLONE" sets mode 1, and any other non-null text sets 0.
	 * Null leaves the current mode, 0 by default, unchanged.
	 */
	public void setShareMode(String mode) {
		if (mode != null) {
			mode = mode.toLowerCase();
			if (mode.equals("prototype") || mode.equals("clone")) {
				this.shareMode = 1;
				return;
			}
			this.shareMode = 0;
		}
	}
	
	public void setFactory(String factory) {
		this.factory = factory;
	}
	
	public String getFactory() {
		return this.factory;
	}

	public void setFactoryMethod(String factoryMethod) {
		this.factoryMethod = factoryMethod;
	}
	
	public String getFactoryMethod() {
		return this.factoryMethod;
	}

	public void setInitMethod(String initMethod) {
		this.initMethod = initMethod;
	}
	
	public String getInitMethod() {
		return this.initMethod;
	}

	public void setDestroyMethod(String destroyMethod) {
		this.destroyMethod = destroyMethod;
	}
	
	public String getDestroyMethod() {
		return this.destroyMethod;
	}

	public void setLastInitMethod(String lastInitMethod) {
		this.lastInitMethod = lastInitMethod;
	}
	
	public String getLastInitMethod() {
		return this.lastInitMethod;
	}

	public String type;
	public OMConfig parentConfig;

	public String id;
	public String ref;
	public String className;
	public String classRef;
	public String value;
	public String factory;
	public String lastInitMethod;
	public String factoryMethod;
	public String initMethod;
	public String destroyMethod;
	/**
	 * setShareMode only ever stores 0 or 1, but the field is public, so other values can be
	 * assigned directly.
	 */
	public int shareMode = 0;

	public List<PropertyConfig> propertyList = new ArrayList<PropertyConfig>();
	public List<PropertyConfig> unnamedPropertyList = new ArrayList<PropertyConfig>();
	public List<FieldConfig> fieldList = new ArrayList<FieldConfig>();

	public ConstructorConfig constructor;
}
