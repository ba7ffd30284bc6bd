// Stand-in for the installer agent's API, which no registry serves: only the members that the plug-in calls.
package com.ibm.cic.common.core.model;

import java.util.List;

public interface IProblemsResolved
{
    /** A list of IProblemResolved. */
    List getProblems();
}
