package com.lanleria.installer.common.dependency;

/**
 * Implemented by CommonDependencyCheck. No caller reads a member of it, so it holds none.
 */
public interface ConfigConstants
{
}
