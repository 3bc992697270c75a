/*
 * Renders FreeMarker templates into servlet responses, optionally keeping the rendered bytes in an
 * IWebContentCache keyed by the model's cache key or the template location. process stores the
 * current request in a thread-local so that the builtin url and protocol functions can read it
 * while rendering, and clears it afterwards. Freshness is tracked through custom attributes on
 * FreeMarker Template objects: a LastModified date stamped the first time an instance is seen, and
 * a has_expired flag set when a newer instance replaces one that a cached entry was built from.
 * hitCache serves an entry only while its time limit holds and the configuration still returns the
 * same Template instance.
 */
package com.belsanex.framework.am.tmpl.freemarker;

import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.annotation.Init;
import com.belsanex.framework.am.annotation.Inject;
import com.belsanex.framework.am.tmpl.ITemplateProcessor;
import com.belsanex.framework.am.tmpl.TemplateModel;
import com.belsanex.framework.cache.CachedWebContent;
import com.belsanex.framework.cache.IWebContentCache;
import com.belsanex.framework.condition.IsDevelopment;
import com.belsanex.framework.condition.IsTest;
import com.belsanex.framework.http.DownloadHelper;
import com.belsanex.util.ByteArrayHelper;
import com.belsanex.util.ByteArrayWriter;

