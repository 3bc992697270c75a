/*
 * Builds an OMConfig tree from an XML object-definition document by acting as a SAX handler.
 * startElement creates a config node for each recognised tag and makes it the current container.
 * endElement pops that node and attaches it to the new current container, or to the OMConfig when
 * no container is open, so nesting in the XML becomes nesting in the tree. if and else elements
 * keep a parallel stack of enabled flags, and while a branch is disabled no containers are pushed.
 * Imports load property files used to expand attribute values, and parse further files into the
 * same OMConfig through a nested parser.
 */
package com.belsanex.framework.am.config;

import com.belsanex.ConfigAssertionException;
import com.belsanex.framework.am.annotation.Global;
import com.belsanex.util.PropertyReplacer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Stack;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX callbacks share the mutable fields below, so one instance handles one document at a
 * time; each file import uses a new instance.
 */
public class OMConfigParser extends DefaultHandler {

	/**
	 * Element names recognised by startElement and endElement; any other name below the root
	 * aborts parsing.
	 */
	public static final String TAG_OBJECT = "object";
	public static final String TAG_BEAN = "bean";
	public static final String TAG_POJO = "pojo";
	public static final String TAG_PROPERTY = "property";
	public static final String TAG_FIELD = "field";
	public static final String TAG_IMPORT = "import";
	public static final String TAG_REF = "ref";
	public static final String TAG_VALUE = "value";
	public static final String TAG_CLASSREF = "class-ref";
	public static final String TAG_REQUESTMAPPING = "request-mapping";
	public static final String TAG_ACTIONS = "actions";
	public static final String TAG_ACTION = "action";
	public static final String TAG_CONSTRUCTOR = "constructor";
	public static final String TAG_LIST = "list";
	public static final String TAG_MAP = "map";
	public static final String TAG_KEY = "key";
	public static final String TAG_ENTRY = "entry";
	public static final String TAG_IF = "if";
	public static final String TAG_ELSE = "else";

	/**
	 * Attribute names read through AttributesWrap, so their values get property replacement.
	 */
	public static final String PROP_LOCAL = "local";
	public static final String PROP_CONDITION = "condition";
	public static final String PROP_ALIAS = "alias";
	
	public static final String PROP_ID = "id";
	public static final String PROP_CLASS = "class";
	public static final String PROP_NAME = "name";
	public static final String PROP_FILE = "file";
	public static final String PROP_PROPERTIES = "properties";
	public static final String PROP_BEAN = "bean";
	public static final String PROP_OBJECT = "object";
	public static final String PROP_VALUE = "value";
	public static final String PROP_KEY = "key";
	public static final String PROP_TYPE = "type";
	public static final String PROP_REF = "ref";
	public static final String PROP_ARG = "arg";
	public static final String PROP_CLASSREF = "class-ref";
	public static final String PROP_SHAREMODE = "share-mode";
	public static final String PROP_MAPPINGBASE = "mapping-base";
	public static final String PROP_MAPPING = "mapping";
	public static final String PROP_CHARSET = "charset";
	public static final String PROP_HTTPMETHOD = "http-method";
	public static final String PROP_METHOD = "method";
	public static final String PROP_HTTPCONTENTTYPE = "http-content-type";
	public static final String PROP_RESQULT = "result";
	public static final String PROP_MATCH = "match";
	public static final String PROP_FACTORY = "factory";
	public static final String PROP_FACTORYMETHOD = "factory-method";
	public static final String PROP_INITMETHOD = "init-method";
	public static final String PROP_LASTINITMETHOD = "last-init-method";
	public static final String PROP_DESTROYMETHOD = "destroy-method";
	
	/**
	 * Element depth, raised in startElement and lowered in endElement; depth 1 is the root
	 * element, which creates no config node.
	 */
	private int level;
	private OMConfig config;
	/**
	 * Innermost open config node, or null at the top level; it is not itself on containerStack,
	 * which holds only the enclosing nodes.
	 */
	private Object currentContainer;
	private Stack<Object> containerStack;

