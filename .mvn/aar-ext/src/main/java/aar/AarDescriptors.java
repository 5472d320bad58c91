/*
 * Maven core extension that changes how every POM is read. afterSessionStart turns aar.align into
 * a group-to-version map and installs a Delegate in the repository session, so it has to run
 * before any resolution starts. For each POM, the descriptor reader then calls
 * Delegate.populateResult. That method keeps Maven's own result, retypes the main artifact where
 * needed, and sends both dependency lists through fix.
 */
package aar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Model;
import org.apache.maven.repository.internal.ArtifactDescriptorReaderDelegate;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.resolution.ArtifactDescriptorResult;

/**
 * Reads every dependency's POM the way Gradle would: a POM packaged as aar is fetched as an aar
 * even where it is asked for as a jar, an exact range "[x]" becomes "x", and the groups named in
 * the property aar.align ("group=version,...") all take one version.
 */
public class AarDescriptors extends AbstractMavenLifecycleParticipant {

    @Override
    public void afterSessionStart(MavenSession session) {
        Map<String, String> align = new HashMap<>();
        // Example: "g.a=1.2, g.b=3" gives g.a→1.2 and g.b→3. An unset property yields one empty
        // pair, and pairs like "x" or "x=1=2" fail the length check and are dropped.
        for (String pair : session.getUserProperties().getProperty("aar.align", "").split(",")) {
            String[] groupVersion = pair.trim().split("=");
            if (groupVersion.length == 2) align.put(groupVersion[0], groupVersion[1]);
        }
        ((DefaultRepositorySystemSession) session.getRepositorySession())
                .setConfigProperty(ArtifactDescriptorReaderDelegate.class.getName(), new Delegate(align));
    }

    static final class Delegate extends ArtifactDescriptorReaderDelegate {
        private final Map<String, String> align;

        Delegate(Map<String, String> align) {
            this.align = align;
        }

        @Override
        public void populateResult(RepositorySystemSession session, ArtifactDescriptorResult result, Model model) {
            // Super runs first, so the result already holds Maven's artifact and lists; the steps
            // below only replace them.
            super.populateResult(session, result, model);
            Artifact a = result.getArtifact();
            if ("aar".equals(model.getPackaging()) && "jar".equals(a.getExtension())) {
                result.setArtifact(new DefaultArtifact(a.getGroupId(), a.getArtifactId(), a.getClassifier(), "aar",
                        a.getVersion(), a.getProperties(), a.getFile()));
            }
            result.setDependencies(fix(result.getDependencies()));
            // Managed versions go through fix too, so a managed entry carries the same aligned or
            // unbracketed version as a direct one.
            result.setManagedDependencies(fix(result.getManagedDependencies()));
        }

        private List<Dependency> fix(List<Dependency> dependencies) {
            List<Dependency> fixed = new ArrayList<>();
            for (Dependency d : dependencies) {
                Artifact a = d.getArtifact();
                // An aligned group always wins, even over a range. Otherwise only a one-value
                // bracket is unwrapped: "[1.2]" gives "1.2", while "[1.0,2.0)" and "1.2" stay as
                // they are.
                String version = align.getOrDefault(a.getGroupId(), a.getVersion().replaceAll("^\\[([^,\\]]+)]$", "$1"));
                // Aether artifacts and dependencies are immutable; the setters return new copies,
                // and those copies are collected.
                fixed.add(d.setArtifact(a.setVersion(version)));
            }
            return fixed;
        }
    }
}
