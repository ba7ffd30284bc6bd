// Does the installer agent's part, which can't be had: reads an install set from a properties
// file, hands it to the plug-in as the agent would, and prints the answer.
package host;

import com.ibm.cic.agent.core.api.IDependencyValidationContext;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IProblemResolved;
import com.ibm.cic.common.core.model.IProblemsResolved;
import com.lanleria.installer.common.dependency.CommonDependencyCheck;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;

public class InstallSetHost
{
    /** args[0]: the install-set file. Prints each status message, then OK or ERROR. */
    public static void main(String[] args) throws IOException {
        Properties installSet = new Properties();
        try (Reader in = new FileReader(args[0])) {
            installSet.load(in);
        }
        IStatus answer = new CommonDependencyCheck().validate(context(installSet));
        for (IStatus child : answer.getChildren())
            System.out.println(child.getMessage());
        System.out.println(answer.isOK() ? "OK" : "ERROR");
    }

    /** The context that the agent would hand to the plug-in for this install set. */
    public static IDependencyValidationContext context(Properties installSet) {
        List<IOfferingOrFix> packages = new ArrayList<>();
        for (String name : list(installSet, "packages"))
            packages.add(new Package(installSet, name));
        List<IFix> fixes = new ArrayList<>();
        for (String name : list(installSet, "installed"))
            fixes.add(() -> name);
        IOfferingOrFix[] installPackages = packages.toArray(new IOfferingOrFix[0]);
        IFix[] installedFixes = fixes.toArray(new IFix[0]);
        return new IDependencyValidationContext() {
            public IOfferingOrFix[] getResultingOfferingsOrFixes() {
                return installPackages;
            }

            public IProfile getProfile() {
                return () -> installedFixes;
            }
        };
    }

    /** The trimmed items of a comma-separated entry; none when it is absent. */
    private static List<String> list(Properties installSet, String key) {
        List<String> items = new ArrayList<>();
        String value = installSet.getProperty(key);
        if (value != null)
            for (String item : value.split(","))
                items.add(item.trim());
        return items;
    }

    /** A package whose property KEY is the entry "name.KEY". */
    private static class Package implements IOfferingOrFix
    {
        private final Properties installSet;
        private final String name;
        private final List<IProblemsResolved> problemsResolved = new ArrayList<>();

        Package(Properties installSet, String name) {
            this.installSet = installSet;
            this.name = name;
            List<IProblemResolved> problems = new ArrayList<>();
            for (String id : list(installSet, name + ".problems"))
                problems.add(new Problem(id));
            if (!problems.isEmpty())
                problemsResolved.add(() -> problems);
        }

        public String getName() {
            return name;
        }

        public String getAssemblyId() {
            return getProperty("assemblyId");
        }

        public String getVersion() {
            return getProperty("version");
        }

        public String getLocation() {
            return getProperty("location");
        }

        public boolean isResolved() {
            return Boolean.parseBoolean(getProperty("resolved"));
        }

        public List getProblemsResolvedList() {
            return problemsResolved;
        }

        public String getProperty(String key) {
            return installSet.getProperty(name + "." + key);
        }
    }

    /** A resolved problem, whose ID and display ID are the same. */
    private static class Problem implements IProblemResolved
    {
        private final String id;

        Problem(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getDisplayId() {
            return id;
        }
    }
}
