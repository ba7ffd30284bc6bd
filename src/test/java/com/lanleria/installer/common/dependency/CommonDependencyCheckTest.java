/*
 * Exercises the dependency check by feeding it install sets written as host-file lines: validate
 * turns them into properties and the host's context, and assertErrors compares the returned status
 * with the expected messages. Each test builds its own check. The debug and logging tests swap
 * System.out or java.io.tmpdir and put the originals back in finally blocks, so later tests see
 * them unchanged.
 */
package com.lanleria.installer.common.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.InstallSetHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonDependencyCheckTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Validates the install set written as the lines of a host file, as the host does. */
    private static IStatus validate(CommonDependencyCheck check, String... lines) throws IOException {
        Properties installSet = new Properties();
        // Joining with newlines lets Properties.load read each argument as one entry, so
        // "packages=a, b" and "a.requires=b" become two keys.
        installSet.load(new StringReader(String.join("\n", lines)));
        return check.validate(InstallSetHost.context(installSet));
    }

    private static void assertErrors(IStatus status, String... messages) {
        // With no expected messages the whole status must be OK; with any, it must be ERROR and
        // every child must be an error.
        assertEquals(messages.length == 0 ? IStatus.OK : IStatus.ERROR, status.getSeverity());
        List<String> actual = new ArrayList<>();
        for (IStatus child : status.getChildren()) {
            assertEquals(IStatus.ERROR, child.getSeverity());
            actual.add(child.getMessage());
        }
        // Children are compared as a list, so order and count matter: a missing, extra or
        // reordered message fails.
        assertEquals(Arrays.asList(messages), actual);
    }

    @Test
    public void cleanInstallSetIsOk() throws IOException {
        assertErrors(validate(new CommonDependencyCheck(), "packages=a, b", "a.requires=b",
                "a.excludes=PX9", "b.supersedes=c", "b.resolves=fix.1", "b.problems=PX1",
                "installed=fix.2"));
    }

    @Test
    public void requiresNamesAnotherPackageOfTheSet() throws IOException {
        // Lowercase b does not match the package B, B requiring itself is still reported, and the
        // entry "," for c must yield no message.
        assertErrors(validate(new CommonDependencyCheck(), "packages=a, B, c", "a.requires=b, x",
                "B.requires=B", "c.requires=,"),
                "a requires x, which is not in the install set.",
                "B requires B, which is not in the install set.");
    }

    @Test
    public void excludesMatchesResolvedProblemsOfEveryPackage() throws IOException {
        // PX12 must not match PX123, and c is expected to clash even with a problem that it
        // resolves itself.
        assertErrors(validate(new CommonDependencyCheck(), "packages=a, b, c", "a.excludes=PX123",
                "b.problems=PX12, PX123", "c.excludes=PY1", "c.problems=PY1"),
                "a cannot be installed together with PX123.",
                "c cannot be installed together with PY1.");
    }

    @Test
    public void supersedesNamesAnotherPackageOfTheSet() throws IOException {
        // OLD.X is expected to match old.x despite the different case, while a superseding itself
        // yields no message.
        assertErrors(validate(new CommonDependencyCheck(), "packages=a, old.x", "a.supersedes=OLD.X, a"),
                "a supersedes OLD.X, which is in the install set.");
    }

    @Test
    public void installedFixConflictsOncePerPackage() throws IOException {
        // Only the first installed fix that a package resolves is expected, so a is reported for
        // fix.1 but not for fix.2. FIX.1 and Fix.2 on c match nothing.
        assertErrors(validate(new CommonDependencyCheck(), "packages=a, b, c",
                "a.resolves=fix.1, fix.2", "a.problems=fix.2", "b.problems=fix.2",
                "c.resolves=FIX.1", "c.problems=Fix.2", "installed=fix.1, fix.2"),
                "fix.1 is installed already and conflicts with a, which resolves it.",
                "fix.2 is installed already and conflicts with b, which resolves it.");
    }

    @Test
    public void debugPrintsTheTrace() throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        CommonDependencyCheck check = new CommonDependencyCheck();
        check.setDebug(true);
        try {
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            validate(check, "packages=a");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("Offering Name=        a"));
    }

    @Test
    public void loggingAppendsTheTraceToTheTempFolder() throws IOException {
        // Text written before the run proves that the trace is appended rather than overwriting
        // the file.
        File log = new File(temp.getRoot(), "ibm_nex.log");
        Files.write(log.toPath(), "an earlier run\n".getBytes(StandardCharsets.UTF_8));
        String tmpdir = System.getProperty("java.io.tmpdir");
        CommonDependencyCheck check = new CommonDependencyCheck();
        try {
            // The temporary folder is set before initializeLogging, because the log is later read
            // from that folder.
            System.setProperty("java.io.tmpdir", temp.getRoot().getPath());
            check.setLogging(true);
            check.initializeLogging();
            validate(check, "packages=a");
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
            // Detaching and closing the handler releases the log file before it is read, and keeps
            // later checks from writing to it.
            if (check.logHandler != null) {
                check.logger.removeHandler(check.logHandler);
                check.logHandler.close();
            }
        }
        String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.startsWith("an earlier run\n"));
        assertTrue(written.contains("Offering Name=        a"));
    }
}
