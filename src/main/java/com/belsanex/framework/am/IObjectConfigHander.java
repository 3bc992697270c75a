/*
 * Handler for one object configuration entry within an ObjectManager; returns a boolean result.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.config.ObjectConfig;

public interface IObjectConfigHander
{
    boolean handleObjectConfig(ObjectConfig objectConfig, ObjectManager om);
}
