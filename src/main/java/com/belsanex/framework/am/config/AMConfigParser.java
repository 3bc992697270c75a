/*
 * Builds an AMConfig tree from an XML configuration document by reacting to SAX start, text and
 * end events. Each start tag creates a config object and pushes it as the current container. The
 * matching end tag pops it and attaches it to whichever container is now on top, so the nesting in
 * the XML becomes the nesting of config objects. If/else tags keep a separate stack of enabled
 * flags, and elements inside a disabled branch are skipped. Import tags merge property files into
 * the substitution properties and parse further config files into the same AMConfig.
 */
package com.belsanex.framework.am.config;

import com.belsanex.ConfigAssertionException;
import com.belsanex.util.PropertyReplacer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AMConfigParser extends DefaultHandler {
	/**
	 * Element names matched against qName in startElement and endElement; matching is exact and
	 * case-sensitive because namespace awareness is turned off.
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
	public static final String TAG_RESPONSEMAPPING = "response-mapping";
	public static final String TAG_ACTIONS = "actions";
	public static final String TAG_ACTION = "action";
	public static final String TAG_INTERCEPTOR = "interceptor";
	public static final String TAG_INTERCEPTORSTACK = "interceptor-stack";
	public static final String TAG_CONSTRUCTOR = "constructor";
	public static final String TAG_LIST = "list";
	public static final String TAG_MAP = "map";
	public static final String TAG_KEY = "key";
	public static final String TAG_ENTRY = "entry";
	public static final String TAG_IF = "if";
	public static final String TAG_ELSE = "else";

	/**
	 * Attribute names read through AttributesWrap, so every value looked up with these keys goes
	 * through property substitution first.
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
	public static final String PROP_MATCHSTRING = "match-string";
	public static final String PROP_FACTORY = "factory";
	public static final String PROP_FACTORYMETHOD = "factory-method";
	public static final String PROP_STACKREF = "stack-ref";
	public static final String PROP_ACCESS = "access";
	public static final String PROP_INITMETHOD = "init-method";
	public static final String PROP_LASTINITMETHOD = "last-init-method";
	public static final String PROP_DESTROYMETHOD = "destroy-method";

	/**
	 * Element depth: 1 is the root element, which startElement skips, so only deeper elements
	 * create containers.
	 */
	private int level;
	/**
	 * AMConfig being filled; either a new one or the parent handed to parse, and cleared once a
	 * parse succeeds.
	 */
	private AMConfig config;
	/**
	 * Innermost open config object; null means the element being closed sits directly under the
	 * root, which is where top-level items are added to config.
	 */
	private Object currentContainer;
	/**
	 * Saved outer containers, one per open element that created a container; pushContainer and
	 * popContainer keep it in step with currentContainer.
	 */
	private Stack<Object> containerStack;

	/**
	 * True while the current if/else branch is active; when false, startElement and endElement
	 * only track if/else nesting and ignore all other elements.
	 */
	private boolean conditionEnabled;
	/**
	 * Enabled flags saved by pushCondition, one for each open if or else element, restored in
	 * reverse order by popCondition.
	 */
	private Stack<Boolean> conditionStack;

	/**
	 * Properties used for ${}-style substitution in attribute values; a copy of parentProperties
	 * plus any property files imported by this document.
	 */
	protected Properties properties;
	/**
	 * Caller's properties object; imports that are not marked local also write into it, so their
	 * values reach the importing document's parser.
	 */
	protected Properties parentProperties;

	/**
	 * Wraps the SAX attributes so each attribute value is run through PropertyReplacer against the
	 * current properties before use.
	 */
	public class AttributesWrap {
		private Attributes _attributes;

		public AttributesWrap(Attributes _attributes) {
			super();
			this._attributes = _attributes;
		}

		/**
		 * Returns null for a missing attribute; values of three characters or fewer are returned
		 * unchanged, longer ones are passed to PropertyReplacer with the current properties.
		 */
		public String getValue(String qName) {
			String str = _attributes.getValue(qName);
			if (str != null && str.length() > 3) {
				str = PropertyReplacer.replaceProperties(str, properties, true, true);
			}
			return str;
		}
	}

	/**
	 * Set by the SAX parser before any element event and used to stamp each config object with its
	 * line number.
	 */
	private Locator locator;
	/**
	 * Source name shown in locations and error messages; the public parse methods set it before
	 * parsing, and inline strings use "<INLINE>".
	 */
	private String configPath;

	/**
	 * Needs setDocumentLocator to have run, so it is only valid during SAX callbacks.
	 */
	public XMLFileLocation getCurrentLocaltion() {
		return new XMLFileLocation(configPath, locator.getLineNumber());
	}

	/**
	 * Saves the current flag and makes value the new one; every push here is matched by a
	 * popCondition when the if or else element ends.
	 */
	public void pushCondition(boolean value) {
		conditionStack.push(conditionEnabled);
		conditionEnabled = value;
	}

	/**
	 * Reads the flag saved by the most recent pushCondition without removing it.
	 */
	public boolean outerLevelCondition() {
		return conditionStack.peek();
	}

	/**
	 * Returns the flag that was active inside the element and restores the one from before it.
	 */
	public boolean popCondition() {
		boolean v = conditionEnabled;
		conditionEnabled = conditionStack.pop();
		return v;
	}

	/**
	 * Makes container current and remembers the previous one, so the matching popContainer at the
	 * end tag can return to it.
	 */
	public void pushContainer(Object container) {
		containerStack.push(currentContainer);
		currentContainer = container;
	}

	/**
	 * Returns the container being closed; afterwards currentContainer is its parent, which
	 * endElement uses with instanceof to decide where to attach it.
	 */
	public Object popContainer() {
		Object obj = currentContainer;
		currentContainer = containerStack.pop();
		return obj;
	}

	/**
	 * Keeps the locator so getCurrentLocaltion can report line numbers.
	 */
	@Override
	public void setDocumentLocator(Locator locator) {
		super.setDocumentLocator(locator);
		this.locator = locator;
	}

	/**
	 * For the one public identifier tested here, the DTD is read from the classpath resource
	 * /dtds/actions-1.0.dtd, so no network or file lookup is needed; for any other identifier null
	 * is returned and the parser resolves the systemId itself.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {

		if ("-//Belsanex Tech. Co.//DTD Actions 1.0//EN".equals(publicId)) {
			InputStream ins = this.getClass().getResourceAsStream("/dtds/actions-1.0.dtd");
			return new InputSource(ins);
		}

		return null;
	}

	/**
	 * Tries the path as a file first; a null result, whether the file is missing or fails to
	 * parse, leads to a second try as a classpath resource.
	 */
	public AMConfig parse(String path, AMConfig parent, Properties parentProperties) {
		AMConfig cfg = parseFile(path, parent, parentProperties);

		if (cfg == null)
			cfg = parseClassLoaderResource(path, parent, parentProperties);

		return cfg;
	}

	/**
	 * Opens path as a file, or as a classpath resource when no such file exists; null when neither
	 * is found, which the import handling reports as an error.
	 */
	public InputStream openFileAsStream(String path) {
		InputStream strm = null;

		try {
			strm = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			strm = this.getClass().getClassLoader().getResourceAsStream(path);
		}

		return strm;
	}

	/**
	 * Every failure, including a missing file or a parse error raised by the handler, ends in a
	 * null result instead of an exception.
	 */
	public AMConfig parseFile(String path, AMConfig parent, Properties parentProperties) {
		AMConfig cfg = null;
		InputStream strm = null;
		try {
			strm = new FileInputStream(path);
			configPath = path;
			cfg = parse(strm, parent, parentProperties, path);
		} catch (Exception e) {
			cfg = null;
		} finally {
			try {
				strm.close();
			} catch (Exception e2) {
			}
		}
		return cfg;
	}

	/**
	 * Parses XML held in a string; the text is encoded as UTF-8 bytes, so an XML declaration
	 * naming another encoding would not match the bytes.
	 */
	public AMConfig parseXMLString(String string, AMConfig parent, Properties parentProperties, String path) {
		AMConfig cfg = null;
		InputStream strm = null;

		try {
			strm = new ByteArrayInputStream(string.getBytes("UTF-8"));

			// Inline XML has no file name, so a fixed label is used in locations and error
			// messages.
			if (path == null)
				path = "<INLINE>";

			configPath = path;

			cfg = parse(strm, parent, parentProperties, path);
		} catch (Exception e) {
			cfg = null;
		} finally {
			try {
				strm.close();
			} catch (Exception e2) {
			}
		}
		return cfg;
	}

	/**
	 * Loads path through the class loader; a resource that is not found gives a null stream, which
	 * parse turns into a null result.
	 */
	public AMConfig parseClassLoaderResource(String path, AMConfig parent, Properties parentProperties) {
		AMConfig cfg = null;
		InputStream strm = null;
		try {
			strm = this.getClass().getClassLoader().getResourceAsStream(path);
			configPath = path;
			cfg = parse(strm, parent, parentProperties, path);
		} catch (Exception e) {
			cfg = null;
		} finally {
			try {
				strm.close();
			} catch (Exception e2) {
			}
		}
		return cfg;
	}

	/**
	 * Core parse: resets all per-document state, runs the SAX parser with this object as handler,
	 * and returns the filled AMConfig or null on any exception.
	 */
	public AMConfig parse(InputStream ins, AMConfig parent, Properties parentProperties, String configURI) {

		if (ins == null)
			return null;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);

		// With a parent, new items are added straight into the caller's AMConfig; this is how
		// imported files join the importing document's configuration.
		if (parent != null) {
			config = parent;
		} else {
			config = new AMConfig(null);
			config.setConfigURI(configURI);
		}

		// A copy is used so imports marked local stay in this document; when parentProperties is
		// null, properties keeps whatever value it already held.
		if (parentProperties != null) {
			this.parentProperties = parentProperties;
			properties = new Properties();
			properties.putAll(parentProperties);
		}

		// Resets nesting state so a parser instance can be reused for another document.
		level = 0;
		containerStack = new Stack<Object>();

		conditionStack = new Stack<Boolean>();
		conditionEnabled = true;

		SAXParser parser;
		try {
			parser = factory.newSAXParser();
			parser.parse(ins, this);
			ins.close();
			// Clears the field before returning so the parser does not keep a reference to the
			// finished configuration.
			AMConfig config = this.config;
			this.config = null;
			return config;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * The message starts with the file and line of the current element, from getCurrentLocaltion.
	 */
	public void throwParseException(String message) {
		throw new ConfigAssertionException("[AM][Error] " + getCurrentLocaltion() + message);
	}

	public void throwParseException(String message, Throwable e) {
		throw new ConfigAssertionException("[AM][Error] " + getCurrentLocaltion() + message, e);
	}

	/**
	 * SAX may deliver one text node in several chunks, so text is appended to what has already
	 * been collected, not stored once.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		// Text is kept only inside a value element; text anywhere else, including whitespace
		// between tags, is dropped, while text inside value is kept untrimmed.
		if (currentContainer instanceof ValueConfig) {
			ValueConfig valCfg = (ValueConfig) currentContainer;
			if (valCfg.value == null)
				valCfg.value = new String(ch, start, length);
			else {
				String value = valCfg.value;
				valCfg.value = value + new String(ch, start, length);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Decremented before the disabled check so depth stays in step with startElement, which
		// increments for every element.
		level--;

		// Inside a disabled branch no containers were pushed, so only if/else flags are popped to
		// keep the condition stack balanced.
		if (!conditionEnabled) {
			if (qName.equals(TAG_IF) || qName.equals(TAG_ELSE))
				popCondition();
			return;
		}

		// Each if or else pushed a flag in startElement; popping here restores the enclosing
		// state.
		if (qName.equals(TAG_IF) || qName.equals(TAG_ELSE)) {
			popCondition();
		} else if (qName.equals(TAG_OBJECT) || qName.equals(TAG_POJO) || qName.equals(TAG_BEAN)) {
			// The cast assumes startElement pushed an ObjectConfig for this tag; the parent
			// container's type decides which slot receives the object.
			ObjectConfig objCfg = (ObjectConfig) popContainer();
			// PropertyLikeConfig is tested first, so a container matching several of these types
			// gets the object as its value.
			if (currentContainer instanceof PropertyLikeConfig) {
				PropertyLikeConfig prop = (PropertyLikeConfig) currentContainer;
				prop.value = objCfg;
			} else if (currentContainer instanceof ActionConfig) {
				ActionConfig prop = (ActionConfig) currentContainer;
				prop.objectConfig = objCfg;
			} else if (currentContainer instanceof ActionsConfig) {
				ActionsConfig prop = (ActionsConfig) currentContainer;
				prop.objectConfig = objCfg;
			} else if (currentContainer instanceof RequestMappingConfig) {
				RequestMappingConfig prop = (RequestMappingConfig) currentContainer;
				prop.nestedObject = objCfg;
			} else if (currentContainer instanceof ResponseMappingConfig) {
				ResponseMappingConfig prop = (ResponseMappingConfig) currentContainer;
				prop.nestedObject = objCfg;
			} else if (currentContainer instanceof MapKeyConfig) {
				MapKeyConfig mkcfg = (MapKeyConfig) currentContainer;
				mkcfg.key = objCfg;
			} else if (currentContainer instanceof MapEntryConfig) {
				MapEntryConfig entry = (MapEntryConfig) currentContainer;
				entry.value = objCfg;
			} else if (currentContainer instanceof ListConfig) {
				ListConfig list = (ListConfig) currentContainer;
				list.add(objCfg);
			} else if (currentContainer instanceof InterceptorConfig) {
				InterceptorConfig icfg = (InterceptorConfig) currentContainer;
				icfg.object = objCfg;
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_PROPERTY)) {
			// A property becomes a named value on an object, an argument of a constructor in
			// document order, or a property of an action or actions element.
			PropertyConfig propCfg = (PropertyConfig) popContainer();
			if (currentContainer instanceof ObjectConfig) {
				ObjectConfig objCfg = (ObjectConfig) currentContainer;
				objCfg.addProperty(propCfg);
			} else if (currentContainer instanceof ConstructorConfig) {
				ConstructorConfig ctorCfg = (ConstructorConfig) currentContainer;
				ctorCfg.addArg(propCfg);
			} else if (currentContainer instanceof ActionConfig) {
				ActionConfig actCfg = (ActionConfig) currentContainer;
				actCfg.addProperty(propCfg);
			} else if (currentContainer instanceof ActionsConfig) {
				ActionsConfig actsCfg = (ActionsConfig) currentContainer;
				actsCfg.addProperty(propCfg);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_FIELD)) {
			// Fields are allowed only directly inside an object element.
			FieldConfig propCfg = (FieldConfig) popContainer();
			if (currentContainer instanceof ObjectConfig) {
				ObjectConfig objCfg = (ObjectConfig) currentContainer;
				objCfg.addField(propCfg);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_VALUE)) {
			// The collected text, or null if the element had no text, replaces any value the
			// parent got from its own value attribute.
			ValueConfig valCfg = (ValueConfig) popContainer();
			if (currentContainer instanceof PropertyLikeConfig) {
				PropertyLikeConfig prop = (PropertyLikeConfig) currentContainer;
				prop.value = valCfg.value;
			} else if (currentContainer instanceof MapKeyConfig) {
				MapKeyConfig mkcfg = (MapKeyConfig) currentContainer;
				mkcfg.key = valCfg.value;
			} else if (currentContainer instanceof MapEntryConfig) {
				MapEntryConfig entry = (MapEntryConfig) currentContainer;
				entry.value = valCfg.value;
			} else if (currentContainer instanceof ListConfig) {
				ListConfig list = (ListConfig) currentContainer;
				list.add(valCfg.value);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_IMPORT)) {
			// Imports must sit directly under the root; the check runs only after the import has
			// been processed, so properties and the nested file are already loaded when the error
			// is raised.
			ImportConfig impCfg = (ImportConfig) popContainer();

			// Example: properties="app.properties" is opened as a file or classpath resource, read
			// as UTF-8, and its keys override same-named keys in properties.
			if (impCfg.properties != null) {
				Properties props = new Properties();
				InputStream insProp = openFileAsStream(impCfg.properties);
				if (insProp == null) {
					throwParseException("property file '" + impCfg.properties + "' cannot be opened");
				}
				try {
					// Reading through a UTF-8 reader lets property files hold non-ASCII text
					// without escapes.
					Reader reader = new InputStreamReader(insProp, "UTF-8");
					props.load(reader);
					reader.close();
				} catch (IOException e) {
					throwParseException("property file '" + impCfg.properties + "' is failed to load", e);
				} finally {
					try {
						insProp.close();
					} catch (IOException e2) {
					}
				}

				// With no properties yet, the loaded set is used as is and is not passed on to
				// parentProperties.
				if (properties == null)
					properties = props;
				else {
					properties.putAll(props);
					// Unless local is "true" in any letter case, the imported keys are also
					// written into the caller's properties; for a nested parser that object is the
					// importing parser's own properties, so the keys reach the outer document.
					if (parentProperties != null
							&& (impCfg.local == null || !impCfg.local.toLowerCase().equals("true")))
						parentProperties.putAll(props);
				}
			}

			// The nested parser tries the path as a file, then as a classpath resource.
			if (impCfg.file != null) {
				AMConfigParser nestedParser = new AMConfigParser();
				// Properties are merged before the nested file is parsed, so the nested file can
				// use them. The nested parser adds into this same AMConfig and starts from a copy
				// of these properties. A nested file that cannot be read or parsed raises an error
				// here.
				if (nestedParser.parse(impCfg.file, this.config, properties) == null)
					throwParseException("config file '" + impCfg.file + "' cannot be loaded");
			}

			if (currentContainer != null) {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_ACTIONS)) {
			// An actions element is accepted only at the top level, where it is added to config.
			ActionsConfig actsCfg = (ActionsConfig) popContainer();
			if (currentContainer == null) {
				config.add(actsCfg);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_ACTION)) {
			ActionConfig actCfg = (ActionConfig) popContainer();
			// An action must be directly inside an actions element.
			if (currentContainer instanceof ActionsConfig) {
				ActionsConfig actsCfg = (ActionsConfig) currentContainer;
				actsCfg.add(actCfg);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_REQUESTMAPPING)) {
			// Request mappings may be global, or belong to a single action or to an actions group.
			RequestMappingConfig rmCfg = (RequestMappingConfig) popContainer();
			if (currentContainer == null) {
				config.add(rmCfg);
			} else if (currentContainer instanceof ActionConfig) {
				ActionConfig prop = (ActionConfig) currentContainer;
				prop.add(rmCfg);
			} else if (currentContainer instanceof ActionsConfig) {
				ActionsConfig prop = (ActionsConfig) currentContainer;
				prop.add(rmCfg);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_RESPONSEMAPPING)) {
			// Response mappings follow the same placement rules as request mappings.
			ResponseMappingConfig rmCfg = (ResponseMappingConfig) popContainer();
			if (currentContainer == null) {
				config.add(rmCfg);
			} else if (currentContainer instanceof ActionConfig) {
				ActionConfig prop = (ActionConfig) currentContainer;
				prop.add(rmCfg);
			} else if (currentContainer instanceof ActionsConfig) {
				ActionsConfig prop = (ActionsConfig) currentContainer;
				prop.add(rmCfg);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_INTERCEPTOR)) {
			// Interceptors may be global, part of an interceptor stack, or attached to an action
			// or actions element.
			InterceptorConfig cfg = (InterceptorConfig) popContainer();
			if (currentContainer == null) {
				config.add(cfg);
			} else if (currentContainer instanceof InterceptorStackConfig) {
				InterceptorStackConfig prop = (InterceptorStackConfig) currentContainer;
				prop.add(cfg);
			} else if (currentContainer instanceof ActionsConfig) {
				ActionsConfig prop = (ActionsConfig) currentContainer;
				prop.add(cfg);
			} else if (currentContainer instanceof ActionConfig) {
				ActionConfig prop = (ActionConfig) currentContainer;
				prop.add(cfg);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_INTERCEPTORSTACK)) {
			// Interceptor stacks are accepted only at the top level.
			InterceptorStackConfig cfg = (InterceptorStackConfig) popContainer();
			if (currentContainer == null) {
				config.add(cfg);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_CONSTRUCTOR)) {
			// Constructors are accepted only inside an object element.
			ConstructorConfig cfg = (ConstructorConfig) popContainer();
			if (currentContainer instanceof ObjectConfig) {
				((ObjectConfig) currentContainer).addConstructor(cfg);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_LIST)) {
			// A list can be a property value, a map entry value, a list item or a map key, so
			// lists and maps can nest to any depth.
			ListConfig cfg = (ListConfig) popContainer();
			if (currentContainer instanceof PropertyLikeConfig) {
				PropertyLikeConfig prop = (PropertyLikeConfig) currentContainer;
				prop.value = cfg;
			} else if (currentContainer instanceof MapEntryConfig) {
				MapEntryConfig entry = (MapEntryConfig) currentContainer;
				entry.value = cfg;
			} else if (currentContainer instanceof ListConfig) {
				ListConfig list = (ListConfig) currentContainer;
				list.add(cfg);
			} else if (currentContainer instanceof MapKeyConfig) {
				MapKeyConfig mkcfg = (MapKeyConfig) currentContainer;
				mkcfg.key = cfg;
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_MAP)) {
			MapConfig cfg = (MapConfig) popContainer();
			if (currentContainer instanceof PropertyLikeConfig) {
				PropertyLikeConfig prop = (PropertyLikeConfig) currentContainer;
				prop.value = cfg;
			} else if (currentContainer instanceof MapEntryConfig) {
				MapEntryConfig entry = (MapEntryConfig) currentContainer;
				entry.value = cfg;
			} else if (currentContainer instanceof ListConfig) {
				ListConfig list = (ListConfig) currentContainer;
				list.add(cfg);
			} else if (currentContainer instanceof MapKeyConfig) {
				MapKeyConfig mkcfg = (MapKeyConfig) currentContainer;
				mkcfg.key = cfg;
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_KEY)) {
			// Copies whatever the key element collected (text, object, list or map) into the
			// entry, replacing a key given by attribute.
			MapKeyConfig cfg = (MapKeyConfig) popContainer();
			if (currentContainer instanceof MapEntryConfig) {
				MapEntryConfig prop = (MapEntryConfig) currentContainer;
				prop.key = cfg.key;
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		} else if (qName.equals(TAG_ENTRY)) {
			// Entries are accepted only inside a map.
			MapEntryConfig cfg = (MapEntryConfig) popContainer();
			if (currentContainer instanceof MapConfig) {
				MapConfig mcfg = (MapConfig) currentContainer;
				mcfg.add(cfg);
			} else {
				throwParseException("'" + qName + "' should not be here");
			}
		}
	}

	/**
	 * Creates a config object for each known element, fills it from attributes, and pushes it so
	 * nested elements and the end tag can find it.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes _attributes) throws SAXException {
		super.startElement(uri, localName, qName, _attributes);

		// Wrapped once per element so every attribute read below gets property substitution.
		AttributesWrap attributes = new AttributesWrap(_attributes);

		// The root element only raises the depth; it creates no container, so its direct children
		// see a null currentContainer.
		level++;
		if (level <= 1)
			return;

		// inside a disabled branch only the nesting of if/else is tracked
		if (!conditionEnabled) {
			// A nested if in a disabled branch stays disabled; pushing a flag keeps it paired with
			// the pop at its end tag.
			if (qName.equals(TAG_IF)) {
				pushCondition(conditionEnabled);
			} else if (qName.equals(TAG_ELSE)) {
				if (outerLevelCondition())
					pushCondition(!conditionEnabled);
				else
					pushCondition(false);
			}
			return;
		}

		// Object, pojo and bean share one config type; only the type value differs.
		if (qName.equals(TAG_OBJECT) || qName.equals(TAG_POJO) || qName.equals(TAG_BEAN)) {
			ObjectConfig objCfg = new ObjectConfig(getCurrentLocaltion());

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
			
			// For pojo and bean the tag fixes the type; for object the type attribute is used, and
			// without one it falls back to "bean".
			if(qName.equals(TAG_POJO)){
				objCfg.type = "pojo";
			}else if(qName.equals(TAG_BEAN)){
				objCfg.type = "bean";
			}else{
				objCfg.type = attributes.getValue(PROP_TYPE);
				if(objCfg.type == null){
					objCfg.type = "bean";
				}
			}
			
			// Pushed so nested property, field and constructor elements attach to this object.
			pushContainer(objCfg);
		} else if (qName.equals(TAG_PROPERTY)) {
			PropertyConfig propCfg = new PropertyConfig(getCurrentLocaltion());
			propCfg.name = attributes.getValue(PROP_NAME);
			propCfg.ref = attributes.getValue(PROP_REF);
			propCfg.value = attributes.getValue(PROP_VALUE);
			pushContainer(propCfg);
		} else if (qName.equals(TAG_FIELD)) {
			FieldConfig propCfg = new FieldConfig(getCurrentLocaltion());
			propCfg.name = attributes.getValue(PROP_NAME);
			propCfg.ref = attributes.getValue(PROP_REF);
			propCfg.value = attributes.getValue(PROP_VALUE);
			pushContainer(propCfg);
		} else if (qName.equals(TAG_VALUE)) {
			// Starts empty; characters fills in the text and the end tag hands it to the parent.
			ValueConfig valCfg = new ValueConfig(getCurrentLocaltion());
			pushContainer(valCfg);
		} else if (qName.equals(TAG_IMPORT)) {
			// Attributes are only stored here; loading happens at the end tag, after any children.
			ImportConfig impCfg = new ImportConfig(getCurrentLocaltion());
			impCfg.id = attributes.getValue(PROP_ID);
			impCfg.file = attributes.getValue(PROP_FILE);
			impCfg.properties = attributes.getValue(PROP_PROPERTIES);
			impCfg.local = attributes.getValue(PROP_LOCAL);
			pushContainer(impCfg);
		} else if (qName.equals(TAG_ACTIONS)) {
			ActionsConfig actsCfg = new ActionsConfig(getCurrentLocaltion());

			actsCfg.mappingBase = attributes.getValue(PROP_MAPPINGBASE);
			actsCfg.result = attributes.getValue(PROP_RESQULT);
			actsCfg.httpContentType = attributes.getValue(PROP_HTTPCONTENTTYPE);
			actsCfg.httpMethod = attributes.getValue(PROP_HTTPMETHOD);
			actsCfg.objectRef = attributes.getValue(PROP_OBJECT);
			actsCfg.methodName = attributes.getValue(PROP_METHOD);
			actsCfg.access = attributes.getValue(PROP_ACCESS);
			actsCfg.charset = attributes.getValue(PROP_CHARSET);

			pushContainer(actsCfg);
		} else if (qName.equals(TAG_ACTION)) {
			ActionConfig actCfg = new ActionConfig(getCurrentLocaltion());
			actCfg.mapping = attributes.getValue(PROP_MAPPING);
			actCfg.result = attributes.getValue(PROP_RESQULT);
			actCfg.httpContentType = attributes.getValue(PROP_HTTPCONTENTTYPE);
			actCfg.httpMethod = attributes.getValue(PROP_HTTPMETHOD);
			actCfg.objectRef = attributes.getValue(PROP_OBJECT);
			actCfg.methodName = attributes.getValue(PROP_METHOD);
			actCfg.access = attributes.getValue(PROP_ACCESS);
			actCfg.charset = attributes.getValue(PROP_CHARSET);
			pushContainer(actCfg);
		} else if (qName.equals(TAG_REQUESTMAPPING)) {
			RequestMappingConfig rmCfg = new RequestMappingConfig(getCurrentLocaltion());
			rmCfg.id = attributes.getValue(PROP_ID);
			rmCfg.matchClassName = attributes.getValue(PROP_MATCH);
			rmCfg.ref = attributes.getValue(PROP_REF);
			rmCfg.object = attributes.getValue(PROP_OBJECT);

			// Example: arg="2" sets arg to 2; an absent or empty attribute leaves the default, and
			// non-numeric text raises NumberFormatException, which ends the parse with null.
			String arg = attributes.getValue(PROP_ARG);

			if (arg != null && !arg.isEmpty()) {
				rmCfg.arg = Integer.parseInt(arg);
			}

			pushContainer(rmCfg);
		} else if (qName.equals(TAG_RESPONSEMAPPING)) {
			ResponseMappingConfig rmCfg = new ResponseMappingConfig(getCurrentLocaltion());
			rmCfg.id = attributes.getValue(PROP_ID);
			rmCfg.matchClassName = attributes.getValue(PROP_MATCH);
			rmCfg.ref = attributes.getValue(PROP_REF);
			rmCfg.matchString = attributes.getValue(PROP_MATCHSTRING);
			rmCfg.object = attributes.getValue(PROP_OBJECT);
			pushContainer(rmCfg);
		} else if (qName.equals(TAG_INTERCEPTOR)) {
			InterceptorConfig cfg = new InterceptorConfig(getCurrentLocaltion());
			cfg.ref = attributes.getValue(PROP_REF);
			cfg.stackRef = attributes.getValue(PROP_STACKREF);
			pushContainer(cfg);
		} else if (qName.equals(TAG_INTERCEPTORSTACK)) {
			InterceptorStackConfig cfg = new InterceptorStackConfig(getCurrentLocaltion());
			cfg.setId(attributes.getValue(PROP_ID));
			pushContainer(cfg);
		} else if (qName.equals(TAG_CONSTRUCTOR)) {
			pushContainer(new ConstructorConfig(getCurrentLocaltion()));
		} else if (qName.equals(TAG_LIST)) {
			ListConfig cfg = new ListConfig(getCurrentLocaltion());
			cfg.setListClass(attributes.getValue(PROP_CLASS));
			cfg.setListClassRef(attributes.getValue(PROP_CLASSREF));
			pushContainer(cfg);
		} else if (qName.equals(TAG_MAP)) {
			MapConfig cfg = new MapConfig(getCurrentLocaltion());
			cfg.setMapClass(attributes.getValue(PROP_CLASS));
			cfg.setMapClassRef(attributes.getValue(PROP_CLASSREF));
			pushContainer(cfg);
		} else if (qName.equals(TAG_KEY)) {
			pushContainer(new MapKeyConfig(getCurrentLocaltion()));
		} else if (qName.equals(TAG_ENTRY)) {
			// Attribute key and value are defaults; nested key, value, object, list or map
			// elements replace them at their end tags.
			MapEntryConfig cfg = new MapEntryConfig(getCurrentLocaltion());
			cfg.key = attributes.getValue(PROP_KEY);
			cfg.value = attributes.getValue(PROP_VALUE);
			pushContainer(cfg);
		} else if (qName.equals(TAG_ELSE)) {
			if (outerLevelCondition())
				pushCondition(!conditionEnabled);
			else
				pushCondition(false);
		} else if (qName.equals(TAG_IF)) {
			// Example: condition="on" with no value attribute gives true, which equals the default
			// "true", so the body is enabled.
			String condition = attributes.getValue(PROP_CONDITION);
			String value = attributes.getValue(PROP_VALUE);

			// With no value attribute, the branch is enabled when the condition evaluates to true.
			if (value == null)
				value = "true";

			Object condValue = null;

			if (condition == null) {
				throwParseException("no condition");
			} else {
				// Trimmed, then matched case-insensitively against on/true/t and off/false/f, or
				// exactly against 1 and 0.
				condition = condition.trim();
				if (condition.toLowerCase().equals("on") || condition.toLowerCase().equals("true") || condition.toLowerCase().equals("t") || condition.equals("1"))
					condValue = true;
				else if (condition.toLowerCase().equals("off") || condition.toLowerCase().equals("false") || condition.toLowerCase().equals("f") || condition.equals("0"))
					condValue = false;
				else {
					// otherwise the condition names a class with a static check() method
					try {
						// The class is loaded by name and check() is called with a null receiver,
						// so it must be a public static method with no parameters.
						Class<?> clazz = Class.forName(condition);
						Method m = clazz.getMethod("check");
						condValue = m.invoke(null);

						// A null result counts as false, so a value of "false" would enable the
						// branch.
						if (condValue == null)
							condValue = false;
					} catch (Exception e) {
						throwParseException("bad conditon '" + condition + "'", e);
					}
				}
			}

			// The result is compared as text with value; for example, check() returning "prod"
			// with value="prod" enables the branch, but only if the enclosing branch is enabled
			// too.
			pushCondition(conditionEnabled && condValue.toString().equals(value));
		} else {
			// Any element name outside the known set ends the parse with an error naming the tag.
			throwParseException("bad TAG '" + qName + "'");
		}
	}

}
