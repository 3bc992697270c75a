/*
 * Servlet filter that sends matching HTTP requests to mapped actions and passes all others down
 * the chain. init reads its settings from filter init parameters and builds an ObjectManager and
 * an ActionMappingManager from the objects and actions config files. doFilter asks the manager for
 * an ActionContext and, when a proxy is found, lets it write the response instead of calling the
 * chain. destroy marks the filter as shutting down, releases both managers and may deregister JDBC
 * drivers.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.config.AMConfigParser;
import com.belsanex.framework.am.config.OMConfigParser;

import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionMappingFilter implements Filter {

	private String URIPrefix;
	private ServletContext servletContext;
	private String contextPath;
	private String defaultEncoding = "UTF-8";
	private boolean isStrictMode=true;
	private IRequestWrapper requestWrapper;
	private ObjectManager globalObjectManager;
	private ActionMappingManager actionMappingManager;
	/**
	 * Volatile so request threads see the shutdown flag that destroy sets from another thread.
	 */
	private volatile boolean	destroying;
	/**
	 * When true, failures from a mapped action are dropped and the request ends with whatever
	 * response was already written.
	 */
	private boolean hideExceptions;
	private boolean ignoreError;
	/**
	 * Set by default-on=false; the manager then starts switched off and every request goes to the
	 * chain.
	 */
	private boolean defaultOff;
	private boolean disposeJDBCDrivers=true;
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			servletContext=filterConfig.getServletContext();
			contextPath=servletContext.getContextPath();
			// These are JVM-wide system properties, so every web application in the same JVM sees
			// the last values set.
			System.setProperty("webapp.root", servletContext.getRealPath("/"));
			System.setProperty("webapp.pathbase", servletContext.getContextPath());
			System.setProperty("webapp.urlbase", servletContext.getRealPath(""));
	
			URIPrefix=filterConfig.getInitParameter("uri-prefix");		
			// Only "false", trimmed and case-insensitive, turns strict mode off; any other value
			// keeps it on.
			String s=filterConfig.getInitParameter("strict");
			if(s!=null)
			{
				s=s.trim().toLowerCase();
				if(s.equals("false"))
					isStrictMode=false;
			}
			s=filterConfig.getInitParameter("ignore-error");
			if(s!=null 
				&& s.trim().equalsIgnoreCase("true"))
			{
				ignoreError=true;
			}
			s=filterConfig.getInitParameter("dispose-jdbc-drivers");
			if(s!=null 
				&& s.trim().equalsIgnoreCase("false"))
			{
				disposeJDBCDrivers=false;
			}
			String objectsConfig, actionsConfig;
			
			 objectsConfig = filterConfig.getInitParameter("objects-config");
			 actionsConfig = filterConfig.getInitParameter("actions-config");
			 if (objectsConfig == null) objectsConfig = "objects.xml";
			 if (actionsConfig == null) actionsConfig = "actions.xml";
			
			 String hideExceptions = filterConfig.getInitParameter("hide-exceptions");
			 // Unlike the other flags this value is not trimmed, so " true" leaves exceptions
			 // visible.
			 if (hideExceptions != null && hideExceptions.equalsIgnoreCase("true")) 
				 this.hideExceptions = true;
			 
			 String defaultOnStr = filterConfig.getInitParameter("default-on");
			 if (defaultOnStr != null && defaultOnStr.equalsIgnoreCase("false")) 
				 this.defaultOff = true;

			// Without uri-prefix the context path is used, for example "/app".
			if(URIPrefix==null) URIPrefix=contextPath;
			String reqWrapperClass = filterConfig.getInitParameter("request-wrapper");
			if(reqWrapperClass!=null)
			{
				try{
					// The class needs a public no-argument constructor; any failure to load or
					// create it aborts init.
					requestWrapper=(IRequestWrapper) Class.forName(reqWrapperClass).newInstance();
				}catch(Exception e)
				{
					throw new ServletException("BAD request-wrapper", e); 
				}
			}
			defaultEncoding = (String)filterConfig.getInitParameter("default-encoding");
			if(defaultEncoding == null) defaultEncoding = "UTF-8";
			
			// The manager is put into the object manager under its class name before either config
			// is imported, and the URI prefix and strict mode are set only after the actions
			// config is loaded.
			globalObjectManager = new ObjectManager();
			actionMappingManager = new ActionMappingManager(globalObjectManager);
			actionMappingManager.setIgnoreError(ignoreError);
			actionMappingManager.setOn(!defaultOff);
			globalObjectManager.put(ActionMappingManager.class.getName(), actionMappingManager);
			globalObjectManager.importConfig(new OMConfigParser().parse(objectsConfig, null, null), true);
			actionMappingManager.importConfig(new AMConfigParser().parse(actionsConfig, null, null));
			actionMappingManager.setURIPrefix(URIPrefix);
			actionMappingManager.setStrictMode(isStrictMode);			
		} catch (ServletException ex) {
			ex.printStackTrace();
			throw ex;
		} catch(RuntimeException ex)
		{
			ex.printStackTrace();
			throw ex;
		}		
		
	
	}

	
	public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain) throws IOException, ServletException 
	{
		HttpServletRequest req=(HttpServletRequest)request;
		HttpServletResponse res=(HttpServletResponse)response;
		if(requestWrapper!=null)
			req=requestWrapper.wrapRequest(req);
		// Set before any request parameter or body is read, since the encoding has no effect
		// afterwards.
		if(defaultEncoding!=null)
			request.setCharacterEncoding(defaultEncoding);	
		// No manager, a shutdown in progress, or a manager switched off all send the request to
		// the chain.
		if(actionMappingManager!=null && !destroying && actionMappingManager.isOn())
		{
			ActionContext ctx=actionMappingManager.getActionProxy(req);
			if(ctx != null && ctx.proxy!=null){
				try{
					ctx.proxy.service(req, res, ctx.pathVariables, servletContext);
				}
				catch(IOException e){
					// With hideExceptions true, the catch blocks below swallow the error and the
					// request still ends without reaching the chain.
					if(!hideExceptions){
						System.err.println("[AM][Exception] " + req.getMethod() + " "
							+ req.getRequestURI() + " " + req.getContentLength());
						e.printStackTrace();
						throw e;
					}
				}
				catch(ServletException e){
					if(!hideExceptions){
						System.err.println("[AM][Exception] " + req.getMethod() + " "
							+ req.getRequestURI() + " " + req.getContentLength());
						e.printStackTrace();
						throw e;
					}
				}
				catch(RuntimeException e){
					if(!hideExceptions){
						System.err.println("[AM][Exception] " + req.getMethod() + " "
							+ req.getRequestURI() + " " + req.getContentLength());
						e.printStackTrace();
						throw e;
					}
				}
				catch(Exception e){
					// Checked exceptions other than IOException and ServletException are wrapped,
					// as doFilter may only throw those two.
					if(!hideExceptions){
						System.err.println("[AM][Exception] " + req.getMethod() + " "
							+ req.getRequestURI() + " " + req.getContentLength());
						e.printStackTrace();
						throw new ServletException(e);
					}
				}

				// A mapped request never reaches the rest of the chain, even after a hidden
				// failure.
				return;
			}
		}
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
		// Set first so requests arriving during shutdown skip the managers and go straight to the
		// chain.
		destroying = true;
		actionMappingManager = null;
		if (globalObjectManager != null) {
			globalObjectManager.destroy();
			globalObjectManager = null;
		}
		// Deregisters every driver DriverManager lists for this class; a failure on one is ignored
		// so the rest are still removed.
		if(disposeJDBCDrivers)
		{
		    Enumeration<Driver> e = DriverManager.getDrivers();
		    while(e.hasMoreElements())
		    {
		        Driver driver = e.nextElement();
		        try{
		            DriverManager.deregisterDriver(driver);
		        }catch(Exception ex)
		        {
		        }
		    }
		}
	}

}
