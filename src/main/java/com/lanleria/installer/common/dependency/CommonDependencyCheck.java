/*
 * Checks a set of offerings and fixes before it is installed. For each package in the resulting
 * set, it reads the comma-separated requires, excludes and supersedes properties and compares them
 * with the other packages' names or resolved-problem IDs. It then compares the package's resolves
 * property and resolved problems with the fixes already in the installed profile. Every problem
 * found becomes an ERROR status in the one MultiStatus that validate returns, though the profile
 * check stops at its first conflict for each package. Diagnostics go to standard output and to an
 * appended log file in the temporary directory, switched on by two environment variables read when
 * the object is constructed.
 */
package com.lanleria.installer.common.dependency;

import com.ibm.cic.agent.core.api.IDependencyExtender;
import com.ibm.cic.agent.core.api.IDependencyValidationContext;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IProblemResolved;
import com.ibm.cic.common.core.model.IProblemsResolved;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * The fields hold only logging settings, and validate changes none of them, so results depend only
 * on the context passed in.
 */
public class CommonDependencyCheck implements IDependencyExtender, ConfigConstants
{
    // Validates the requires, excludes, supersedes and resolves properties
    // of the offerings and fixes being installed.
    public FileHandler logHandler = null;
    /**
     * Loggers are shared by name through Logger.getLogger, so every instance that starts file
     * logging gets this same logger object.
     */
    public Logger logger = null;
    /**
     * Set from COM_IBM_INSTALLER_TOOLS_LOG, and cleared again if the log file cannot be opened.
     */
    private boolean logging = false;
    private String logFileName = "";
    /**
     * Set from COM_IBM_INSTALLER_TOOLS_DEBUG; when true, logMessage also prints each message to
     * standard output.
     */
    private boolean debug = false;
    /**
     * Holds the localized text of the exception that stopped file logging, so it can be written as
     * a warning.
     */
    private String message = "";
    
    
    /**
     * Logging is set up first so that the creation message below can already reach the console or
     * the file.
     */
    public CommonDependencyCheck(){
        initializeLogging();
        this.logMessage(Level.INFO, "Creating a new CommonDependencyCheck.");
    }
    
    /**
     * Runs the four checks for each package in order, and all of them write into the same
     * MultiStatus. Each check sees the whole resulting set, including the package itself. The
     * requires and supersedes checks skip the package by its exact name.
     */
    @Override
    public IStatus validate(IDependencyValidationContext dependencyContext) {
        IOfferingOrFix[] installPackages = dependencyContext.getResultingOfferingsOrFixes();
        // The MultiStatus starts as OK and takes the highest severity of any status added later,
        // so a single ERROR from any check makes the whole result ERROR.
        MultiStatus ms = new MultiStatus("com.lanleria.installer.common.dependency", IStatus.OK,
                "IBM Optim Dependency Check", null);
        
       //Check each package against the rest of the install set
        for(IOfferingOrFix offeringOrFix : installPackages) {
           
           //Check the requires property
           checkRequires(dependencyContext, ms, offeringOrFix, installPackages);
            
            //Check the excludes property
            checkExcludes(ms, offeringOrFix, installPackages);
           
           //Check the supersedes property
            checkSupersedes(ms, offeringOrFix, installPackages);
            
            //Validate dependencies
            validateDependencies(dependencyContext, ms, offeringOrFix);
        }
        
       // Holds the errors of every package together, so the caller sees all of them at once rather
       // than only the first.
       return ms;
    }

