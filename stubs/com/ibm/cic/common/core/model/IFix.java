// Stand-in for the installer agent's API, which no registry serves: only the members that the plug-in calls.
package com.ibm.cic.common.core.model;

public interface IFix
{
    String getName();
}
