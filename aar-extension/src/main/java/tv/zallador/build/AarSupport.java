/*
 * Hooks Maven's resolver so Android library modules resolve the way the class comment describes.
 * afterSessionStart swaps in two pieces on the repository session: AarDescriptorDelegate rewrites
 * the artifact of every pom it reads, and HighestVersionSelector settles version conflicts inside
 * a ConflictResolver. Both hooks only affect resolution that happens after they are set, so they
 * are installed when the session starts.
 */
package tv.zallador.build;

import java.util.HashMap;
import java.util.Map;
import javax.inject.Named;
import javax.inject.Singleton;
import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Model;
import org.apache.maven.repository.internal.ArtifactDescriptorReaderDelegate;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.ArtifactProperties;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.resolution.ArtifactDescriptorResult;
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer;
import org.eclipse.aether.util.graph.transformer.ConflictResolver;
import org.eclipse.aether.util.graph.transformer.JavaDependencyContextRefiner;
import org.eclipse.aether.util.graph.transformer.JavaScopeDeriver;
import org.eclipse.aether.util.graph.transformer.JavaScopeSelector;
import org.eclipse.aether.util.graph.transformer.SimpleOptionalitySelector;

/**
 * Makes Maven resolve AndroidX as Gradle does: a dependency whose pom has packaging aar becomes an
 * aar on the build path, and of two versions of one module the highest wins.
 */
@Named("aar-support")
@Singleton
public class AarSupport extends AbstractMavenLifecycleParticipant {

    @Override
    public void afterSessionStart(MavenSession session) {
        // The cast requires the repository session to be a DefaultRepositorySystemSession, because
        // the setters called below are defined on that class.
        DefaultRepositorySystemSession repositorySession = (DefaultRepositorySystemSession) session.getRepositorySession();
        // Maven's descriptor reader looks up its delegate under this class name as a config
        // property, so poms read in this session pass through AarDescriptorDelegate.
        repositorySession.setConfigProperty(ArtifactDescriptorReaderDelegate.class.getName(), new AarDescriptorDelegate());
        // Versions are chosen by HighestVersionSelector, while scope and optionality use the
        // library's Java selectors; JavaDependencyContextRefiner then runs on the resolved graph.
        repositorySession.setDependencyGraphTransformer(new ChainedDependencyGraphTransformer(
                new ConflictResolver(new HighestVersionSelector(), new JavaScopeSelector(),
                        new SimpleOptionalitySelector(), new JavaScopeDeriver()),
                new JavaDependencyContextRefiner()));
    }

    static class AarDescriptorDelegate extends ArtifactDescriptorReaderDelegate {
        @Override
        public void populateResult(RepositorySystemSession session, ArtifactDescriptorResult result, Model model) {
            super.populateResult(session, result, model);
            Artifact artifact = result.getArtifact();
            // Only a module's main artifact is rewritten; an artifact with a classifier keeps its
            // own type and extension.
            if ("aar".equals(model.getPackaging()) && artifact.getClassifier().isEmpty()) {
                Map<String, String> properties = new HashMap<>(artifact.getProperties());
                properties.put(ArtifactProperties.TYPE, "aar");
                properties.put(ArtifactProperties.LANGUAGE, "java");
                properties.put(ArtifactProperties.CONSTITUTES_BUILD_PATH, "true");
                // The extension becomes aar, so the file fetched is the module's .aar and not a
                // .jar; group, id, version and any known file carry over.
                result.setArtifact(new DefaultArtifact(artifact.getGroupId(), artifact.getArtifactId(), "", "aar",
                        artifact.getVersion(), properties, artifact.getFile()));
            }
        }
    }

    static class HighestVersionSelector extends ConflictResolver.VersionSelector {
        @Override
        public void selectVersion(ConflictResolver.ConflictContext context) {
            ConflictResolver.ConflictItem winner = null;
            for (ConflictResolver.ConflictItem item : context.getItems()) {
                if (winner == null) {
                    winner = item;
                    continue;
                }
                // A higher version always takes over, and an equal version takes over only from a
                // shallower depth: 1.2 at depth 1 loses to 1.5 at depth 3, 1.5 at depth 3 loses to
                // 1.5 at depth 2, and a full tie keeps the earlier item.
                int order = item.getNode().getVersion().compareTo(winner.getNode().getVersion());
                if (order > 0 || (order == 0 && item.getDepth() < winner.getDepth())) {
                    winner = item;
                }
            }
            context.setWinner(winner);
        }
    }
}