    /**
     * Compares one package with fixes already installed in the profile: first by the names in its
     * resolves property, then by the display IDs of its resolved problems. The first installed
     * match adds one ERROR naming that fix and returns, so later entries and the second case are
     * not checked.
     */
    private void validateDependencies(
            IDependencyValidationContext dependencyContext, MultiStatus ms,
            IOfferingOrFix offeringOrFix) {
        this.logMessage(Level.INFO, "Offering Name=        " + offeringOrFix.getName());
        this.logMessage(Level.INFO, "Offering Assembly ID= " + offeringOrFix.getAssemblyId());
        this.logMessage(Level.INFO, "Offering Version =    " + offeringOrFix.getVersion());
        this.logMessage(Level.INFO, "Offering Location =   " + offeringOrFix.getLocation());
        this.logMessage(Level.INFO, "Offering is Resolved= " + offeringOrFix.isResolved());
        this.logMessage(Level.INFO, "Fixes resolved =      " + offeringOrFix.getProblemsResolvedList().size());
        
        // Each element is an IProblemsResolved group holding IProblemResolved entries; the casts
        // further down depend on those element types.
        List resolvedList = offeringOrFix.getProblemsResolvedList();
        
        //CASE 1: Look for a resolves property and see if any of the listed fixes
        //have been installed.
        String resolves = offeringOrFix.getProperty("resolves");
        List<String> resolvesList = null;
        
        // A null property leaves resolvesList null, which skips case 1. The list is split only
        // when a comma is present, and entries are trimmed later; for example "PI1, PI2" gives
        // "PI1" and " PI2". A lone "," splits to an empty array and takes the not-found branch.
        if (resolves == null)
            this.logMessage(Level.INFO, "No resolves fixes found");
        else if(resolves.contains(","))
        {
            String elements[] = resolves.split(",");
            resolvesList = Arrays.asList(elements);
        } 
        else 
        {
            resolvesList = new ArrayList<>();
            resolvesList.add(resolves);
        }

       //If we have items in the resolves list, then look deeper.
        if (resolvesList !=  null && resolvesList.size() != 0) 
        {
            this.logMessage(Level.INFO, offeringOrFix.getName() + " contains " + resolvesList.size() + " entries in the resolves property.");
            
            for (int i = 0; i < resolvesList.size(); i++) 
            {
                String problemResolved = resolvesList.get(i).trim();
                this.logMessage(Level.INFO, "Found fix " + problemResolved);
                // The problem argument is null, so isIfixInstalled looks for this trimmed name.
                if (isIfixInstalled(ms, dependencyContext, offeringOrFix, null, problemResolved)) 
                {
                    ms.add(new Status(IStatus.ERROR, "com.lanleria.installer.common.dependency", MessageFormat.format(
                            Messages.getString("CommonDependency.Conflict"), //$NON-NLS-1$
                           problemResolved, offeringOrFix.getName())));

                    return;
                }
            }        
            
        } 
        else 
            this.logMessage(Level.INFO, "A resolves property was not found.");

        //CASE 2: If there is a list of resolves fixes in the package,
        //then check to see if any of the fixes have been installed
         	
        if (resolvedList != null && resolvedList.size() != 0)
        {
            // Reached even when case 1 ran, as long as no resolves entry was already installed.
            this.logMessage(Level.INFO, offeringOrFix.getName() + " contains " + resolvedList.size() + " resolved lists.");
            for (int i = 0; i < resolvedList.size(); i++) 
            {
                IProblemsResolved problemsResolved = (IProblemsResolved) resolvedList.get(i);

                List problems = problemsResolved.getProblems();
                this.logMessage(Level.INFO, "List " + i + " of " + offeringOrFix.getName() + " contains\n");
                
                for (int j = 0; j < problems.size(); j++) 
                {
                    IProblemResolved conflictingProblem = (IProblemResolved) problems.get(j);

                    this.logMessage(Level.INFO, "Found fix " + conflictingProblem.getDisplayId());
                    // The name argument is null, so isIfixInstalled takes the problem's display ID
                    // as the fix name.
                    if (isIfixInstalled(ms, dependencyContext, offeringOrFix, conflictingProblem, null)) 
                    {
                        ms.add(new Status(IStatus.ERROR, "com.lanleria.installer.common.dependency", MessageFormat.format(
                                Messages.getString("CommonDependency.Conflict"), //$NON-NLS-1$
                                conflictingProblem.getDisplayId(), offeringOrFix.getName())));

                        return;
                    }
                }
            }        
        } 
        else 
              this.logMessage(Level.INFO, "There are no <resolves> problems");

    }