import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FreeMarkerTemplateProcessor implements ITemplateProcessor {

	public static final String TEMPLATE_ATTR_LASTMODIFIED = "LastModified";
	public static final String TEMPLATE_ATTR_HASEXPIRED = "has_expired";
	/**
	 * Order matters: setConfig replaces this object, so encoding, template path, settings or
	 * exception handler applied earlier are not carried over, and init registers the builtin map
	 * on whichever configuration is current when it runs.
	 */
	private Configuration config = new Configuration();
	/**
	 * Shared-variable name under which setSharedObject exposes its object to every template.
	 */
	@Inject(id = "tempalte-shared-object-name", optional = true)
	private String templateSharedObjectName = "shared";
	/**
	 * Shared-variable name under which init exposes the builtin map.
	 */
	@Inject(id = "tempalte-builtin-object-name", optional = true)
	private String templateBuiltinObjectName = "builtin";
	/**
	 * Exposed to templates as serviceHost in the builtin map, but only when set.
	 */
	@Inject(id = "service-hostname", optional = true)
	private String serviceHostName;
	
	private String contentType = "text/html";
	private String characterEncoding = "UTF-8";
	/**
	 * Initial byte capacity of the in-memory buffer that collects output to be cached.
	 */
	private int outputCacheSize = 4096;
	private IWebContentCache cache;
	/**
	 * Decides caching whenever the model leaves cacheability unknown.
	 */
	private boolean defaultCacheable;
	/**
	 * Holds the request only during one process call on this thread; the url and protocol
	 * functions dereference it, so calling them outside process throws NullPointerException.
	 */
	private ThreadLocal<HttpServletRequest> savedReq = new ThreadLocal<>();
	/**
	 * When true, a re-rendered entry whose bytes equal the previous entry's keeps the previous
	 * last-modified date instead of the time of the re-render.
	 */
	private boolean tryHardToKeepLastModified;
	
	public void setTryHardToKeepLastModified(boolean tryHardToKeepLastModified) {
		this.tryHardToKeepLastModified = tryHardToKeepLastModified;
	}
	
	/**
	 * Template files are read as UTF-8 unless changed, and model values are wrapped with
	 * FreeMarker's default object wrapper.
	 */
	public FreeMarkerTemplateProcessor() {
		config.setDefaultEncoding("UTF-8");
		config.setObjectWrapper(ObjectWrapper.DEFAULT_WRAPPER);
	}
	
	/**
	 * Joins a path onto the request's context path without doubling or dropping the slash between
	 * them; with context "/app", "/a" and "a" both give "/app/a", "" gives "/app", and "" with
	 * "false" gives "/app/".
	 */
	public class URLFunction implements TemplateMethodModel {

		@Override
		public Object exec(List args) throws TemplateModelException {
			String url = (String)args.get(0);
			boolean trimSperator = true;
			// Template method arguments arrive as strings; only "true" (any case) keeps trimming,
			// and any other second argument turns it off.
			if (args.size() > 1)
				trimSperator = Boolean.parseBoolean((String)args.get(1));
			
			// With the root context "", "/a" stays "/a" and a trimmed "" stays "".
			String ctxPath = savedReq.get().getContextPath();
			if (url.startsWith("/")) {
				if (!ctxPath.endsWith("/")) {
					url = ctxPath + url;
				} else {
					url = ctxPath + url.substring(1);
				}
			} else {
				if (!ctxPath.endsWith("/")) {
					if (!url.isEmpty() || !trimSperator)
						url = ctxPath + "/" + url;
					else
						url = ctxPath;
				} else {
					// This branch handles a context path ending in "/": with "/app/", "a" gives
					// "/app/a" and a trimmed "" gives "/app".
					if (!url.isEmpty() || !trimSperator)
						url = ctxPath + url;
					else
						url = ctxPath.substring(0, ctxPath.length() - 1);
				}
			}
			return url;
		}

	}
	
	/**
	 * Returns epoch milliseconds as a long and ignores any arguments.
	 */
	public class CurrentTimestamp implements TemplateMethodModel {
		@Override
		public Object exec(List args) throws TemplateModelException {
			return System.currentTimeMillis();
		}
	}
	
	public class CurrentProtocol implements TemplateMethodModel {
		@Override
		public Object exec(List args) throws TemplateModelException {
			return savedReq.get().getProtocol();
		}
	}
	
	/**
	 * One Random per function object, seeded with the time at which it was created; init creates a
	 * single instance that every render shares.
	 */
	public class RandFunction implements TemplateMethodModel {
		Random random = new Random(System.currentTimeMillis());
		
		@Override
		public Object exec(List args) throws TemplateModelException {
			if (args.size() == 0)
				return random.nextInt();
			
			// With an argument the result lies in [0, n); a non-numeric argument makes parseInt
			// throw, and n of zero or less makes nextInt throw.
			return random.nextInt(Integer.parseInt(((String)args.get(0))));
		}
	}
	
	/**
	 * Builds the map that templates see under the builtin name; templateBuiltinObjectName and
	 * serviceHostName must already be set when this runs.
	 */
	@Init
	public void init() throws Exception {
		Map<String, Object> builtin = new HashMap<>();
		try {
			// If the local host name can't be resolved, templates see "localhost" instead.
			builtin.put("hostname", InetAddress.getLocalHost().getHostName());
		} catch (Exception ex) {
			builtin.put("hostname", "localhost");
		}
		builtin.put("url", new URLFunction());
		builtin.put("protocol", new CurrentProtocol());
		builtin.put("currentTimestamp", new CurrentTimestamp());
		builtin.put("rand", new RandFunction());
		builtin.put("isTest", IsTest.check());
		builtin.put("isDevelopment", IsDevelopment.check());
		// Production is derived as neither test nor development.
		builtin.put("isProduction", !IsTest.check() && !IsDevelopment.check());
		if (serviceHostName != null)
			builtin.put("serviceHost", serviceHostName);
		config.setSharedVariable(templateBuiltinObjectName, builtin);
	}
	
	public void setSharedObject(Object object) throws TemplateModelException {
		config.setSharedVariable(templateSharedObjectName, object);
	}

	public void setTemplatePath(String templatePath) throws IOException {
		// The path is resolved under the webapp.root system property; if that property is unset,
		// File treats templatePath on its own.
		config.setDirectoryForTemplateLoading(new File(System.getProperty("webapp.root"), templatePath));
	}
	
	public void setDefaultEncoding(String defaultEncoding) {
		config.setDefaultEncoding(defaultEncoding);
	}
	
	public void setConfig(Configuration config) {
		this.config = config;
	}
	
	public void setSettings(Properties prop) throws TemplateException {
		this.config.setSettings(prop);
	}
	
	public void setOutputCacheSize(int outputCacheSize) {
		this.outputCacheSize = outputCacheSize;
	}
	
	public void setDefaultCacheable(boolean defaultCacheable) {
		this.defaultCacheable = defaultCacheable;
	}
	
	/**
	 * Takes a policy name (debug, html, ignore or rethrow, in any case) or a handler object; an
	 * unknown name leaves the handler unchanged, and any other type throws
	 * IllegalArgumentException.
	 */
	public void setExceptionHandler(Object policy) {
		if (policy instanceof String) {
			String strPolicy = (String)policy;
			if (strPolicy.equalsIgnoreCase("debug")) {
				config.setTemplateExceptionHandler(TemplateExceptionHandler.DEBUG_HANDLER);
			} else if (strPolicy.equalsIgnoreCase("html")) {
				config.setTemplateExceptionHandler(TemplateExceptionHandler.HTML_DEBUG_HANDLER);
			} else if (strPolicy.equalsIgnoreCase("ignore")) {
				config.setTemplateExceptionHandler(TemplateExceptionHandler.IGNORE_HANDLER);
			} else if (strPolicy.equalsIgnoreCase("rethrow")) {
				config.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
			}
		} else if (policy instanceof TemplateExceptionHandler)
			config.setTemplateExceptionHandler((TemplateExceptionHandler)policy);
		else
			throw new IllegalArgumentException();
	}
	
	/**
	 * Drops both FreeMarker's parsed templates and all rendered content, so the next getTemplate
	 * yields fresh Template instances with no LastModified stamp.
	 */
	public void clearTemplateCache() {
		config.clearTemplateCache();
		if (cache != null)
			cache.clear();
	}
	
	/**
	 * Null disables both hitCache and the storing of rendered output.
	 */
	public void setCache(IWebContentCache cache) {
		this.cache = cache;
	}

	/**
	 * Stored with the rendered bytes: the Template instance they came from, compared by identity
	 * to detect reloads; its location, so it can be looked up again; and the model's expiry in
	 * seconds, or -1.
	 */
	public class CacheObject {
		public Template template;
		public String templateLocation;
		public int expired;
	}
	
	@Override
	public boolean hitCache(String cacheKey, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (cache == null)
			return false;
		
		// Entries are removed throughout this class by putting null under their key.
		CachedWebContent cachedData = cache.get(cacheKey);
		if (cachedData != null) {
			// process stores a CacheObject as the template object of every entry it writes.
			CacheObject obj = (CacheObject)cachedData.getTemplateObject();
			//check expired time
			if (obj.expired == TemplateModel.UNKNOWN_EXPIRED_TIME || System.currentTimeMillis() < cachedData.getCreateTimestamp() + obj.expired * 1000L) {
				// The has_expired flag is set by process on the Template of an entry it evicted
				// after meeting a newer instance, which rules out entries under other keys built
				// from that same old instance.
				if (obj.template.getCustomAttribute(TEMPLATE_ATTR_HASEXPIRED) == null) {
					//check modified time
					Template tmpl = config.getTemplate(obj.templateLocation);
					if (tmpl == obj.template) {
						// Serves the stored bytes with the last-modified date, content type,
						// encoding and max-age that were stored alongside them.
						DownloadHelper.handleContentDownloading(request, response, cachedData.get(), cachedData.getLastModifiedDate(), cachedData.getContentType(), cachedData.getCharacterEncoding(), cachedData.getMaxAge());
						return true;
					} else {
						// Stamps the new instance here, so process will not see it as new and will
						// not look for a stale entry; that is why the entry is removed right
						// below.
						synchronized (tmpl) {
							Date lastModified = (Date)tmpl.getCustomAttribute(TEMPLATE_ATTR_LASTMODIFIED);
							if (lastModified == null) {
								lastModified = new Date();
								tmpl.setCustomAttribute(TEMPLATE_ATTR_LASTMODIFIED, lastModified);
							}
						}
						//it has changed, remove this cache data
						cache.put(cacheKey, null);
					}
				} else {
					//it has changed, remove this cache data
					cache.put(cacheKey, null);
				}
			} else {
				//template cache expried, delete it
				cache.put(cacheKey, null);
			}
		}
		// Every path except a served hit, including a missing or just-removed entry, returns false
		// so that the caller renders.
		return false;
	}
	
	@Override
	public void process(TemplateModel model, String templateLoc,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext context, IActionProxy proxy)
			throws ServletException, IOException {
		// Must be set before rendering, because the builtin functions read it; the finally block
		// clears it so the thread holds no reference after the call.
		savedReq.set(request);
		try {
			boolean templateCachged = false;
			boolean isCacheable = defaultCacheable;
			String cacheKey = null;
			// A max-age set on the model wins; -1 falls back to the action proxy's max-age.
			int maxAge = model.getMaxAge();
			if (maxAge == TemplateModel.UNKNOWN_MAX_AGE)
				maxAge = proxy.getMaxAge();
			// ForceReloadAll also empties the rendered-content cache; ForceReload evicts only this
			// template from FreeMarker, and the fresh instance it produces then invalidates
			// rendered entries further down.
			if (model.isForceReloadAll())
				clearTemplateCache();
			else if (model.isForceReload())
				config.removeTemplateFromCache(templateLoc);
			
			Template tmpl = config.getTemplate(templateLoc);
			Date lastModified;
			// Locking the instance lets exactly one caller stamp it; for that caller
			// templateCachged marks the instance as new, whether from a first load or a reload.
			synchronized(tmpl) {
				lastModified = (Date)tmpl.getCustomAttribute(TEMPLATE_ATTR_LASTMODIFIED);
				if (lastModified == null) {
					lastModified = new Date();
					tmpl.setCustomAttribute(TEMPLATE_ATTR_LASTMODIFIED, lastModified);
					templateCachged = true;
				}
			}
			
			// These defaults apply when contentType or characterEncoding has been set to null.
			String outContentType = "text/html";
			String outContentEncoding = "UTF-8";
			if (contentType != null)
				outContentType = contentType;
			if (characterEncoding != null)
				outContentEncoding = characterEncoding;

			// An explicit choice on the model overrides defaultCacheable; unknown leaves the
			// default in place.
			if (model.getCacheable() != TemplateModel.UNKNOWN_CACHEABLE) 
				isCacheable = model.isCacheable();
			
			if (cache != null && isCacheable) {
				cacheKey = model.getCacheKey();
				if (cacheKey == null)
					cacheKey = templateLoc;
				
				CachedWebContent staleData = null;
				// A new instance means any entry under this key came from an older one, so it is
				// removed, kept as staleData for the byte comparison, and its old Template is
				// flagged has_expired.
				if (templateCachged) {
					CachedWebContent cachedData = cache.get(cacheKey);
					if (cachedData != null) {
						staleData = cachedData;
						cache.put(cacheKey, null);
						CacheObject obj = (CacheObject)cachedData.getTemplateObject();
						obj.template.setCustomAttribute(TEMPLATE_ATTR_HASEXPIRED, Boolean.TRUE);
					}
				}
				
				CachedWebContent cachedData = cache.get(cacheKey);
				if (cachedData == null) {
					// Rendering is serialized per Template instance, and the cache is checked
					// again inside the lock, so concurrent misses render only once.
					synchronized (tmpl) {
						//double check
						cachedData = cache.get(cacheKey);
						// An entry built from a different instance is rendered again, but its
						// bytes still serve as the base for the comparison.
						CachedWebContent oldCachedData = cachedData != null ? cachedData : staleData;
						if (cachedData != null)
							if (((CacheObject)cachedData.getTemplateObject()).template != tmpl)
								//!! template has changed
								cachedData = null;
						if (cachedData == null) {
							// Renders into memory instead of the response, so the bytes can be
							// stored and then served through the same path as a cache hit.
							ByteArrayWriter w = new ByteArrayWriter(outputCacheSize, outContentEncoding);
							try {
								tmpl.process(model, w);
							} catch (TemplateException e) {
								throw new ServletException(e);
							}
							w.close();
							byte[] data = w.toByteArray();
							// For example, when a template file is touched but its output is
							// unchanged, the new entry keeps the old date instead of now.
							if (tryHardToKeepLastModified && oldCachedData != null && ByteArrayHelper.equals(data, oldCachedData.get())) {
								lastModified = oldCachedData.getLastModifiedDate();
							}
							cachedData = new CachedWebContent();
							cachedData.setLastModifiedDate(lastModified);
							cachedData.setContentType(outContentType);
							cachedData.setCharacterEncoding(outContentEncoding);
							cachedData.setCreateTimestamp(System.currentTimeMillis());
							cachedData.setMaxAge(maxAge);
							CacheObject obj = new CacheObject();
							// Expiry comes from the model of this render; -1 means the entry never
							// expires by time.
							obj.expired = model.getCacheExpired();
							obj.templateLocation = templateLoc;
							obj.template = tmpl;
							cachedData.setTemplateObject(obj);
							cachedData.set(data);
							cache.put(cacheKey, cachedData);
						}
					}
				}

				// Every path in this block leaves cachedData non-null, so cacheable requests
				// return here; the last-modified date and content type sent are this call's
				// values, even when the entry was stored by another thread.
				if (cachedData != null) {
					DownloadHelper.handleContentDownloading(request, response, cachedData.get(), lastModified, outContentType, outContentEncoding, maxAge);
					return;
				}
			}
			
			// The uncached path streams the output straight to the response writer.
			response.setContentType(outContentType);
			response.setCharacterEncoding(outContentEncoding);
			
			Writer out = response.getWriter();
			try {
				tmpl.process(model, out);
			} catch (TemplateException e) {
				throw new ServletException(e);
			}
			// Closing the writer ends the response body after the template output.
			out.close();
		} finally {
			savedReq.remove();
		}
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Setting null makes rendering fall back to "text/html".
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	/**
	 * Setting null makes rendering fall back to "UTF-8".
	 */
	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

}
