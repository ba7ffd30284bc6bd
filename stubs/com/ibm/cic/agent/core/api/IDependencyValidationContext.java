// Stand-in for the installer agent's API, which no registry serves: only the members that the plug-in calls.
package com.ibm.cic.agent.core.api;

import com.ibm.cic.common.core.model.IOfferingOrFix;

public interface IDependencyValidationContext
{
    /** The offerings and fixes about to be installed. */
    IOfferingOrFix[] getResultingOfferingsOrFixes();

    /** What is installed already, or null. */
    IProfile getProfile();
}