    /**
     * Chooses the fix name to look for, with the resolves name taking precedence over the
     * problem's display ID, then matches it exactly and case-sensitively against the names of the
     * fixes installed in the profile. Returns false when neither input is given, when the context
     * has no profile, or when the profile has no installed fixes.
     */
    private boolean isIfixInstalled(MultiStatus ms,
            IDependencyValidationContext dependencyContext,
            IOfferingOrFix offeringOrFix, IProblemResolved conflictingProblem, String resolvesFixName) 
    {
        String iFixName = null;
        
        //Take the fix name from the resolves property, or else from the conflicting problem
        if (resolvesFixName != null)
        {
            this.logMessage(Level.INFO, "IsFixInstalled called with a resolves fix name.");
            iFixName = resolvesFixName;
        } 
        else
        {
            if (conflictingProblem ==  null)
            {
                this.logMessage(Level.INFO, "IsFixInstalled called with a no fix names or conflicting problem IDs.");
                return false;
            } 
            else
            {
                this.logMessage(Level.INFO, "IsFixInstalled called with a conflicting problem ID.");
                iFixName = conflictingProblem.getDisplayId();
            }
        }
                
        //Grab the currently installed software profile
        IProfile installedProfile = dependencyContext.getProfile();

        if (installedProfile == null) 
            return false;

        //Get the fixes installed in the profile
        IFix ifixList[] = installedProfile.getInstalledFixes();
        // An empty array means nothing installed can conflict, so the name loop is skipped.
        if (ifixList.length == 0)
        {
            this.logMessage(Level.INFO, "Offering has no fixes.");
            return false;
        } 
        
        //Check to see if the ifix is installed
        for (int j = 0; j < ifixList.length; j++)
        {
            // compareTo returns 0 only for equal strings, so case matters: "PI1" does not match an
            // installed fix named "pi1".
            if ((iFixName.compareTo(ifixList[j].getName())) == 0) 
                return true;
        }

        return false;
        
    }

    /**
     * Reports each excludes entry that appears, by exact ID, among the resolved problems of any
     * package in the install set, including the package that declares it. This check matches
     * problem IDs, while requires and supersedes match package names.
     */
    private void checkExcludes(MultiStatus ms, IOfferingOrFix offeringOrFix,
            IOfferingOrFix[] installPackages) {
        String excludesFixID;
        
        String excludes = offeringOrFix.getProperty("excludes");
        
        //What offering are we looking at?
        String offeringName = offeringOrFix.getName();
        
        // With no excludes property there is nothing to compare, so no status is added.
        if (excludes == null) 
        {
            this.logMessage(Level.INFO, "No excluded fixes found");
            return;
        }
        //Break the string of excludes fixes into a list
        List<String> excludesList = null;

        // Same splitting as the other properties: "A,B" gives two entries, and text without a
        // comma becomes one entry even if it is blank.
        if(excludes.contains(","))
        {
            String elements[] = excludes.split(",");
            excludesList = Arrays.asList(elements);
        } 
        else 
        {
            excludesList = new ArrayList<>();
            excludesList.add(excludes);
        }
        
        // Only a property made entirely of commas, such as ",", reaches the else branch, because
        // split drops trailing empty strings.
        if (excludesList !=  null && excludesList.size() != 0)
        {
            this.logMessage(Level.INFO, offeringName + " contains " + excludesList.size() + " entries in the excludes property.");
            for (int i = 0; i < excludesList.size(); i++) 
            {
                excludesFixID = excludesList.get(i).trim();

                this.logMessage(Level.INFO, "Excludes " + excludesFixID);
                
                //Check to see if any package being installed resolves the excluded fix.
                for (IOfferingOrFix installPackage : installPackages)
                {
                                 
                    //If the excluded fix is among the package's resolved problems, report it.
                    List resolvedList = installPackage.getProblemsResolvedList();
                    // Packages that resolve no problems cannot contain an excluded ID and are
                    // passed over.
                    if (resolvedList.size() != 0) 
                    {
                       for (int j = 0; j < resolvedList.size(); j++) 
                       {
                             IProblemsResolved pResolved = (IProblemsResolved) resolvedList.get(j);
                             List problems = pResolved.getProblems();
                       
                             for (int k = 0; k < problems.size(); k++) 
                             {
                                IProblemResolved problem = (IProblemResolved) problems.get(k);
                                // Exact match: a problem counts only when its ID is the excluded
                                // ID. Every match adds its own status, so one excluded ID can
                                // report several times.
                                if ((excludesFixID.compareTo(problem.getId())) == 0) 
				      ms.add(new Status(IStatus.ERROR, "com.lanleria.installer.common.dependency", MessageFormat.format(
                                 Messages.getString("CommonDependency.Excludes"), //$NON-NLS-1$
                                 offeringName, excludesFixID)));
                             }
                        }
                    }
                }
            }

        } else
            this.logMessage(Level.INFO, "The excludes property was empty.");
        
        
        
    }

