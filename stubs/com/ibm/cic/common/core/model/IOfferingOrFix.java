// Stand-in for the installer agent's API, which no registry serves: only the members that the plug-in calls.
package com.ibm.cic.common.core.model;

import java.util.List;

public interface IOfferingOrFix
{
    String getName();

    String getAssemblyId();

    String getVersion();

    String getLocation();

    boolean isResolved();

    /** A list of IProblemsResolved. */
    List getProblemsResolvedList();

    /** The value of the package property key, or null. */
    String getProperty(String key);
}
