// Stand-in for the installer agent's API, which no registry serves: only the members that the plug-in calls.
package com.ibm.cic.agent.core.api;

import com.ibm.cic.common.core.model.IFix;

public interface IProfile
{
    IFix[] getInstalledFixes();
}
