/*
 * An ObjectManager filled from configuration given either as a file path, parsed with
 * OMConfigParser, or as an OMConfig object. Each constructor loads at once, and every reload calls
 * destroy before it imports the new configuration.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.annotation.Destroy;
import com.belsanex.framework.am.config.OMConfig;
import com.belsanex.framework.am.config.OMConfigParser;

public class ObjectContext extends ObjectManager
{
    private String                  configFilePath;

    public ObjectContext(String configFilePath, ObjectManager parent) throws Exception
    {
        super(parent);
        this.configFilePath = configFilePath;
        // Parse and import exceptions from reload propagate, so construction fails with them.
        reload();
    }

    public ObjectContext(String configFilePath) throws Exception
    {
        this(configFilePath, null);
    }

    /**
     * This form leaves configFilePath null.
     */
    public ObjectContext(OMConfig config, ObjectManager parent) throws Exception
    {
        super(parent);
        reload(config);
    }

    public ObjectContext(OMConfig config) throws Exception
    {
        this(config, null);
    }

    public void reload() throws Exception
    {
        destroy();
        super.importConfig(new OMConfigParser().parse(configFilePath, null, null), true);
    }

    public void reload(OMConfig config) throws Exception
    {
        destroy();
        super.importConfig(config, true);
    }

    @Override
    @Destroy
    public void destroy()
    {
        super.destroy();
    }
}
