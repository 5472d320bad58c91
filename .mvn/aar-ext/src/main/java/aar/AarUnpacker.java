/*
 * Maven event spy that acts at every mojo start. It walks the project's resolved artifacts, unzips
 * each AAR once under the build directory and swaps the artifact's file for its classes.jar. It
 * then rebuilds aar.res and aar.packages from the AARs that carry resources. Because this repeats
 * before each mojo, both properties are set again each time from the current artifact files.
 */
package aar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.project.MavenProject;

/**
 * Before each plugin runs, unzips every resolved .aar under target/aars/ and points the artifact at
 * its classes.jar, so that it lands on the class path. The project properties aar.res (" -S dir"
 * for each AAR's res folder) and aar.packages (their packages, ":"-separated) feed the aapt step.
 * aapt 10 can't read two forms of modern AAR resources, so the copies are rewritten: an
 * {@code <id name="x"/>} becomes {@code <item type="id" name="x"/>} and android:lStar is dropped.
 */
public class AarUnpacker extends AbstractEventSpy {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    @Override
    public void onEvent(Object event) throws IOException {
        if (!(event instanceof ExecutionEvent)
                || ((ExecutionEvent) event).getType() != ExecutionEvent.Type.MojoStarted) return;
        MavenProject project = ((ExecutionEvent) event).getProject();
        StringBuilder res = new StringBuilder();
        List<String> packages = new ArrayList<>();
        for (Artifact a : project.getArtifacts()) {
            File file = a.getFile();
            // Example: group g, artifact lib and version 1.0 unpack to target/aars/g-lib-1.0.
            File dir = new File(project.getBuild().getDirectory(), "aars/" + a.getGroupId() + "-" + a.getArtifactId() + "-" + a.getVersion());
            // The second test keeps an AAR whose file already points into its folder from an
            // earlier mojo start, so it is counted again. Plain jars are skipped.
            if (file == null || !(file.getName().endsWith(".aar") || file.getParentFile().equals(dir))) continue;
            // An existing folder is reused as it is; its contents are refreshed only after the
            // build directory is cleaned.
            if (!dir.isDirectory()) unzip(file, dir.toPath());
            a.setFile(new File(dir, "classes.jar"));
            String[] resFiles = new File(dir, "res").list();
            // An AAR without resources still goes on the class path but adds no -S entry and no
            // package.
            if (resFiles == null || resFiles.length == 0) continue;
            // Each entry starts with a space, so two AARs give " -S a/res -S b/res".
            res.append(" -S ").append(new File(dir, "res"));
            Matcher m = PACKAGE.matcher(Files.readString(dir.toPath().resolve("AndroidManifest.xml")));
            // Only the first package attribute is used. A manifest without one still contributes
            // its -S entry.
            if (m.find()) packages.add(m.group(1));
        }
        project.getProperties().setProperty("aar.res", res.toString());
        // Example: packages a.b and c.d give "a.b:c.d". With no resources, both properties are
        // empty strings.
        project.getProperties().setProperty("aar.packages", String.join(":", packages));
    }

    private static void unzip(File aar, Path dir) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dir are skipped. Directory entries are
                // skipped too, since each file's parents are created below.
                if (!out.startsWith(dir) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    byte[] bytes = in.readAllBytes();
                    // Only XML under res/ is rewritten, and it is read and written as UTF-8.
                    // classes.jar and every other entry are copied byte for byte.
                    if (e.getName().startsWith("res/") && e.getName().endsWith(".xml")) {
                        bytes = new String(bytes, StandardCharsets.UTF_8)
                                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
                                .getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, bytes);
                }
            }
        }
    }
}