    /**
     * Each requires entry must equal, ignoring case, the name of some other package in the install
     * set; otherwise one ERROR naming the offering and the missing entry is added. Example:
     * offering X with requires "A, b" and packages X, A and B: "A" matches A and "b" matches B, so
     * nothing is reported. Without B, "b" is reported.
     */
    private void checkRequires(
            IDependencyValidationContext dependencyContext, MultiStatus ms,
            IOfferingOrFix offeringOrFix, IOfferingOrFix[] installPackages) {

        String requiredFixID;
        
        String requiredID = offeringOrFix.getProperty("requires");
        
        String offeringName = offeringOrFix.getName();
        List<String> requiredList = null;
        
        //Is there something to be checked in the requires property?
        if (requiredID == null) 
        {
            this.logMessage(Level.INFO, "No required fixes found");
            return;
        }
        
        //Break the string of required fixes into a list
        if (requiredID.contains(","))
        {
            String elements[] = requiredID.split(",");
            requiredList = Arrays.asList(elements);
        }
        else 
        {
            requiredList = new ArrayList<>();
            requiredList.add(requiredID);
        }
        
       //If we have items in the requires list, then look deeper.
       if (requiredList != null && requiredList.size() != 0)
       {
            this.logMessage(Level.INFO, offeringOrFix.getName() + " contains " + requiredList.size() + " entries in the requires property.");
            // The label lets a match jump straight to the next entry, so the error after the inner
            // loop is reached only when no package matched.
            requiredLoop:
            for (int i = 0; i < requiredList.size(); i++)
            {
                requiredFixID = requiredList.get(i).trim();
                this.logMessage(Level.INFO, "Requires fix " + requiredFixID);
                
               //Check to see if the required ID is in the list of packages being installed. If not, fail.
                for (IOfferingOrFix installPackage : installPackages)
                {
                    String packageID = installPackage.getName();
                    // Skips the offering itself by exact, case-sensitive name so that it cannot
                    // satisfy its own requirement.
                    if (offeringName.compareTo(packageID) ==  0) 
                        continue;
                    
                    //We found the required item, continue checking
                    if((requiredFixID.compareToIgnoreCase(packageID))  == 0) 
                            continue requiredLoop; // Required offering/fix was found!
                                
                }
           
                //We didn't find the required item in the offering list.
                //Set return status for Problem found!
                ms.add(new Status(IStatus.ERROR, "com.lanleria.installer.common.dependency", MessageFormat.format(
                        Messages.getString("CommonDependency.Requires"), //$NON-NLS-1$
                        offeringName, requiredFixID)));
                       
            }
       } else
              this.logMessage(Level.INFO,"A requires property was not found.");
    }

    /**
     * Adds one ERROR for every other package in the install set whose name equals a supersedes
     * entry, ignoring case. As a result, a package and one it supersedes cannot pass validation
     * together.
     */
    private void checkSupersedes(MultiStatus ms, IOfferingOrFix offeringOrFix,
            IOfferingOrFix[] installPackages) {
        
        String supersedesFixID;
        String supersedes = offeringOrFix.getProperty("supersedes");
            
        //Supersedes check
        String offeringName = offeringOrFix.getName();
        this.logMessage(Level.INFO, "Offering " + offeringOrFix.getName() + " contains ");
            
        if (supersedes == null)
        {
            this.logMessage(Level.INFO, "No supersedes fixes found");
            return;
        }
            
        //Break the string of supersedes fixes into a list
        List<String> supersedesList = null;
        if (supersedes.contains(","))
        {
            String elements[] = supersedes.split(",");
            supersedesList = Arrays.asList(elements);
        } 
        else  
        {
            supersedesList = new ArrayList<>();
            supersedesList.add(supersedes);
        }
            
        if (supersedesList != null && supersedesList.size() != 0) 
        {
            this.logMessage(Level.INFO, offeringOrFix.getName() + " contains " + supersedesList.size() + " entries in the supersedes property.");
                
            for (int i = 0; i < supersedesList.size(); i++) 
            {
                // Entries are trimmed, so "A, B" checks "B" and not " B".
                supersedesFixID = supersedesList.get(i).trim();
                this.logMessage(Level.INFO, "Superseded " + supersedesFixID);
                
                //Check to see if the superseded ID is in the list of packages being installed. If so, fail.
                for (IOfferingOrFix installPackage : installPackages) 
                {
                    String packageID = installPackage.getName();
                    // The offering itself is skipped by exact name, as in checkRequires, so it is
                    // never reported as superseding itself.
                    if (offeringName.compareTo(packageID) ==  0) 
                        continue;
                            
                    if((supersedesFixID.compareToIgnoreCase(packageID)) ==  0)
			     ms.add(new Status(IStatus.ERROR, "com.lanleria.installer.common.dependency", MessageFormat.format(
                        Messages.getString("CommonDependency.Supersedes"), //$NON-NLS-1$
                        offeringName, supersedesFixID)));
               }
            }
        } else 
            this.logMessage(Level.INFO, "The supersedes property was empty.");
    }
    