	/**
	 * True while the current element lies in an enabled branch of every enclosing if and else;
	 * conditionStack holds the value that was in effect outside each open if or else.
	 */
	private boolean conditionEnabled;
	private Stack<Boolean> conditionStack;
	
	/**
	 * Table used to expand attribute values: a copy of parentProperties plus any imported property
	 * files. parentProperties is the importing parser's table, which receives imports not marked
	 * local.
	 */
	protected Properties properties;
	protected Properties parentProperties;

	private Locator locator;
	private String configPath;
	
	/**
	 * Combines the config path with the parser's current line; usable only during a parse, because
	 * the SAX parser supplies the locator.
	 */
	public XMLFileLocation getCurrentLocaltion() {
		return new XMLFileLocation(this.configPath, this.locator.getLineNumber());
	}

	/**
	 * Saves the current flag so the matching popCondition in endElement restores it when the if or
	 * else closes.
	 */
	public void pushCondition(boolean value) {
		this.conditionStack.push(this.conditionEnabled);
		this.conditionEnabled = value;
	}
	
	/**
	 * Returns the flag saved by the most recent push, which is the state outside the innermost
	 * open if or else.
	 */
	public boolean outerLevelCondition() {
		return this.conditionStack.peek();
	}
	
	public boolean popCondition() {
		boolean v = this.conditionEnabled;
		this.conditionEnabled = this.conditionStack.pop();
		return v;
	}
	
	/**
	 * Each push in startElement is matched by one pop in endElement for the same tag, so
	 * currentContainer is back on the parent when a child closes.
	 */
	public void pushContainer(Object container) {
		this.containerStack.push(this.currentContainer);
		this.currentContainer = container;
	}
	
	public Object popContainer() {
		Object obj = this.currentContainer;
		this.currentContainer = this.containerStack.pop();;
		return obj;
	}
	
	@Override
	public void setDocumentLocator(Locator locator) {
		super.setDocumentLocator(locator);
		this.locator = locator;
	}

