// Stand-in for the installer agent's API, which no registry serves: only the members that the plug-in calls.
package com.ibm.cic.agent.core.api;

import org.eclipse.core.runtime.IStatus;

public interface IDependencyExtender
{
    IStatus validate(IDependencyValidationContext dependencyContext);
}