    /**
     * Reads two environment variables; a value of Y or T in any case turns on console echo (debug)
     * or file logging. File logging attaches an appending FileHandler, writing ibm_nex.log in
     * java.io.tmpdir, to the named logger at level ALL. If a handler already exists, the method
     * returns after updating the flags, before the banner messages.
     */
    public void initializeLogging()
    {
        String envDebug = System.getenv("COM_IBM_INSTALLER_TOOLS_DEBUG");
        String envLog = System.getenv("COM_IBM_INSTALLER_TOOLS_LOG");
        
        if(envDebug != null) 
            if(envDebug.equalsIgnoreCase("Y") || envDebug.equalsIgnoreCase("T"))
                this.setDebug(true);
        
        if(envLog != null)
               if(envLog.equalsIgnoreCase("Y") || envLog.equalsIgnoreCase("T"))
                    this.setLogging(true);
        
        // On a later call, an existing handler means the file is already open, so a second handler
        // is not attached to this instance.
        if(this.logHandler != null)
            return;
        
        //Log to a file in the temporary directory
                if(this.getLogging())
                {
                    try
                    {
                        logger = Logger.getLogger("com.lanleria.installer.common.dependency");
                        // The platform separator is placed between the temporary directory and the
                        // file name; for example, a tmpdir of /tmp gives /tmp/ibm_nex.log.
                        this.setLogFileName(System.getProperty("java.io.tmpdir") + File.separatorChar + "ibm_nex.log");
                        // The true argument appends, so entries from successive runs accumulate in
                        // one file instead of replacing it.
                        logHandler = new FileHandler(this.getLogFileName(),true);	
                
                        logger.addHandler(logHandler);
                        // The logger passes every level, so what reaches the file depends only on
                        // the level each logMessage call uses.
                        logger.setLevel(Level.ALL);
                        SimpleFormatter formatter = new SimpleFormatter();  
                        logHandler.setFormatter(formatter);  
                    }
                            
                    catch(java.lang.NullPointerException e) 
                    {
                            // Each of the three failures turns file logging off and keeps the
                            // exception text for the warning below.
                            e.printStackTrace();
                            this.message = e.getLocalizedMessage();
                            this.logging = false;
                    } 
                    catch (IOException e1) 
                    {
                            e1.printStackTrace();
                            this.message = e1.getLocalizedMessage();
                            this.logging = false;
                    } 
                    catch (SecurityException e1) 
                    {
                            e1.printStackTrace();
                            this.message = e1.getLocalizedMessage();
                            this.logging = false;
                        }
                    // Because logging is now false, these warnings reach only standard output, and
                    // only when debug is on.
                    if(this.logging == false)
                    {
                        this.logMessage(Level.WARNING, "Logging Failed to initialize");
                        this.logMessage(Level.WARNING, message);
                    }
            }
                // Writes the banner lines only when at least one flag is on; with both flags off,
                // logMessage would discard them anyway.
                if(this.getDebug()) 
                    this.logMessage(Level.INFO, "Debug Environment Variable found: " + envDebug);
                if(this.getLogging())
                    this.logMessage(Level.INFO, "Logging Environment Variable found: " + envLog);
                
                if(this.getDebug() || this.getLogging())
                    this.logMessage(Level.INFO, "####### com.lanleria.installer.common.dependency_2017 11.3.0.5 #######");
    }
    public void setDebug(boolean value) {
        debug = value;
    }

    public boolean getDebug() {
        return debug;
    }
    
     /**
      * Prints to standard output when debug is on, and writes to the file logger when logging is
      * on and a handler was opened; with both off it does nothing. The level affects only the file
      * logger.
      */
     public void logMessage(Level l, String message)
     {
        if(debug)
            System.out.println(message);
        
        if(this.getLogging() && this.logHandler != null)
                logger.log(l, message);
    }

     /**
      * Only records the name; initializeLogging opens the file, so changing the name afterwards
      * does not move the log.
      */
     public void setLogFileName(String tempFileName) {
           logFileName =tempFileName;
     }

     public String getLogFileName() {
          return logFileName;
     }

     /**
      * Turning this on after initialization without an open handler has no file effect, because
      * logMessage also requires logHandler.
      */
     public void setLogging(boolean value) {
               logging =value;
     }
     
     public boolean getLogging() {
          return logging;
     }
}