	//-- DTD
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		// Serves the known objects DTD from the classpath; every other external entity resolves to
		// an empty source, so the parser never fetches it.
		if ("-//Belsanex Tech. Co.//DTD Objects 1.0//EN".equals(publicId)) {
			InputStream ins = this.getClass().getResourceAsStream("/dtds/objects-1.0.dtd");
			return new InputSource(ins);
		}
		// other external entities are not loaded
		return new InputSource(new StringReader(""));
	}

	/**
	 * Tries the path as a file first and, if that yields null for any reason, as a classpath
	 * resource.
	 */
	public OMConfig parse(String path, OMConfig parent, Properties parentProperties) {
		OMConfig cfg;
		cfg = this.parseFile(path, parent, parentProperties);
		if (cfg == null) {
			cfg = this.parseClassLoaderResource(path, parent, parentProperties);
		}
		return cfg;
	}

	/**
	 * Returns null when the path is neither an openable file nor a classpath resource; callers
	 * check for null before loading.
	 */
	public InputStream openFileAsStream(String path) {
		InputStream strm = null;
		try {
			strm = new FileInputStream(path); //first try open file
		} catch (FileNotFoundException e1) { //file is failed to be found, then try to open as resource
			strm = this.getClass().getClassLoader().getResourceAsStream(path); //try is the path represents a classpath resource 
		}
		return strm;
	}
	
	/**
	 * Any failure, including a missing file or a parse error, becomes null so that parse(String,
	 * ...) can fall back to the classpath; errors while closing are ignored.
	 */
	public OMConfig parseFile(String path, OMConfig parent, Properties parentProperties) {
		InputStream strm = null;
		try {
			strm = new FileInputStream(path);
			this.configPath = path;
			return this.parse(strm, parent, parentProperties, path);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				strm.close();
			} catch (Exception e) {
			}
		}
	}

	
	/**
	 * Encodes the text as UTF-8 for the parser; a null path is reported as <INLINE> in error
	 * locations.
	 */
	public OMConfig parseXMLString(String string, OMConfig parent, Properties parentProperties, String path) {
		InputStream strm = null;
		try {
			strm = new ByteArrayInputStream(string.getBytes("UTF-8"));
			if (path == null) {
				path = "<INLINE>";
			}
			this.configPath = path;
			return this.parse(strm, parent, parentProperties, path);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				strm.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A missing resource gives a null stream, which parse(InputStream, ...) turns into null.
	 */
	public OMConfig parseClassLoaderResource(String path, OMConfig parent, Properties parentProperties) {
		InputStream strm = null;
		try {
			strm = this.getClass().getClassLoader().getResourceAsStream(path); //try is the path represents a classpath resource
			this.configPath = path;
			return this.parse(strm, parent, parentProperties, path);
		} catch (Exception e) { //failed to open as resource
			return null;
		} finally {
			try {
				strm.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * All path-based variants end here. Any exception, including ConfigAssertionException raised
	 * by throwParseException inside a callback, is printed and turned into null.
	 */
	public OMConfig parse(InputStream ins, OMConfig parent, Properties parentProperties, String configURI) {
		if (ins == null) {
			return null;
		}
		
		SAXParserFactory factory;
		
		factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		
		// With a parent, results go into that same OMConfig, which is how an imported file merges
		// into the importing one.
		if (parent != null) {
			this.config = parent;
		} else {
			this.config = new OMConfig(null);
			this.config.setConfigURI(configURI);
		}
		
		// The parent table is copied, so imports in this document change the copy and reach the
		// parent only through the export step in endElement.
		if (parentProperties != null) {
			this.parentProperties = parentProperties;
			this.properties = new Properties();
			this.properties.putAll(parentProperties);
		}
		
		// Parser state is reset on each call, so an instance can be reused after a finished parse.
		this.level = 0;
		this.containerStack = new Stack<Object>();
		this.conditionStack = new Stack<Boolean>();
		this.conditionEnabled = true;
		
		try {
			// Parse the input
			SAXParser parser = factory.newSAXParser();
			parser.parse(ins, this);
			
			ins.close();
			
			OMConfig config = this.config;
			
			// The field is cleared so the handler keeps no reference to the result.
			this.config = null;
			
			return config;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Prefixes the message with the current file and line; the exception leaves the SAX callback
	 * and is caught in parse(InputStream, ...).
	 */
	public void throwParseException(String message) {
		throw new ConfigAssertionException("[OM][Error] " + this.getCurrentLocaltion() + " " + message);
	}
	
	public void throwParseException(String message, Throwable e) {
		throw new ConfigAssertionException("[OM][Error] " + this.getCurrentLocaltion() + " " + message, e);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// SAX may deliver one text node in several calls, so chunks are appended; whitespace is
		// kept. Text outside a value element is ignored.
		if (this.currentContainer instanceof ValueConfig) {
			ValueConfig valCfg = (ValueConfig)this.currentContainer;
			if (valCfg.value == null) {
				valCfg.value = new String(ch, start, length);
			} else {
				String value = valCfg.value;
				valCfg.value = value + new String(ch, start, length);
			}
		}
	}
	
	/**
	 * For file URLs the URI form decodes escapes such as %20 in the path; other protocols, or a
	 * failed conversion, fall back to the raw path part of the URL.
	 */
	private static File toFile(URL url) {
		if ("file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (Exception e) {
			}
		}
		return new File(url.getFile());
	}
	
	private void scanJar(String jar) {
		URI jarURI = null;
		try {
			Enumeration<URL> jarURLs = this.getClass().getClassLoader().getResources("");
			while (jarURLs.hasMoreElements()) {
				URL url = jarURLs.nextElement();
				File f = toFile(url);
				File fullPath = new File(f, jar);
				if (fullPath.exists()) { //first check the classpath root, then the sibling lib directory of classes
					jarURI = fullPath.toURI();
					break;
				} else if (f.getName().equals("classes") && f.isDirectory()) {
					if (f.exists()) {
						File p = f.getParentFile();
						if (p != null) {
							p = new File(p, "lib/" + jar);
							if (p.exists()) {
								jarURI = p.toURI();
								break;
							}
						}
					}
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (jarURI != null) {
			JarFile jarFile = null;
			try { 
				jarFile = new JarFile(new File(jarURI));
				Enumeration<JarEntry> iterator = jarFile.entries();
				while (iterator.hasMoreElements()) {
					JarEntry entry = iterator.nextElement();
					String name = entry.getName();
					if (name.endsWith(".class") && !entry.isDirectory()) {
						try {
							// Example: entry com/x/A.class drops its 6-character suffix and
							// becomes com.x.A.
							String className = name.substring(0, name.length() - 6).replace('/', '.');
							Class<?> clazz = Class.forName(className);
							Global global = clazz.getAnnotation(Global.class);
							if (global != null && global.id() != null) {
								ObjectConfig objCfg = new ObjectConfig(this.getCurrentLocaltion());
								objCfg.className = className;
								this.config.add(objCfg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (jarFile != null) {
					try {
						jarFile.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		this.level--;

		// In a disabled branch startElement pushed no container, so only if and else need their
		// condition popped to keep both stacks balanced.
		if (!this.conditionEnabled) {
			if (qName.equals(TAG_IF) || qName.equals(TAG_ELSE)) {
				this.popCondition();
			}
		} else if (qName.equals(TAG_IF) || qName.equals(TAG_ELSE)) {
			this.popCondition();
		} else if (qName.equals(TAG_OBJECT) || qName.equals(TAG_POJO) || qName.equals(TAG_BEAN)) { //OBJECT
			ObjectConfig objCfg = (ObjectConfig) this.popContainer();
			
			// A value attribute becomes a one-argument constructor holding that value, with String
			// as the default class. For example, <object value="42"/> yields class
			// java.lang.String and one constructor arg "42". An explicit constructor element
			// conflicts with this.
			if (objCfg.getValue() != null) {
				if (objCfg.getConstructor() != null) {
					this.throwParseException("'value' property cannot be used together with 'constructor' element in tag '" + qName + "'");
				}
				ConstructorConfig cc = new ConstructorConfig(this.getCurrentLocaltion());
				PropertyConfig arg = new PropertyConfig(this.getCurrentLocaltion());
				arg.value = objCfg.getValue();
				cc.addArg(arg);
				objCfg.addConstructor(cc);
				
				if (objCfg.getClassName() == null) {
					objCfg.setClassName(String.class.getName());
				}
			}

			// Attaches the object to whatever encloses it. At top level it goes into the OMConfig;
			// a PropertyLikeConfig takes it as its value; a key or entry takes it as key or value;
			// a list appends it.
			if (this.currentContainer == null) {
				this.config.add(objCfg);
			} else if (this.currentContainer instanceof PropertyLikeConfig) {
				PropertyLikeConfig prop = (PropertyLikeConfig)this.currentContainer;
				prop.value = objCfg;
			} else if (this.currentContainer instanceof MapKeyConfig) {
				MapKeyConfig mkcfg = (MapKeyConfig)this.currentContainer;
				mkcfg.key = objCfg;
			} else if (this.currentContainer instanceof MapEntryConfig) {
				MapEntryConfig entry = (MapEntryConfig)this.currentContainer;
				entry.value = objCfg;
			} else if (this.currentContainer instanceof ListConfig) {
				ListConfig list = (ListConfig)this.currentContainer;
				list.add(objCfg);
			} else {
				this.throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_PROPERTY)) { //PROPERTY
			// A property closed inside a constructor element becomes the next constructor
			// argument, in document order.
			PropertyConfig propCfg = (PropertyConfig)this.popContainer();
			
			if (this.currentContainer instanceof ObjectConfig) {
				ObjectConfig objCfg = (ObjectConfig)this.currentContainer;
				objCfg.addProperty(propCfg);
			} else if (this.currentContainer instanceof ConstructorConfig) {
				ConstructorConfig ctorCfg = (ConstructorConfig)this.currentContainer;
				ctorCfg.addArg(propCfg);
			} else {
				this.throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_FIELD)) { //FIELD
			// Fields are accepted only directly inside an object.
			FieldConfig propCfg = (FieldConfig)this.popContainer();
			
			if (this.currentContainer instanceof ObjectConfig) {
				ObjectConfig objCfg = (ObjectConfig)this.currentContainer;
				objCfg.addField(propCfg);
			} else {
				this.throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_VALUE)) { //VALUE
			// The collected text, which is null for an empty element, is placed the same way as an
			// object, but never at top level.
			ValueConfig valCfg = (ValueConfig)this.popContainer();
			
			if (this.currentContainer instanceof PropertyLikeConfig) {
				PropertyLikeConfig prop = (PropertyLikeConfig)this.currentContainer;
				prop.value = valCfg.value;
			} else if (this.currentContainer instanceof MapKeyConfig) {
				MapKeyConfig mkcfg = (MapKeyConfig)this.currentContainer;
				mkcfg.key = valCfg.value;
			} else if (this.currentContainer instanceof MapEntryConfig) {
				MapEntryConfig entry = (MapEntryConfig)this.currentContainer;
				entry.value = valCfg.value;
			} else if (this.currentContainer instanceof ListConfig) {
				ListConfig list = (ListConfig)this.currentContainer;
				list.add(valCfg.value);
			} else {
				this.throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_IMPORT)) { // IMPORT
			ImportConfig impCfg = (ImportConfig)this.popContainer();
			
			// Property files are handled before the file import, so the imported document already
			// sees the new values through this.properties.
			if (impCfg.properties != null) {
				Properties props = new Properties();
				InputStream insProp = this.openFileAsStream(impCfg.properties);
				if (insProp == null) {
					this.throwParseException("property file '" + impCfg.properties + "' cannot be opened");
				}
				try {
					Reader reader = new InputStreamReader(insProp, "UTF-8");
					props.load(reader);
					reader.close();
					insProp.close();
				} catch (IOException e) {
					this.throwParseException("property file '" + impCfg.properties + "' is failed to load", e);
				}
				// Without inherited properties the loaded set becomes the table as is. Otherwise
				// it is merged, with loaded keys overriding existing ones, and also exported to
				// the importing parser unless local is "true" in any letter case.
				if (this.properties == null) {
					this.properties = props;
				} else {
					this.properties.putAll(props);
					if (this.parentProperties != null && (impCfg.local == null || !impCfg.local.toLowerCase().equals("true"))) { // local means the properties are only valid locally, otherwise, they will be exported to parent OMConfig.
						this.parentProperties.putAll(props);
					}
				}
			}
			
			if (impCfg.file != null) {
				// A name ending in .jar triggers a scan for @Global classes. Any other name is
				// parsed by a fresh parser into the same OMConfig with this parser's current
				// properties.
				if (impCfg.file.endsWith(".jar")) { //scan JAR for global config object
					this.scanJar(impCfg.file);
				} else {
					OMConfigParser nestedParser = new OMConfigParser();
					if (nestedParser.parse(impCfg.file, this.config, this.properties) == null) {
						this.throwParseException("imported file '" + impCfg.file + "' cannot be parsed");
					}
					// Import is accepted only at top level; this check runs after the nested parse
					// has already added its content.
					if (this.currentContainer != null) {
						this.throwParseException("'" + qName + "' should not be here");
					}
				}
			}

		} else if (qName.equals(TAG_CLASSREF)) { //CLASS-REF
			// class-ref definitions are accepted only at top level, where they are added straight
			// to the OMConfig.
			ClassRefConfig classRefCfg = (ClassRefConfig)this.popContainer();
			if (this.currentContainer == null) {
				this.config.add(classRefCfg);
			} else {
				this.throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_CONSTRUCTOR)) { //CONSTRUCTOR
			ConstructorConfig cfg = (ConstructorConfig)this.popContainer();
			if (this.currentContainer instanceof ObjectConfig) {
				((ObjectConfig)this.currentContainer).addConstructor(cfg);
			} else {
				this.throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_LIST)) { //LIST
			// Lists and maps may nest in each other, fill a property or entry value, or serve as a
			// map key.
			ListConfig cfg = (ListConfig)this.popContainer();
			if (this.currentContainer instanceof PropertyLikeConfig) {
				PropertyLikeConfig prop = (PropertyLikeConfig)this.currentContainer;
				prop.value = cfg;
			} else if (this.currentContainer instanceof MapEntryConfig) {
				MapEntryConfig entry = (MapEntryConfig)this.currentContainer;
				entry.value = cfg;
			} else if (this.currentContainer instanceof ListConfig) {
				ListConfig list = (ListConfig)this.currentContainer;
				list.add(cfg);
			} else if (this.currentContainer instanceof MapKeyConfig) {
				MapKeyConfig mkcfg = (MapKeyConfig)this.currentContainer;
				mkcfg.key = cfg;
			} else {
				this.throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_MAP)) { //MAP
			MapConfig cfg = (MapConfig)this.popContainer();
			if (this.currentContainer instanceof PropertyLikeConfig) {
				PropertyLikeConfig prop = (PropertyLikeConfig)this.currentContainer;
				prop.value = cfg;
			} else if (this.currentContainer instanceof MapEntryConfig) {
				MapEntryConfig entry = (MapEntryConfig)this.currentContainer;
				entry.value = cfg;
			} else if (this.currentContainer instanceof ListConfig) {
				ListConfig list = (ListConfig)this.currentContainer;
				list.add(cfg);
			} else if (this.currentContainer instanceof MapKeyConfig) {
				MapKeyConfig mkcfg = (MapKeyConfig)this.currentContainer;
				mkcfg.key = cfg;
			} else {
				this.throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_KEY)) { //KEY
			// A key element only gathers a key for its enclosing entry, replacing any key
			// attribute.
			MapKeyConfig cfg = (MapKeyConfig)this.popContainer();
			if (this.currentContainer instanceof MapEntryConfig) {
				MapEntryConfig prop = (MapEntryConfig)this.currentContainer;
				prop.key = cfg.key;
			} else {
				this.throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_ENTRY)) { //ENTRY
			// Entries join their map only when they close, so child key and value elements have
			// already filled them.
			MapEntryConfig cfg = (MapEntryConfig)this.popContainer();
			if (this.currentContainer instanceof MapConfig) {
				MapConfig mcfg = (MapConfig)this.currentContainer;
				mcfg.add(cfg);
			} else {
				this.throwParseException("'" + qName + "' should not be here");
			}
		}
	}
	
	/**
	 * Inner class, so getValue reads the parser's current properties at call time, including files
	 * imported earlier in the same document.
	 */
	public class AttributesWrap {
		private Attributes _attributes;
		public AttributesWrap(Attributes _attributes) {
			this._attributes = _attributes;
		}

		/**
		 * Values longer than three characters go through property replacement against the current
		 * table. Shorter ones, and null for an absent attribute, are returned unchanged.
		 */
		public String getValue(String qName) {
			String str = this._attributes.getValue(qName);
			if (str != null && str.length() > 3) {
				str = PropertyReplacer.replaceProperties(str, properties, true, true);
				return str;
			} else {
				return str;
			}
		}
	}
	
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes _attributes) throws SAXException {
		super.startElement(uri, localName, qName, _attributes);
		
		AttributesWrap attributes = new AttributesWrap(_attributes);
		
		this.level++;
		// The root element at depth 1 only opens the document and builds no node.
		if (this.level > 1) {
			// In a disabled branch no nodes are built. A nested if records false. An else enables
			// only when the state outside the innermost open if was enabled. For example, an if
			// whose check failed inside an enabled region leaves the flag false, so its child else
			// pushes !false = true.
			if (!this.conditionEnabled) {
				if (qName.equals(TAG_IF)) {
					this.pushCondition(this.conditionEnabled);
				} else if (qName.equals(TAG_ELSE)) {
					if (this.outerLevelCondition()) {
						this.pushCondition(!this.conditionEnabled);
					} else {
						this.pushCondition(false);
					}
				}
				
				return;
			} else if (qName.equals(TAG_OBJECT) || qName.equals(TAG_POJO) || qName.equals(TAG_BEAN)) { //OBJECT
				ObjectConfig objCfg = new ObjectConfig(this.getCurrentLocaltion());
				objCfg.setId(attributes.getValue(PROP_ID));
				objCfg.setClassName(attributes.getValue(PROP_CLASS));
				objCfg.setClassRef(attributes.getValue(PROP_CLASSREF));
				objCfg.setRef(attributes.getValue(PROP_REF));
				objCfg.setValue(attributes.getValue(PROP_VALUE));
				objCfg.setShareMode(attributes.getValue(PROP_SHAREMODE));
				objCfg.setFactory(attributes.getValue(PROP_FACTORY));
				objCfg.setFactoryMethod(attributes.getValue(PROP_FACTORYMETHOD));
				objCfg.setInitMethod(attributes.getValue(PROP_INITMETHOD));
				objCfg.setDestroyMethod(attributes.getValue(PROP_DESTROYMETHOD));
				objCfg.setLastInitMethod(attributes.getValue(PROP_LASTINITMETHOD));
				
				// pojo and bean fix the type; object takes it from the type attribute, defaulting
				// to bean.
				if (qName.equals(TAG_POJO)) {
					objCfg.type = TAG_POJO;
				} else if (qName.equals(TAG_BEAN)) {
					objCfg.type = TAG_BEAN;
				} else {
					objCfg.type = attributes.getValue(PROP_TYPE);
					if (objCfg.type == null) {
						objCfg.type = TAG_BEAN;
					}
				}

				this.pushContainer(objCfg);
			} else if (qName.equals(TAG_PROPERTY)) { //PROPERTY
				PropertyConfig propCfg = new PropertyConfig(this.getCurrentLocaltion());
				propCfg.name = attributes.getValue(PROP_NAME);
				propCfg.ref = attributes.getValue(PROP_REF);
				propCfg.value = attributes.getValue(PROP_VALUE);

				this.pushContainer(propCfg);
			} else if (qName.equals(TAG_FIELD)) { //FIELD
				FieldConfig propCfg = new FieldConfig(this.getCurrentLocaltion());
				propCfg.name = attributes.getValue(PROP_NAME);
				propCfg.ref = attributes.getValue(PROP_REF);
				propCfg.value = attributes.getValue(PROP_VALUE);

				this.pushContainer(propCfg);
			} else if (qName.equals(TAG_VALUE)) { //VALUE
				ValueConfig valCfg = new ValueConfig(this.getCurrentLocaltion());
				this.pushContainer(valCfg);
			} else if (qName.equals(TAG_IMPORT)) { //IMPORT
				ImportConfig impCfg = new ImportConfig(this.getCurrentLocaltion());
				impCfg.id = attributes.getValue(PROP_ID);
				impCfg.file = attributes.getValue(PROP_FILE);
				impCfg.properties = attributes.getValue(PROP_PROPERTIES);
				impCfg.local = attributes.getValue(PROP_LOCAL);

				this.pushContainer(impCfg);
			} else if (qName.equals(TAG_CLASSREF)) { //CLASS-REF
				ClassRefConfig classRefCfg = new ClassRefConfig(this.getCurrentLocaltion());
				classRefCfg.id = attributes.getValue(PROP_ID);
				classRefCfg.className = attributes.getValue(PROP_CLASS);

				this.pushContainer(classRefCfg);
			} else if (qName.equals(TAG_CONSTRUCTOR)) { //CONSTRUCTOR
				this.pushContainer(new ConstructorConfig(this.getCurrentLocaltion()));
			} else if (qName.equals(TAG_LIST)) { //LIST
				ListConfig cfg = new ListConfig(this.getCurrentLocaltion());
				cfg.setListClass(attributes.getValue(PROP_CLASS));
				cfg.setListClassRef(attributes.getValue(PROP_CLASSREF));
				this.pushContainer(cfg);
			} else if (qName.equals(TAG_MAP)) { //MAP
				MapConfig cfg = new MapConfig(this.getCurrentLocaltion());
				cfg.setMapClass(attributes.getValue(PROP_CLASS));
				cfg.setMapClassRef(attributes.getValue(PROP_CLASSREF));
				// A file attribute preloads entries from a UTF-8 properties file before any child
				// entry is read.
				String file = attributes.getValue(PROP_FILE);
				if (file != null) {
					Properties props = new Properties();
					InputStream insProp = this.openFileAsStream(file);
					if (insProp == null) {
						this.throwParseException("property file '" + file + "' cannot be opened");
					}
					try {
						Reader reader = new InputStreamReader(insProp, "UTF-8");
						props.load(reader);
						reader.close();
						insProp.close();
					} catch (IOException e) {
						this.throwParseException("property file '" + file + "' is failed to load", e);
					}
					// Keys come from stringPropertyNames, so their order does not follow the file;
					// child entry elements are added after them.
					for (String key : props.stringPropertyNames()) {
						String value = props.getProperty(key);
						MapEntryConfig entry = new MapEntryConfig(this.getCurrentLocaltion());
						entry.key = key;
						entry.value = value;
						cfg.add(entry);
					}
				}
				this.pushContainer(cfg);
			} else if (qName.equals(TAG_KEY)) { //KEY
				MapKeyConfig cfg = new MapKeyConfig(this.getCurrentLocaltion());
				this.pushContainer(cfg);
			} else if (qName.equals(TAG_ENTRY)) { //ENTRY
				MapEntryConfig cfg = new MapEntryConfig(getCurrentLocaltion());
				// Attribute key and value may later be replaced by child key or value elements.
				cfg.key = attributes.getValue(PROP_KEY);
				cfg.value = attributes.getValue(PROP_VALUE);
				this.pushContainer(cfg);
			} else if (qName.equals(TAG_ELSE)) {
				// This is reached only inside an if whose condition held. Because conditionEnabled
				// is true here, the else pushes false and its content is skipped.
				if (this.outerLevelCondition()) {
					this.pushCondition(!this.conditionEnabled);
				} else {
					this.pushCondition(false);
				}
			} else if (qName.equals(TAG_IF)) {
				// condition is trimmed and read as on/true/t/1 or off/false/f/0, ignoring letter
				// case, or else as a class name whose static no-argument check() result is used,
				// with null counting as false. The branch is enabled when the outer state is
				// enabled and the result's string form equals value, which defaults to "true". For
				// example, check() returning "prod" with value="prod" enables it.
				String condition = attributes.getValue(PROP_CONDITION);
				String value = attributes.getValue(PROP_VALUE);
				if (value == null) {
					value = "true";
				}
				
				Object condValue = null;
				
				if (condition == null) {
					this.throwParseException("no condition");
				} else {
					condition = condition.trim();
					if (condition.toLowerCase().equals("on") || condition.toLowerCase().equals("true") || condition.toLowerCase().equals("t") || condition.equals("1")) {
						condValue = true;
					} else if (condition.toLowerCase().equals("off") || condition.toLowerCase().equals("false") || condition.toLowerCase().equals("f") || condition.equals("0")) {
						condValue = false;
					} else {
						try {
							Class<?> clazz = Class.forName(condition);
							Method m = clazz.getMethod("check");
							condValue = m.invoke(null);
							if (condValue == null) {
								condValue = false;
							}
						} catch (Exception e) {
							this.throwParseException("bad conditon '" + condition + "'", e);
						}
					}
				}
				
				this.pushCondition(this.conditionEnabled && condValue.toString().equals(value));
			} else {
				// Any unrecognised tag below the root aborts the parse through
				// ConfigAssertionException.
				this.throwParseException("bad TAG '" + qName + "'");
			}
		}
	}

}
