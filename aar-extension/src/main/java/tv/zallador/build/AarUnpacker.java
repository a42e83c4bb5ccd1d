/*
 * Maven calls onEvent for every event, but only the start of a goal that has a project goes
 * further. For each artifact whose file is still a .aar, onEvent keeps one folder per module under
 * the build directory, marked by source.txt with the path of the aar. It clears and re-extracts
 * that folder through delete and unpack only when the mark is missing or differs. Once an artifact
 * points at classes.jar, its file name no longer ends in .aar, so later goals in the same project
 * pass it by.
 */
package tv.zallador.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.inject.Named;
import javax.inject.Singleton;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.project.MavenProject;

/**
 * Before each goal reads the project's classpath, unpacks every resolved .aar under target/aar/ and
 * points the artifact at its classes.jar (an empty jar where the aar has none). The unpacked res/
 * and AndroidManifest.xml are what build/aapt.sh hands to aapt.
 */
@Named("aar-unpacker")
@Singleton
public class AarUnpacker extends AbstractEventSpy {

    @Override
    public void onEvent(Object event) throws IOException {
        if (!(event instanceof ExecutionEvent)) {
            return;
        }
        ExecutionEvent executionEvent = (ExecutionEvent) event;
        MavenProject project = executionEvent.getProject();
        if (executionEvent.getType() != ExecutionEvent.Type.MojoStarted || project == null) {
            return;
        }
        File root = new File(project.getBuild().getDirectory(), "aar");
        for (Artifact artifact : project.getArtifacts()) {
            File file = artifact.getFile();
            if (file == null || !file.getName().endsWith(".aar")) {
                continue;
            }
            // One folder a module, unpacked again when another file (another version) is resolved.
            File directory = new File(root, artifact.getGroupId() + "_" + artifact.getArtifactId());
            File classes = new File(directory, "classes.jar");
            File source = new File(directory, "source.txt");
            // The recorded path is compared as exact UTF-8 text, and a missing record counts as a
            // mismatch.
            if (!source.exists() || !new String(Files.readAllBytes(source.toPath()), "UTF-8").equals(file.getPath())) {
                // Clearing the folder first drops files the new aar lacks, and it matters because
                // Files.copy throws when its target already exists.
                delete(directory);
                unpack(file, directory);
                // The mark is written only after unpack returns, so an extraction that throws
                // leaves no mark and is retried next time.
                Files.write(source.toPath(), file.getPath().getBytes("UTF-8"));
                if (!classes.exists()) {
                    // Closing a fresh JarOutputStream writes a valid empty jar, so every aar
                    // artifact has a jar to point at.
                    new JarOutputStream(new FileOutputStream(classes)).close();
                }
            }
            artifact.setFile(classes);
        }
    }

    /**
     * Children go first because File.delete removes a directory only once it is empty; listFiles
     * gives null for a plain or missing file.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void unpack(File aar, File directory) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(directory, entry.getName());
                // Directory entries are skipped because mkdirs creates parents. An entry named
                // ../x normalises to a path outside directory and is skipped as well.
                if (entry.isDirectory() || !target.toPath().normalize().startsWith(directory.toPath())) {
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath());
                }
            }
        }
    }
}
