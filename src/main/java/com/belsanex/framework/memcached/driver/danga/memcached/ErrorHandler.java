package com.belsanex.framework.memcached.driver.danga.memcached;

/**
 * All the provided error handlers allow pluggable, customizable error handler
 * for any error case during processing.
 */
public interface ErrorHandler {

  /**
   * If an Exception is thrown during MemCachedClient declaration. This method will be 
   * called.
   * 
   * @param client instance of MemCachedClient in which the exception is thrown
   * @param e Exception Object
   */
  public void handleErrorOnInit(MemCachedClient client, Throwable e);
	
  /**
   * If an Exception is thrown during a get call for a single key, 
   * this method will be called.
   * 
   * @param client instance of MemCachedClient in which the exception is thrown
   * @param e Exception Object
   */
  public void handleErrorOnGet(MemCachedClient client, Throwable e, String cacheKey);
  
  /**
   * If an Exception is thrown during a get call for several keys, 
   * this method will be called.
   * 
   * @param client instance of MemCachedClient in which the exception is thrown
   * @param e Exception Object
   */
  public void handleErrorOnGet(MemCachedClient client, Throwable e, String[] cacheKeys);
  
  /**
   * If an Exception is thrown during a store call, 
   * this method will be called.
   * 
   * @param client instance of MemCachedClient in which the exception is thrown
   * @param e Exception Object
   */
  public void handleErrorOnSet(MemCachedClient client, Throwable e, String cacheKey);

  /**
   * If an Exception is thrown during a delete call, 
   * this method will be called.
   * 
   * @param client instance of MemCachedClient in which the exception is thrown
   * @param e Exception Object
   */
  public void handleErrorOnDelete(MemCachedClient client, Throwable e, String cacheKey);

  /**
   * If an Exception is thrown during a flush call, 
   * this method will be called.
   * 
   * @param client instance of MemCachedClient in which the exception is thrown
   * @param e Exception Object
   */
  public void handleErrorOnFlush(MemCachedClient client, Throwable e);

  /**
   * If an Exception is thrown during a stats call, 
   * this method will be called.
   * 
   * @param client instance of MemCachedClient in which the exception is thrown
   * @param e Exception Object
   */
  public void handleErrorOnStats(MemCachedClient client, Throwable e);

}
